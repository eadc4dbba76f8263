/*
 * Runs the password step of encryption after the notice dialog's OK. A password stored in
 * preferences under the R.string.key name is used at once. Without one, a dialog with two password
 * fields and two check boxes is shown, and its OK button is handed to PasswordVerifyListener. Both
 * paths end by filling encryptionPassword and passwordEntered on the compose screen and executing
 * a single EncryptMailTask.
 */
package qualerex.emailpro.com;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

final class PasswordDialogListener implements DialogInterface.OnClickListener
{
    /**
     * Package-visible so that the check-box and verify listeners can reach the shared
     * EncryptClickListener.
     */
    EncryptClickListener encryptClickListener;
    private final SharedPreferences preferences;
    
    PasswordDialogListener(final EncryptClickListener encryptClickListener, final SharedPreferences preferences) {
        super();
        this.encryptClickListener = encryptClickListener;
        this.preferences = preferences;
    }
    
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        final String pass = this.preferences.getString(encryptClickListener.mail.getString(R.string.key), "");
        // One task is created per click and executed at most once, on whichever path completes,
        // because an AsyncTask cannot be executed twice.
        final EncryptMailTask task = new EncryptMailTask(encryptClickListener.mail);
        // The empty default means no password has been remembered.
        if (pass.equals("")) {
            final View view = encryptClickListener.mail.getLayoutInflater().inflate(R.layout.dialog_password_encrypt, null);
            final EditText firstInput = (EditText)view.findViewById(R.id.password_first);
            final EditText secondInput = (EditText)view.findViewById(R.id.password_second);
            final CheckBox viewPassCheck = (CheckBox)view.findViewById(R.id.show_password_check_box);
            final CheckBox rememberMeCheck = (CheckBox)view.findViewById(R.id.set_default_password_check_box);
            viewPassCheck.setOnClickListener(new ShowPasswordToggleListener(viewPassCheck, firstInput, secondInput));
            rememberMeCheck.setOnClickListener(new DefaultPasswordToggleListener(this, rememberMeCheck));
            final AlertDialog.Builder builder = new AlertDialog.Builder(ComposeMail.context);
            builder.setIcon(R.drawable.ic_launcher);
            // OK gets a null listener here only so the button exists; its real handler is attached
            // after show.
            builder.setView(view).setTitle(R.string.enter_QualeRex_password).setPositiveButton(R.string.ok, null).setNegativeButton(R.string.cancel, null);
            final AlertDialog alert = builder.create();
            alert.show();
            // getButton returns the button only after show. OK starts disabled until
            // PasswordWatcher sees more than four characters in the first field.
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            firstInput.addTextChangedListener(new PasswordWatcher(alert));
            // Setting the handler on the button itself, not through the builder, keeps the dialog
            // open when verification fails. PasswordVerifyListener dismisses it on success.
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new PasswordVerifyListener(this, firstInput, secondInput, this.preferences, alert, task));
        }
        else {
            // With a stored password no dialog is shown, and forwarding is set for any forward of
            // unencrypted mail, whether or not it has attachments.
            if (encryptClickListener.mail.isForward && !encryptClickListener.mail.encrypted) {
                encryptClickListener.forwarding = true;
            }
            encryptClickListener.mail.encryptionPassword = pass;
            encryptClickListener.mail.passwordEntered = true;
            task.keepFolderFiles = encryptClickListener.forwarding;
            task.execute(new Void[0]);
        }
    }
}
