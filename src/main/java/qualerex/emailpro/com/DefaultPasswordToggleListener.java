/*
 * Copies the state of the remember-password check box into the EncryptClickListener that is shared
 * through the PasswordDialogListener which built the password dialog.
 */
package qualerex.emailpro.com;

import android.view.View;
import android.widget.CheckBox;

final class DefaultPasswordToggleListener implements View.OnClickListener
{
    private PasswordDialogListener dialogListener;
    private final CheckBox defaultCheck;
    
    DefaultPasswordToggleListener(final PasswordDialogListener dialogListener, final CheckBox defaultCheck) {
        super();
        this.dialogListener = dialogListener;
        this.defaultCheck = defaultCheck;
    }
    
    /**
     * Runs on every tap, so after a tap rememberPassword always matches the box.
     * PasswordVerifyListener reads it after a successful entry to decide whether to store the
     * password.
     */
    @Override
    public final void onClick(final View v) {
        if (this.defaultCheck.isChecked()) {
            this.dialogListener.encryptClickListener.rememberPassword = true;
        }
        else {
            this.dialogListener.encryptClickListener.rememberPassword = false;
        }
    }
}
