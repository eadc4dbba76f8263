/*
 * Receiver for USB detach broadcasts on the compose screen. Device and accessory detaches are
 * handled alike. The secure file manager is marked stopped and the unlock button is refreshed. If
 * the mail being written is encrypted, a long toast warns that it cannot be saved. Other actions
 * are ignored.
 */
package qualerex.emailpro.com;

import qualerex.emailpro.com.service.SecureFileManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.widget.Toast;

final class UsbDetachReceiver extends BroadcastReceiver
{
    private ComposeMail mail;

    UsbDetachReceiver(ComposeMail mail)
    {
        super();
        this.mail = mail;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        // Locking on the receiver keeps two broadcasts to this instance from running this handling
        // at the same time.
        synchronized (this)
        {
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
            {
                SecureFileManager.markStopped();

                ComposeMail.updateUnlockButton();
                if(mail.encrypted)
                {
                    Toast.makeText(ComposeMail.context, R.string.encrypted_cannot_be_saved, Toast.LENGTH_LONG).show();
                }
            }
            else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action))
            {
                SecureFileManager.markStopped();

                ComposeMail.updateUnlockButton();
                if(mail.encrypted)
                {
                    Toast.makeText(ComposeMail.context, R.string.encrypted_cannot_be_saved, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
