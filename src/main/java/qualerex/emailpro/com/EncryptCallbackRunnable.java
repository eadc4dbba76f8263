/*
 * Reports status 2004, with empty text and zero, to the task's ComposeMail when a message is sent
 * with no attachments.
 */
package qualerex.emailpro.com;

final class EncryptCallbackRunnable implements Runnable {
    private EncryptMailTask encryptTask;

    EncryptCallbackRunnable(EncryptMailTask encryptTask) {
        this.encryptTask = encryptTask;
    }

    @Override
    public final void run() {
        this.encryptTask.composeMail.onStatusChanged(2004, "", 0);
    }
}
