/*
 * Device match settings: parallel vendor and product ID strings, a permission action and a
 * received permission intent.
 */
package app.usb;

import android.content.Intent;

public final class UsbDeviceConfig
{
	public String[] productIds = null;
	public String[] vendorIds = null;
	public String action = null;
	public Intent intent = null;
}
