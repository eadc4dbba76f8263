/*
 * Closes the message screen when the USB key is detached, whether as a device or as an accessory.
 * It marks SecureFileManager stopped, resets MessageActivity's static view-only and header state,
 * then dismisses the USB dialog and finishes the activity. MessageActivity registers it in
 * onCreate and unregisters it in onDestroy.
 */
package qualerex.emailpro.com;

import qualerex.emailpro.com.service.SecureFileManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

final class MessageUsbDetachReceiver extends BroadcastReceiver {

    private MessageActivity activity;

    MessageUsbDetachReceiver(MessageActivity messageActivity) {
        activity = messageActivity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {

        // Actions other than the two detach events are ignored.
        String action = intent.getAction();

        // Locks on the receiver, so two detach broadcasts to this instance are handled one after
        // the other.
        synchronized (this) {
            // Device and accessory detach are handled alike: SecureFileManager is marked stopped
            // and the static cached state is cleared before the activity closes.
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                SecureFileManager.markStopped();
                MessageActivity.clearCachedState();
                activity.closeOnDetach();
            } else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
                SecureFileManager.markStopped();
                MessageActivity.clearCachedState();
                activity.closeOnDetach();
            }
        }
    }
}
