/*
 * Turns each poll result into a state change on the monitor, which is held weakly so that messages
 * arriving after it is collected are ignored.
 */
package app.usb;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

final class MonitorHandler extends Handler {
    private WeakReference ownerRef;

    public final void handleMessage(Message message) {
        super.handleMessage(message);
        UsbMonitor owner = (UsbMonitor) ownerRef.get();
        // Code 1 triggers a connection attempt, and the byte that attempt returns becomes the
        // state; any other code is used as the state directly.
        if (message.what == 1) {
            if (owner != null)
                owner.setState(owner.usbSessionControl.connect(owner.context));
        } else if (owner != null) {
            owner.setState((byte) message.what);
        }
    }

    MonitorHandler(UsbMonitor owner) {
        ownerRef = new WeakReference(owner);
    }
}
