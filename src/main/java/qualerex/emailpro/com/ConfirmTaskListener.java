/*
 * Dialog button handler that, when pressed, hands a stored attachment list to a MailFetchTask and
 * starts that task.
 */
package qualerex.emailpro.com;

import android.content.DialogInterface;

import qualerex.emailpro.com.service.MailFetchTask;

import java.util.ArrayList;

final class ConfirmTaskListener implements DialogInterface.OnClickListener
{
    private final MailFetchTask service;
    private final ArrayList attachments;
    
    ConfirmTaskListener(final MailFetchTask service, final ArrayList attachments) {
        super();
        this.service = service;
        this.attachments = attachments;
    }
    
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // The list is passed with the flag set to true before execute, so the task starts with
        // this list already in place.
        this.service.setNameList(this.attachments, true);
        this.service.execute(2001);
    }
}
