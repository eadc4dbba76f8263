/*
 * One-shot timer task that forwards the signer's current sign status to the monitor's handler,
 * which moves the result off the timer thread.
 */
package app.usb;

import java.util.TimerTask;

final class PollTask extends TimerTask {
    private UsbMonitor owner;

    public final void run() {
        try {
            // Failures, such as a handler already nulled by release, are ignored.
            owner.handler.sendEmptyMessage(owner.deviceWatcher.signStatus);
        } catch (Exception exception) {
        }
    }

    PollTask(UsbMonitor owner) {
        super();
        this.owner = owner;
    }
}
