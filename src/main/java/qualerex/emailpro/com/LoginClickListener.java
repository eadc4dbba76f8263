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

    public LoginClickListener(LoginActivity l) {
        this.activity = l;
    }

    public final void onClick(View view) {

        Editable loginEditable = activity.emailBox.getText();

        Editable passwordEditable = activity.passwordBox.getText();

        // The login is trimmed but the password is not, so spaces in a password are kept.
        activity.settingEighth = loginEditable.toString().trim();
        activity.settingNinth = passwordEditable.toString();

        boolean duplicateAccount = false;


        //Check If the e-mail address exists already
        SharedPreferences accountsFile = activity.getSharedPreferences(activity.getString(R.string.username_file_key), Context.MODE_PRIVATE);
        Map<String, ?> allAccounts = accountsFile.getAll();
        Set eA = allAccounts.entrySet();
        Iterator emailIt = eA.iterator();

        while (emailIt.hasNext()) {
            Map.Entry me = (Map.Entry) emailIt.next();
            if (activity.settingEighth.equalsIgnoreCase((String) me.getKey())) {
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

            Log.i("Login", "Username is" + activity.settingEighth + " " + String.valueOf(activity.settingEighth.indexOf("@")));
            // Only a login containing "@" starts a connection; anything else shows the invalid
            // username notice.
            if (activity.settingEighth.contains("@")) {

                activity.settingTenth =  activity.settingEighth;

                // Derive the mail host from the address domain
                if(LoginActivity.settingThird.equals("110")){
                    int n = activity.settingEighth.indexOf("@");
                    activity.settingSecond = activity.settingEighth.substring(n+1);
                    activity.settingSecond = "mail." + activity.settingSecond;
                    activity.settingSixth =  activity.settingSecond;
                    activity.settingTenth = activity.settingEighth;
                    activity.settingEighth = activity.settingEighth.substring(0, n);
                    activity.emailSettings.imapServer = activity.settingSecond;
                    activity.emailSettings.password = activity.settingSixth;
                    Log.i("Login", "Username is" + activity.settingEighth + " host is: " + activity.settingSixth);
                }else{
                    activity.settingTenth = activity.settingEighth;
                }

                // settingTenth is always the full address. settingEighth is the local part only in
                // the "110" case.
                activity.emailConnector = new LoginTask(activity, activity.settingTenth , activity.settingEighth,
                        activity.settingNinth, activity.initializing);

                activity.emailConnector.setServerConfig(LoginActivity.settingFirst, activity.settingSecond, LoginActivity.settingThird,
                        LoginActivity.settingFourth);

                activity.emailConnector.setSmtpConfig(LoginActivity.settingFifth, activity.settingSixth, LoginActivity.settingSeventh);

                if (activity.initializing) {
                    activity.emailConnector.makeDefault();
                }

                // The thread pool executor keeps the login from queuing behind other AsyncTasks on
                // the default serial executor.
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
