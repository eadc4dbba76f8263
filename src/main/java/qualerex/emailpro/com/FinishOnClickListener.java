/*
 * Finishes the ComposeMail on any button press of its dialog, without saving. Which button was
 * pressed is not checked.
 */
package qualerex.emailpro.com;

import android.content.DialogInterface;

/**
 * No of the save-to-drafts question: the mail is dropped and the screen closes.
 */
final class FinishOnClickListener implements DialogInterface.OnClickListener
{
	private ComposeMail mail;

	FinishOnClickListener(ComposeMail mail)
	{
		this.mail = mail;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		mail.finish();
	}
}
