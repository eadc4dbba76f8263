/*
 * Runs when the download confirmation is accepted: it looks up the envelope's account and password
 * in the activity's database and starts a MailFetchTask that fetches the message again from that
 * account's incoming server. The task is stored in the activity's fetchTask field, and the
 * activity is reached through the parent listener and its LoadContentTask.
 */
package qualerex.emailpro.com;

import qualerex.emailpro.com.interfaces.Account;
import qualerex.emailpro.com.service.MailFetchTask;

import android.content.DialogInterface;

final class DownloadConfirmDialogListener implements DialogInterface.OnClickListener
{
    private DownloadConfirmClickListener parent;
    
    DownloadConfirmDialogListener(DownloadConfirmClickListener parent)
    {
        this.parent = parent;
    }
    
    /**
     * The which index is not checked because this listener is attached to the positive button
     * alone.
     */
    public void onClick(DialogInterface dialog, int which) 
    {
        Account thisAcc = this.parent.task.activity.database.getAccount(
                this.parent.task.activity.envelope.getAccountId());
                
        String password = this.parent.task.activity.database.getPassword(
                this.parent.task.activity.envelope.getAccountId());
        
        // Fetch the original message
        this.parent.task.activity.fetchTask = new MailFetchTask(MessageActivity.appContext, 
                                                               this.parent.task.activity);
        this.parent.task.activity.fetchTask.enableProgress();
        this.parent.task.activity.fetchTask.setProgressMessage(this.parent.task.activity.getString(R.string.download));
        this.parent.task.activity.fetchTask.setLogin(thisAcc.fullUsername, thisAcc.shortUsername, password);
        // The folder is fixed to Inbox, matching LoadContentTask, which offers this download for
        // Inbox messages only.
        this.parent.task.activity.fetchTask.setFolderName("Inbox");
        // The message is identified by its sent date and original date, with an empty third value.
        this.parent.task.activity.fetchTask.setMessageInfo(this.parent.task.activity.envelope.getSentDate(), 
                                                          this.parent.task.activity.envelope.getOriginalDate(), "");
        
        // The port is passed as a string, so the int field is converted first.
        this.parent.task.activity.fetchTask.setServer(thisAcc.incomingProtocol, thisAcc.incomingHost, 
                                                     Integer.toString(thisAcc.incomingPort), thisAcc.socketFactory);
                
        this.parent.task.activity.fetchTask.execute(2002);
    }
}
