package qualerex.emailpro.com;

import android.content.DialogInterface;

import qualerex.emailpro.com.service.MailFetchTask;

import java.util.ArrayList;

/**
 * Dialog button handler that hands the attachment list to the fetch task and starts it with the
 * argument 2001.
 */
final class ConfirmTaskListener implements DialogInterface.OnClickListener
{
    private final MailFetchTask service;
    private final ArrayList attachments;
    
    ConfirmTaskListener(final MailFetchTask the_service, final ArrayList the_attachments) {
        super();
        this.service = the_service;
        this.attachments = the_attachments;
    }
    
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // The list is set before execute so the task already has it when it runs.
        this.service.setNameList(this.attachments, true);
        this.service.execute(new Integer[] { 2001 });
    }
}
