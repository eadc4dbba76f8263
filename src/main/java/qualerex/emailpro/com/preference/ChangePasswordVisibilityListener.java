/*
 * Switches the three change-password fields between plain and masked input each time the
 * show-password checkbox is clicked, reading the checkbox state at click time. It relies on
 * PasswordDialogPreference having bound those fields in change mode, because the set-mode layout
 * leaves them unassigned.
 */
package qualerex.emailpro.com.preference;

import android.text.InputType;
import android.view.View;

final class ChangePasswordVisibilityListener implements View.OnClickListener 
{
	private PasswordDialogPreference preference;

	ChangePasswordVisibilityListener(final PasswordDialogPreference parent) 
	{
		this.preference = parent;
	}

	@Override
	public final void onClick(final View v) 
	{
		if(preference.showPasswordCheck.isChecked())
		{
			// Without the password variation, characters show as they are typed.
			preference.currentPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT);
			preference.newPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT);
			preference.confirmNewPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT);
		}
		else
		{
			preference.currentPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			preference.newPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			preference.confirmNewPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
	} // end onclick

}
