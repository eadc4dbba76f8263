/*
 * Checks the two password fields when the password dialog's OK is pressed. On a match it stores
 * the password on the compose screen, saves it to preferences if remember-me is ticked, closes the
 * dialog and starts the encryption task. Otherwise it clears passwordEntered, shows a toast and
 * leaves the dialog open for another try.
 */
package qualerex.emailpro.com;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

final class PasswordVerifyListener implements View.OnClickListener
{
    private PasswordDialogListener parent;
    private final EditText firstField;
    private final EditText secondField;
    private final SharedPreferences preferences;
    private final AlertDialog dialog;
    private final EncryptMailTask task;
    
    PasswordVerifyListener(final PasswordDialogListener parent, final EditText first, final EditText second, final SharedPreferences settings, final AlertDialog alert, final EncryptMailTask task) {
        super();
        this.parent = parent;
        this.firstField = first;
        this.secondField = second;
        this.preferences = settings;
        this.dialog = alert;
        this.task = task;
    }
    
    @Override
    public final void onClick(final View v) {
        final String passwordText = this.firstField.getText().toString();
        // Both fields must be equal and non-empty: for example, abcde and abcde pass, while abcde
        // and abcdf fail. The length rules come only from PasswordWatcher on the first field.
        if (passwordText.equals(this.secondField.getText().toString()) && this.secondField.getText().length() != 0) {
            this.parent.encryptClickListener.mail.passwordEntered = true;
            this.parent.encryptClickListener.mail.encryptionPassword = passwordText;
            if (this.parent.encryptClickListener.rememberPassword) {
                // commit writes synchronously, so the password is saved before the task starts.
                this.preferences.edit().putString(this.parent.encryptClickListener.mail.getString(R.string.key), passwordText).commit();
            }
            this.dialog.dismiss();
            this.task.keepFolderFiles = this.parent.encryptClickListener.forwarding;
            this.task.execute(new Void[0]);
        }
        else {
            this.parent.encryptClickListener.mail.passwordEntered = false;
            Toast.makeText(ComposeMail.context, "Verify password failed.", Toast.LENGTH_SHORT).show();
        }
    }
}
