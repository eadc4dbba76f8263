/*
 * Switches the two set-password fields between plain and masked input whenever the show-password
 * checkbox is clicked, using the checkbox state at click time. It depends on set mode having bound
 * those fields in PasswordDialogPreference.onBindDialogView.
 */
package qualerex.emailpro.com.preference;

import android.text.InputType;
import android.view.View;

final class SetPasswordVisibilityListener implements View.OnClickListener 
{
	private PasswordDialogPreference preference;

	SetPasswordVisibilityListener(final PasswordDialogPreference parent) 
	{
		this.preference = parent;
	}

	@Override
	public final void onClick(final View v) 
	{
		if(preference.showPasswordCheck.isChecked())
		{
			preference.setPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT);
			preference.setConfirmInput.setInputType(InputType.TYPE_CLASS_TEXT);
		}
		else
		{
			// Adding the password variation back masks the characters again.
			preference.setPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			preference.setConfirmInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
	} // end onclick

}
