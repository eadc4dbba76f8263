/*
 * Turns device status broadcasts into calls on the secure file manager and a status text in
 * InboxList.firmwareVersion. The open and close actions open or reset the device. The status
 * action reads UsbMonitor.getState and picks a message from it.
 */
package qualerex.emailpro.com;

import qualerex.emailpro.com.service.SecureFileManager;
import app.usb.UsbMonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// reacts to status broadcasts of the USB security device
final class UsbStateReceiver extends BroadcastReceiver
{
    private InboxList list;

    UsbStateReceiver(InboxList list)
    {
        super();
        this.list = list;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // The text is cleared on every broadcast, so it stays empty after an open, close or
        // unrecognized action.
        InboxList.firmwareVersion = "";
        synchronized (this)
        {
            if (UsbMonitor.getStatusOpenAction().equals(action))
            {
                SecureFileManager.openDevice();
            }
            else if (UsbMonitor.getStatusCloseAction().equals(action))
            {
                SecureFileManager.resetDevice();
            }
            else if (UsbMonitor.getStatusAction().equals(action))
            {
                // State 8 selects usb_in_use, 16 selects usb_need_update and any unlisted value
                // selects usb_not_compatible, and each is also passed to notifyDeviceState. State
                // 1 sets usb_not_detected with no notification.
                switch (UsbMonitor.getState())
                {
                case 8:
                    InboxList.firmwareVersion = list.context.getString(R.string.usb_in_use);
                    list.notifyDeviceState(context, InboxList.firmwareVersion);
                    break;
                case 1:
                    InboxList.firmwareVersion = list.context.getString(R.string.usb_not_detected);
                    break;
                case 16:
                    InboxList.firmwareVersion = list.context.getString(R.string.usb_need_update);
                    list.notifyDeviceState(context, InboxList.firmwareVersion);
                    break;
                default:
                    InboxList.firmwareVersion = list.context.getString(R.string.usb_not_compatible);
                    list.notifyDeviceState(context, InboxList.firmwareVersion);
                    break;
                }
            }
        }
    }
}
