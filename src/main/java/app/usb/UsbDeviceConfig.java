package app.usb;

import android.content.Intent;

/**
 * Device ID pairs, the permission broadcast action, and an optional permission result.
 */
public final class UsbDeviceConfig
{
	public String[] vids = null;
	public String[] pids = null;
	public String name = null;
	public Intent intent = null;
}
