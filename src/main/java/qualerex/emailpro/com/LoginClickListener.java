/*
 * Starts a login from the login form once the typed name passes two checks. The name is compared
 * case-insensitively with every key in the accounts preferences file, and a match shows an
 * account-exists notice instead. A name without "@" shows an invalid-username notice. Otherwise
 * the hosts and name are derived, a LoginTask is built with the activity's static server settings
 * and the default flag, and it is run on the thread pool.
 */
package qualerex.emailpro.com;

import qualerex.emailpro.com.service.LoginTask;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.Editable;
import android.util.Log;
import android.view.View;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Login
 */
public final class LoginClickListener implements View.OnClickListener {

    private LoginActivity activity;

    public LoginClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    public final void onClick(View view) {

        Editable loginEditable = activity.emailBox.getText();

        Editable passwordEditable = activity.passwordBox.getText();

        // Only the login name is trimmed; the password is kept exactly as typed, spaces included.
        activity.loginName = loginEditable.toString().trim();
        activity.password = passwordEditable.toString();

        boolean duplicateAccount = false;


        //Check If the e-mail address exists already
        SharedPreferences accountsFile = activity.getSharedPreferences(activity.getString(R.string.username_file_key), Context.MODE_PRIVATE);
        Map<String, ?> allAccounts = accountsFile.getAll();
        Set accountEntries = allAccounts.entrySet();
        Iterator accountIterator = accountEntries.iterator();

        // The loop stops at the first match. The comparison uses the whole trimmed input, before
        // any split at "@".
        while (accountIterator.hasNext()) {
            Map.Entry entry = (Map.Entry) accountIterator.next();
            if (activity.loginName.equalsIgnoreCase((String) entry.getKey())) {
                duplicateAccount = true;
                break;
            }
        }

        if (duplicateAccount) {
            AlertDialog.Builder errorAccountExistDialog = new AlertDialog.Builder(activity.context);
            errorAccountExistDialog.setTitle(R.string.notice);
            errorAccountExistDialog.setMessage(R.string.account_already_exists);
            errorAccountExistDialog.setNeutralButton(R.string.ok, new DismissDialogListener());
            errorAccountExistDialog.show();
        } else {

            Log.i("Login", "Username is" + activity.loginName + " " + String.valueOf(activity.loginName.indexOf("@")));
            if (activity.loginName.contains("@")) {

                activity.emailAddress =  activity.loginName;

                // Derive the mail host from the address domain
                if(LoginActivity.incomingPort.equals("110")){
                    // For local@domain this gives incomingHost "mail.domain", the same outgoing
                    // host, and loginName "local".
                    int atIndex = activity.loginName.indexOf("@");
                    activity.incomingHost = activity.loginName.substring(atIndex+1);
                    activity.incomingHost = "mail." + activity.incomingHost;
                    activity.outgoingHost =  activity.incomingHost;
                    activity.emailAddress = activity.loginName;
                    activity.loginName = activity.loginName.substring(0, atIndex);
                    // The derived hosts are also copied into emailSettings, not only into the
                    // activity fields.
                    activity.emailSettings.incomingHost = activity.incomingHost;
                    activity.emailSettings.outgoingHost = activity.outgoingHost;
                    Log.i("Login", "Username is" + activity.loginName + " host is: " + activity.outgoingHost);
                }else{
                    // For any other port, the hosts already held by the activity are used
                    // unchanged.
                    activity.emailAddress = activity.loginName;
                }

                // emailAddress is always the full address. loginName is the local part only in
                // the "110" case.
                activity.emailConnector = new LoginTask(activity, activity.emailAddress , activity.loginName,
                        activity.password, activity.initializing);

                // Protocol, port and socket factory come from static LoginActivity fields, while
                // the hosts come from this instance.
                activity.emailConnector.setServerConfig(LoginActivity.incomingProtocol, activity.incomingHost, LoginActivity.incomingPort,
                        LoginActivity.socketFactory);

                activity.emailConnector.setSmtpConfig(LoginActivity.outgoingProtocol, activity.outgoingHost, LoginActivity.outgoingPort);

                // makeDefault has to run before executeOnExecutor, while the task has not yet
                // started.
                if (activity.initializing) {
                    activity.emailConnector.makeDefault();
                }

                // The thread-pool executor lets this login run alongside other AsyncTasks instead
                // of queuing behind them on the serial default executor.
                activity.emailConnector.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            } else {
                AlertDialog.Builder errorInvalidUsername = new AlertDialog.Builder(activity.context);
                errorInvalidUsername.setTitle(R.string.notice);
                errorInvalidUsername.setMessage(R.string.invalid_username);
                errorInvalidUsername.setNeutralButton(R.string.ok, null);
                errorInvalidUsername.show();
            }
        }
    }
}
