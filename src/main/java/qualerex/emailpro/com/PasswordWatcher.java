/*
 * Watches the first password field and enables the dialog's OK button only while that field holds
 * more than four characters.
 */
package qualerex.emailpro.com;

import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Toast;

final class PasswordWatcher implements TextWatcher
{
    private final AlertDialog dialog;
    
    PasswordWatcher(final AlertDialog alert) {
        super();
        this.dialog = alert;
    }
    
    @Override
    public final void afterTextChanged(final Editable s) {
        // Checked again after every edit: five characters enable OK, and going back to four
        // disables it.
        if (s.length() > 4) {
            this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        }
        else {
            this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        }
        // From 32 characters on, every further edit shows the requirement toast. The text is not
        // cut and the button stays enabled.
        if (s.length() > 31) {
            Toast.makeText(ComposeMail.context, R.string.password_requirement, Toast.LENGTH_SHORT).show();
        }
    }
    
    @Override
    public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }
    
    @Override
    public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
    }
}
