/*
 * Accessory match settings: model names, a permission broadcast action and a received permission
 * intent.
 */
package app.usb;

import android.content.Intent;

public final class UsbAccessoryConfig
{
    public String[] models = null;
    public String   action = null;
    public Intent   intent = null;
}
