/*
 * When the dialog is confirmed, stores the typed password in SecureFileManager and starts a new
 * MailFetchTask, which replaces activity.fetchTask. The task is set up to decrypt the open
 * message, identified by user name, folder and sent date.
 */
package qualerex.emailpro.com;

import android.content.DialogInterface;
import android.widget.EditText;

import qualerex.emailpro.com.service.MailFetchTask;
import qualerex.emailpro.com.service.SecureFileManager;

final class FolderMoveClickListener implements DialogInterface.OnClickListener {

    private MessageActivity activity;
    private final EditText editText;

    FolderMoveClickListener(MessageActivity activity, EditText editText) {

        this.activity = activity;
        this.editText = editText;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        SecureFileManager.setPassword(editText.getText().toString());

        activity.fetchTask = new MailFetchTask(activity, activity);
        activity.attachmentNames.size();
        activity.fetchTask.setDecryptArgs(activity.userName, activity.envelope.getFolderName(),
                activity.envelope.getSentDate());
        activity.fetchTask.enableProgress();
        // View-only mode makes the task use a temporary directory.
        activity.fetchTask.setUseTempDir(MessageActivity.isViewOnly);
        activity.fetchTask.execute(2000);
    }
}
