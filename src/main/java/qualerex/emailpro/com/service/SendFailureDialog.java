/*
 * Builds and shows an alert with the not-sent title and the cannot-be-saved-to-outbox text, using
 * the context held in the MessageSender's shared state.
 */
package qualerex.emailpro.com.service;

import qualerex.emailpro.com.R;

import android.app.AlertDialog;

final class SendFailureDialog implements Runnable {

    private MessageSender sender;

    SendFailureDialog(MessageSender sender) {
        this.sender = sender;
    }

    @Override
    public final void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(sender.sendState.context);
        builder.setTitle(R.string.message_not_sent);
        builder.setIconAttribute(android.R.attr.alertDialogIcon);
        builder.setMessage(R.string.message_cannot_be_saved_to_outbox);
        // With a null listener, the OK button only dismisses the dialog.
        builder.setNeutralButton(R.string.ok, null);
        builder.show();
    }
}
