/*
 * Handles the compose screen's encrypt button. It checks that there is something to encrypt and
 * stops a forward when the network is down; otherwise it shows a notice dialog whose OK button
 * leads to the password step in PasswordDialogListener. The forwarding and rememberPassword fields
 * are shared state: the later dialog listeners read and set them before EncryptMailTask runs.
 */
package qualerex.emailpro.com;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import qualerex.emailpro.com.database.EmailDatabase;

public final class EncryptClickListener implements View.OnClickListener
{
    /**
     * The compose screen whose fields are read here, and whose password fields the later listeners
     * fill in.
     */
    final ComposeMail mail;
    /**
     * Set when a forward of unencrypted mail is encrypted, and copied into the task's
     * keepFolderFiles.
     */
    boolean forwarding;
    /**
     * Set by the remember-me check box. When true, a verified password is written to preferences.
     */
    boolean rememberPassword;
    
    public EncryptClickListener(final ComposeMail composeMail) {
        this.mail = composeMail;
        this.forwarding = false;
        this.rememberPassword = false;
    }
    
    @Override
    public final void onClick(final View v) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ComposeMail.context);
        // Nothing to encrypt means no attachments, an empty message and empty forwarded content.
        // If any one of them has content, the code goes on.
        if (this.mail.attachments.isEmpty() && (this.mail.messageBox.getText().toString().equals("") || this.mail.messageBox.getText().toString() == null) && (this.mail.forwardedContent.getText().toString().equals("") || this.mail.forwardedContent.getText().toString() == null)) {
            Toast.makeText(ComposeMail.context, R.string.nothing_to_encrypt, Toast.LENGTH_SHORT).show();
        }
        else {
            // A forward needs the network at this point. Without it, the user is offered the
            // settings screen and encryption stops here.
            if (this.mail.isForward && !EmailDatabase.isNetworkAvailable(ComposeMail.context)) {
                final AlertDialog.Builder networkDialog = new AlertDialog.Builder(ComposeMail.context);
                networkDialog.setIconAttribute(android.R.attr.alertDialogIcon);
                networkDialog.setTitle(ComposeMail.context.getString(R.string.network_error));
                networkDialog.setMessage(R.string.encryption_forwarding_no_network);
                networkDialog.setPositiveButton(R.string.network_settings, new OpenNetworkSettingsListener(this));
                networkDialog.setNegativeButton(R.string.cancel, new NoOpListener());
                networkDialog.show();
                return;
            }
            final AlertDialog.Builder builder = new AlertDialog.Builder(ComposeMail.context);
            builder.setIconAttribute(android.R.attr.alertDialogIcon);
            // Forwarding is set here only when attachments exist. PasswordDialogListener, when it
            // uses a stored password, sets it for any unencrypted forward.
            if (this.mail.isForward && !this.mail.encrypted && !this.mail.attachments.isEmpty()) {
                this.forwarding = true;
                builder.setTitle(R.string.encryption_forwarding_notice);
            }
            else {
                builder.setTitle(R.string.encryption_notice);
            }
            builder.setPositiveButton(R.string.ok, new PasswordDialogListener(this, settings));
            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
        }
    }
}
