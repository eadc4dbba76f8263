/*
 * OK button handler for the password dialog, working in the mode PasswordDialogPreference chose.
 * In set mode the two entries must match. In change mode the stored password must equal the
 * current entry, and the two new entries must match and be at least 6 characters. On success the
 * new value is committed under the preference key and the dialog is closed. On failure a toast
 * appears and the dialog stays open, because this listener replaced the button's default
 * dismissing handler.
 */
package qualerex.emailpro.com.preference;

import qualerex.emailpro.com.R;

import android.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

final class PasswordDialogOkListener implements View.OnClickListener 
{
	private PasswordDialogPreference preference;
	private final AlertDialog dialog;

	PasswordDialogOkListener(final PasswordDialogPreference parent, final AlertDialog dialog) 
	{
		this.preference = parent;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(final View v) 
	{
		if(preference.settingNewPassword)
		{
			String newPassword1 = preference.setPasswordInput.getText().toString();
			String newPassword2 = preference.setConfirmInput.getText().toString();
			
			Log.v("PD", "Comparing new passwords");
			
			if(newPassword1.equals(newPassword2))
			{
				//update pref
				preference.prefs.edit().putString(preference.key, newPassword1).commit();
				dialog.dismiss();
				preference.closeDialog();
				// Once the first password is stored, later openings use change mode and its
				// layout, which matches what the constructor picks now that the key holds a value.
				preference.settingNewPassword = false;
				preference.setDialogLayoutResource(R.layout.dialog_change_emailpro_password); //after initial password setting, switch dialog to changing mode
				
			}
			else
			{
				Toast.makeText(preference.context, "Password incorrect", Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			String currentPassword = preference.currentPasswordInput.getText().toString();
			String newPassword1 = preference.newPasswordInput.getText().toString();
			String newPassword2 = preference.confirmNewPasswordInput.getText().toString();
			
			if(preference.prefs.getString(preference.key, "").equals(currentPassword))
			{
				//if passwords are equal and NEW Pass is longer than 5 characters, save to file
				if(newPassword1.equals(newPassword2) && newPassword1.length() > 5)	
				{
					//update pref
					preference.prefs.edit().putString(preference.key, newPassword1).commit();
					dialog.dismiss();
					preference.closeDialog();
				}
				else
				{
					Toast.makeText(preference.context, R.string.password_incorrect, Toast.LENGTH_SHORT).show();
				}
				
			}
			else
			{
				Toast.makeText(preference.context, R.string.password_incorrect, Toast.LENGTH_SHORT).show();
			}
		}
	} // end onclick

}
