/*
 * Reports a failed connector login on the UI thread. When isSuccessful is true it does nothing;
 * otherwise it shows either a dialog or a long toast built from errorMessage.
 */
package qualerex.emailpro.com.service;

import qualerex.emailpro.com.R;

import android.app.AlertDialog;
import android.widget.Toast;

final class LoginErrorRunnable implements Runnable {
    EmailAccountConnector emailAccountConnector;

    LoginErrorRunnable(EmailAccountConnector emailAccountConnector) {
        this.emailAccountConnector = emailAccountConnector;
    }

    public final void run() {
        if (!emailAccountConnector.isSuccessful) {
            // Server text containing this phrase gets a dialog with a More info button; any other
            // error text becomes a toast.
            if (emailAccountConnector.errorMessage.contains("Please log in via your web browser")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(emailAccountConnector.activity);
                builder.setTitle(emailAccountConnector.accountEmail);
                // The server message is copied before errorMessage is replaced by localized text,
                // so the listener still receives the original. After this runs, the connector's
                // errorMessage no longer holds the server text.
                String serverMessage = emailAccountConnector.errorMessage;
                emailAccountConnector.errorMessage = emailAccountConnector.context
                        .getString(R.string.dialog_authentication_failed_need_login);
                builder.setMessage(emailAccountConnector.errorMessage);
                builder.setPositiveButton(R.string.more_info,
                        new LoginMoreInfoListener(emailAccountConnector.context, serverMessage));
                builder.setCancelable(false);
                builder.setNeutralButton(R.string.ok, null);
                builder.show();
            } else {
                Toast.makeText(emailAccountConnector.context, emailAccountConnector.errorMessage, Toast.LENGTH_LONG).show();
            }

        }
    }
}
