/*
 * Receives detach, permission and sign-status broadcasts and routes each one to the monitor. A
 * detach ends the session, the two sign actions start or resume it, and sign-status reports go to
 * the signer. Actions that match none of these are ignored.
 */
package app.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class UsbDetachReceiver extends BroadcastReceiver {
    private UsbMonitor owner;

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        String s = intent.getAction();
        // Serializes onReceive calls on this receiver.
        synchronized(this)
        {
            if("android.hardware.usb.action.USB_DEVICE_DETACHED".equals(s))
            {
                // Both detach kinds are handled the same way: the pending permission request is
                // reset, then the session stops in the closed state (1).
                owner.usbSessionControl.resetPermissionRequest();
                owner.stopSession((byte)1);
            }else
            if("android.hardware.usb.action.USB_ACCESSORY_DETACHED".equals(s))
            {
                owner.usbSessionControl.resetPermissionRequest();
                owner.stopSession((byte)1);
            }else
            if(UsbDeviceSigner.accessoryAction.equals(s))
                owner.handleStatusIntent(intent);
            else
            if(UsbDeviceSigner.hostAction.equals(s))
                owner.handleStatusIntent(intent);
            else
            if("com.USBDevice.SignStatus".equals(s))
                try
                {
                    // Passes whether a session is currently running; any exception from the signer
                    // is discarded.
                    owner.deviceWatcher.onSignStatus(owner.context, intent, owner.registered);
                }
                catch(Exception exception) { }
        }
    }

    UsbDetachReceiver(UsbMonitor owner)
    {
        super();
        this.owner = owner;
    }
}
