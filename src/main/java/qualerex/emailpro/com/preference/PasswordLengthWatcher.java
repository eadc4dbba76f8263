/*
 * Enables the dialog's positive button only while the watched text is longer than 4 characters,
 * checking again after every edit. For example, "abcd" leaves OK disabled, "abcde" enables it, and
 * deleting back to 4 characters disables it again. PasswordDialogPreference attaches it to the
 * first set-mode field only.
 */
package qualerex.emailpro.com.preference;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;

final class PasswordLengthWatcher implements TextWatcher
{

	private final AlertDialog dialog;
	
	PasswordLengthWatcher(final AlertDialog dialog)
	{
		this.dialog = dialog;
	}
	
	@Override
    public final void afterTextChanged(final Editable s) 
	{
		if(s.toString().length() > 4)
		{
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
		}
		else
		{
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
		}
		
    }
	
	@Override
    public final void beforeTextChanged(final CharSequence s, int start, int count,
            int after) 
	{
		
    }
	
	@Override
    public final void onTextChanged(final CharSequence s, int start, int before, int count) 
    {
        
    }

}
