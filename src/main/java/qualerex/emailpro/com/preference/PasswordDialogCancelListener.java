/*
 * Cancel button handler for the password dialog. It dismisses the dialog and then calls
 * closeDialog, which passes true to onDialogClosed, the same result the OK path reports.
 */
package qualerex.emailpro.com.preference;

import android.app.AlertDialog;
import android.view.View;

final class PasswordDialogCancelListener implements View.OnClickListener 
{
	private PasswordDialogPreference preference;
	private final AlertDialog dialog;

	PasswordDialogCancelListener(final PasswordDialogPreference parent, final AlertDialog dialog) 
	{
		this.preference = parent;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(final View v) 
	{
		//Clicking cancel closes dialog
		dialog.dismiss();
		preference.closeDialog();
	}

}
