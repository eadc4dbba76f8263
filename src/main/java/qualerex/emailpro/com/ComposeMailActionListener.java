/*
 * Clears the exiting flag of a ComposeMail when its dialog button is pressed, so the screen is no
 * longer treated as being left.
 */
package qualerex.emailpro.com;

import android.content.DialogInterface;

/**
 * Cancel of the notice that an encrypted mail cannot be saved: the user stays on the screen, so it
 * no longer counts as leaving.
 */
final class ComposeMailActionListener implements DialogInterface.OnClickListener
{
	private ComposeMail mail;

	ComposeMailActionListener(ComposeMail mail)
	{
		this.mail = mail;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		mail.exiting = false;
	}
}
