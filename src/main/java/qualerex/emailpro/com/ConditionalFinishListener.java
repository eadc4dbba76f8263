/*
 * Finishes the ComposeMail on a button press only when it was built with isPause false. With
 * isPause true the press just closes the dialog and the screen stays open.
 */
package qualerex.emailpro.com;

import android.content.DialogInterface;

/**
 * OK of the notice that an encrypted mail cannot be saved: the screen closes, unless the save came
 * from a pause.
 */
final class ConditionalFinishListener implements DialogInterface.OnClickListener
{
	private ComposeMail mail;
	/**
	 * Fixed at construction, so each dialog decides once whether its button closes the screen.
	 */
	private final boolean isPause;

	ConditionalFinishListener(ComposeMail mail, boolean isPause)
	{
		this.mail = mail;
		this.isPause = isPause;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		if (!isPause)
		{
			mail.finish();
		}
	}
}
