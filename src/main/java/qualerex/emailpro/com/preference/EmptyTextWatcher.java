/*
 * A text watcher whose three callbacks do nothing. PasswordDialogPreference attaches it to the
 * new-password field in change mode, so typing there has no side effects.
 */
package qualerex.emailpro.com.preference;

import android.text.Editable;
import android.text.TextWatcher;

final class EmptyTextWatcher implements TextWatcher
{

	EmptyTextWatcher()
	{
		
	}
	
	@Override
    public final void afterTextChanged(final Editable s) 
	{		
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

} //end class
