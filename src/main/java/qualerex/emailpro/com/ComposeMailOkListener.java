/*
 * Passes the dialog's button press to ComposeMail.saveDraft with both flags false. This listener
 * does not finish the screen itself.
 */
package qualerex.emailpro.com;

import android.content.DialogInterface;

/**
 * Yes of the save-to-drafts question on leaving: the draft is saved and the screen closes once
 * the save is done.
 */
final class ComposeMailOkListener implements DialogInterface.OnClickListener
{
	private ComposeMail mail;

	ComposeMailOkListener(ComposeMail mail)
	{
		this.mail = mail;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		mail.saveDraft(false, false);
	}
}
