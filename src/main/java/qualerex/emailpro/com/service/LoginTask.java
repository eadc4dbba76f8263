/*
 * Logs an account in on a background thread and, on success, records the account and opens the
 * inbox. Callers construct it and call setServerConfig and setSmtpConfig (optionally also
 * makeDefault, setRefresh, setAccountType and setTimer) before execute, because authenticate and
 * onPostExecute read those fields. onPreExecute shows a progress dialog the user cannot cancel.
 * doInBackground then builds a JavaMail session for imaps or pop3, connects, and keeps the Store
 * and Inbox folder. onPostExecute either shows an error dialog or saves preferences, credentials
 * and per-user folders, hands the store to InboxList, starts it and finishes the calling activity.
 * errorMessage and networkError carry the failure reason from the background thread to the UI
 * thread.
 */
package qualerex.emailpro.com.service;

import qualerex.emailpro.com.InboxList;
import qualerex.emailpro.com.StringUtil;
import qualerex.emailpro.com.R;
import qualerex.emailpro.com.database.EmailDatabase;
import qualerex.emailpro.com.background.MyScheduleReceiver;
import qualerex.emailpro.com.cache.MailStorage;
import qualerex.emailpro.com.interfaces.Account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;

/**
 * Connects to the server, authenticates the user
 */
public final class LoginTask extends AsyncTask {
    /**
     * The same object as activity, held as a Context; SettingsClickListener reads it to start the
     * settings screen.
     */
    Context context;
    private boolean isRefresh = false;
    private boolean isDefault = false;
    String username;
    String password;
    private Folder inboxFolder;
    private String loginName;
    private Activity activity;
    private Session session;
    private Store store;
    /**
     * Starts empty and holds either an exception message or localized text chosen in authenticate;
     * it can become null when an exception has no message.
     */
    private String errorMessage = "";
    private String host;
    private String port;
    private String protocol;
    private ProgressDialog progressDialog;
    /**
     * Stays -1 unless setAccountType is called, and is stored in the Account as given.
     */
    private int accountType = -1;
    private String socketFactoryClass;
    private EmailDatabase accountStore;
    /**
     * syncInterval defaults to "3600" and is saved as the "timer" preference on success.
     */
    private String smtpHost, smtpProtocol, smtpPort, syncInterval = "3600";

    // Set when the server host could not be resolved
    private boolean networkError = false;

    @Override
    protected Object doInBackground(Object[] params) {
        // The params are ignored; the Boolean result goes to onPostExecute.
        return authenticate();
    }

    /*
     * After doInBackground completes, access the UI thread and end the progress
     * dialog then display the results
     */
    @Override
    protected void onPostExecute(Object result) {
        // The result must be a Boolean, which authenticate returns on every path.
        super.onPostExecute(((Boolean) result));
        if (!((Boolean) result).booleanValue()) {
            Log.v("Auth", "Login Failed");
            // If there was an network error in connecting to the server
            if (networkError) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(
                        context);
                builder.setIconAttribute(android.R.attr.alertDialogIcon);
                builder.setTitle(context.getString(R.string.network_error));
                builder.setMessage(R.string.open_network);
                // The positive button opens the system settings; the negative one only closes the
                // dialog.
                builder.setPositiveButton(R.string.network_settings,
                        new SettingsClickListener(this));
                builder.setNegativeButton(R.string.cancel,
                        new NoOpClickListener());
                builder.show();
            } else {
                // Else show the login failed message an dismiss the progress
                // bar
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.login_failed);
                // Checked for null because an exception message may be null.
                if (errorMessage != null && errorMessage.contains("Please log in via your web browser")) {
                    String serverMessage = errorMessage;
                    errorMessage = context
                            .getString(R.string.dialog_authentication_failed_need_login);
                    builder.setTitle(username);
                    builder.setMessage(errorMessage);
                    builder.setPositiveButton(R.string.more_info,
                            new LoginMoreInfoListener(context, serverMessage));
                } else {
                    builder.setMessage(errorMessage);
                }
                builder.setCancelable(false);
                builder.setNeutralButton(R.string.ok, null);
                builder.show();
            }
        } else {
            // If successful login, start inbox activity with intent extras
            activity.getSharedPreferences(
                    activity.getString(R.string.username_file_key),
                    Context.MODE_PRIVATE).edit()
                    .putString(username, loginName).commit();

            // Store the account settings into shared preferences.
            String name = new StringTokenizer(username, "@").nextToken();
            // port and smtpPort must be numeric strings here, or parseInt throws on the UI thread.
            Account account = new Account(username, name,
                    accountType, isDefault, host,
                    Integer.parseInt(port), protocol,
                    smtpHost, Integer.parseInt(smtpPort), smtpProtocol,
                    socketFactoryClass);
            SharedPreferences sharedpreferences = activity.getSharedPreferences(
                    username, Context.MODE_PRIVATE);
            // Each successful login resets these per-user preferences to their defaults: timer,
            // read-all off, and the signature on with fixed text.
            sharedpreferences.edit()
                    .putString("timer", syncInterval)
                    .commit();
            sharedpreferences.edit().putBoolean("isReadAll", false)
                    .commit();
            sharedpreferences.edit()
                    .putBoolean("signatureFlag", true).commit();
            sharedpreferences
                    .edit()
                    .putString("signatureName",
                            "Sent from Email Pro")
                    .commit();

            // The stored default account is cleared only for a default login, and before the new
            // account is saved.
            if (isDefault) {
                // Clearing before saving lets the newly saved account become the only default.
                accountStore.clearDefaultAccount();
            }
            // Save the credentials for the new user.
            accountStore.saveCredentials(username, password);
            accountStore.saveAccount(account);

            // Each of the five per-user directories is checked the same way: if the path exists
            // but is not a directory it is deleted, then mkdirs creates the directory and any
            // missing parents.
            File fileEncrypted = new File(MailStorage.getExternalFile(context, "Encrypted"), username);
            if (!(fileEncrypted.exists() && fileEncrypted.isDirectory())) {
                if (!fileEncrypted.isDirectory())
                    fileEncrypted.delete();
                fileEncrypted.mkdirs();
            }
            File fileDecrypted = new File(MailStorage.getExternalFile(context, "Decrypted"), username);
            if (!(fileDecrypted.exists() && fileDecrypted.isDirectory())) {
                if (!fileDecrypted.isDirectory())
                    fileDecrypted.delete();
                fileDecrypted.mkdirs();
            }
            File fileAttachment = new File(MailStorage.getExternalFile(context, "Attachment"), username);
            if (!(fileAttachment.exists() && fileAttachment.isDirectory())) {
                Log.v("Auth", "Entered attachment");
                if (!fileAttachment.isDirectory())
                    fileAttachment.delete();
                fileAttachment.mkdirs();
            }

            File fileCompose = new File(MailStorage.getExternalFile(context, "Outbox"), username);
            if (!(fileCompose.exists() && fileCompose.isDirectory())) {
                if (!fileCompose.isDirectory())
                    fileCompose.delete();
                fileCompose.mkdirs();
            }

            File fileSent = new File(MailStorage.getExternalFile(context, "Sent"), username);
            if (!(fileSent.exists() && fileSent.isDirectory())) {
                if (!fileSent.isDirectory())
                    fileSent.delete();
                fileSent.mkdirs();
            }
            // Copies the calling activity's intent, keeping its extras, and adds the Account and
            // password for InboxList.
            Intent inboxIntent = new Intent(activity.getIntent());
            inboxIntent.setClass(activity, InboxList.class);
            inboxIntent.putExtra("Account", account);
            inboxIntent.putExtra("PW", password);
            // On a refresh, InboxList keeps its current store and does not fetch; otherwise it is
            // given the new store and Inbox folder and told to fetch.
            if (isRefresh) {
                InboxList.setFetchNewMail(false);
            } else {
                InboxList.setFetchNewMail(true);
                InboxList.setMailStore(store);
                InboxList.setCurrentFolder(inboxFolder);
            }
            // CLEAR_TOP reuses an InboxList already on the back stack, clearing any activities
            // above it.
            inboxIntent
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(inboxIntent);
            // Finishing removes the login screen from the back stack.
            activity.finish();

            // Notifies MyScheduleReceiver once the login has been recorded.
            Intent callResendService = new Intent(context,
                    MyScheduleReceiver.class);
            context.sendBroadcast(callResendService);
        }
        try {
            // Dismissed last and inside a try, because on success the activity has just been
            // finished and dismissing may then throw.
            progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Initiates instance variables
    public LoginTask(Activity activity, String user, String loginName,
                     String pw, Boolean isDefault) {
        // isDefault is unboxed here, so a null Boolean throws.
        this.activity = activity;
        this.context = activity;
        this.username = user;
        this.loginName = loginName;
        this.password = pw;
        this.isDefault = isDefault;
        accountStore = new EmailDatabase(context);
    }

    // Stores the passed host, port and protocol into instance variables
    public void setServerConfig(String inProtocol, String inHost,
                                String inPort, String inSocketFactoryClass) {
        // socketFactoryClass must not be null, since authenticate calls equals on it; an empty
        // string means no socket factory.
        protocol = inProtocol;
        host = inHost;
        port = inPort;
        socketFactoryClass = inSocketFactoryClass;
    }

    public void setSmtpConfig(String inSmtpProtocol, String inSmtpHost,
                              String inSmtpPort) {
        smtpProtocol = inSmtpProtocol;
        smtpHost = inSmtpHost;
        smtpPort = inSmtpPort;
    }

    /*
     * Starts the progress dialog before doInBackground is called. Blocks the
     * main UI thread.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog uses context, so the task must be created and executed on the UI thread of a
        // live activity.
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(R.string.project_title);
        progressDialog.setCancelable(false);
        progressDialog
                .setMessage(context.getResources().getString(R.string.logging_in));
        progressDialog.show();
    }

    /**
     * Marks the login as the default account, so onPostExecute clears the previous default first.
     */
    public void makeDefault() {
        isDefault = true;
    }

    // Authenticates the user using the supplied username and password
    private Boolean authenticate() {

        // The protocol is compared ignoring case, but the exact string is passed to getStore.
        Properties sessionProperties = new Properties();
        try {
            Log.v("Auth", "Connecting...........");
            // Configure the session properties
            // imaps or pop3
            if (protocol.equalsIgnoreCase("imaps")) {
                sessionProperties.setProperty("mail.store.protocol", protocol);
                sessionProperties.setProperty("mail.mime.decodetext.strict",
                        "false");
                sessionProperties.setProperty("mail.mime.parameters.strict",
                        "false");
                sessionProperties.setProperty("mail.imaps.host", host);
                sessionProperties.setProperty("mail.imaps.port", port);
                sessionProperties.setProperty(
                        "mail.imaps.socketFactory.fallback", "false");
                // Connect and read timeouts are 10000 ms each.
                sessionProperties
                        .setProperty("mail.imaps.connectiontimeout", "10000");
                sessionProperties.setProperty("mail.imaps.timeout", "10000");
                sessionProperties.setProperty("mail.imaps.starttls.enable",
                        "true");
                // With a socket factory class, the authenticator supplies credentials; with an
                // empty string, the session has no authenticator and "mail.imaps.auth.disable" is
                // set.
                if (!socketFactoryClass.equals("")) {
                    sessionProperties.setProperty("mail.imaps.socketFactory.class",
                            socketFactoryClass);
                    session = Session.getInstance(sessionProperties,
                            new ImapLoginAuthenticator(this));
                } else {
                    sessionProperties.setProperty(
                            "mail.imaps.auth.disable", "true");
                    session = Session.getInstance(sessionProperties);
                }
            } else if (protocol.equalsIgnoreCase("pop3")) {
                sessionProperties.setProperty("mail.pop3.host", host);
                sessionProperties.setProperty("mail.pop3.port", port);
                sessionProperties.setProperty("mail.pop3.timeout", "10000");
                sessionProperties.setProperty("mail.pop3.connectiontimeout",
                        "10000");
                sessionProperties.setProperty("mail.pop3.forgettopheaders",
                        "true");
                sessionProperties.setProperty("mail.pop3.starttls.enable",
                        "true");
                sessionProperties.setProperty("mail.mime.decodetext.strict",
                        "false");
                sessionProperties.setProperty("mail.mime.parameters.strict",
                        "false");
                // With a socket factory class, POP3 runs over SSL, trusts the configured host and
                // uses the authenticator; without one, the session gets no authenticator.
                if (!socketFactoryClass.equals("")) {
                    sessionProperties.setProperty("mail.pop3.ssl.socketFactory.class",
                            socketFactoryClass);
                    sessionProperties.setProperty("mail.pop3.ssl.trust", host);
                    sessionProperties.setProperty("mail.pop3.ssl.enable", "true");
                    session = Session.getInstance(sessionProperties,
                            new LoginPop3Authenticator(this));
                } else {
                    session = Session.getInstance(sessionProperties);
                }
            } else {
                // Any other protocol gets a session with no properties; getStore then looks up the
                // protocol by name alone.
                session = Session.getInstance(new Properties());
            }
            Log.v("Auth", "Authenticating...........");
            Log.v("Auth", "The host user: " + host + " " + loginName);
            // Connect to the mail server and open session
            if (username.contains("@")) {
                Log.v("Auth", "Protocol: " + protocol + " " + loginName);
                store = session.getStore(protocol);
                Log.v("Auth", "getStore done");
                try {
                    // The full username is tried first, then loginName; if the second attempt
                    // fails, its exception reaches the handlers below.
                    store.connect(host, username, password);
                } catch (Exception e) {
                    try {
                        store.connect(host, loginName, password);
                    } catch (Exception ex) {
                        //if username and loginName both are invalid.
                        throw ex;
                    }
                }
                Log.v("Auth", "Finished authenticating");
                // The opened Inbox folder is handed to InboxList on a non-refresh login.
                inboxFolder = StringUtil.openFolder(store, "Inbox");
            } else {
                throw new javax.mail.MessagingException("Invalid username");
            }
        } catch (final RuntimeException e) {
            // If an error occurs during the login process return false
            // RuntimeException is caught ahead of the checked exceptions, and its message becomes
            // errorMessage.
            Log.v("Auth", "MessageActivity failure: " + e.getMessage()
                    + e.getCause() + e.getLocalizedMessage());
            errorMessage = e.getMessage();
            e.printStackTrace();
            return false;
        } catch (final NoSuchProviderException e) {
            // If no provider exists for the protocol return false
            // NoSuchProviderException must stay before MessagingException, because it is a
            // subclass of it.
            Log.v("Auth", "MessageActivity failure: " + e.getMessage()
                    + e.getCause() + e.getLocalizedMessage()
                    + e.getNextException());
            errorMessage = e.getMessage();
            e.printStackTrace();
            return false;
        } catch (final MessagingException e) {
            // If there was an error in connecting to server return false
            errorMessage = e.getMessage();
            Log.v("Auth", "Messaging failed " + e.getMessage());
            e.printStackTrace();

            // A message-less failure returns with errorMessage null, so the failure dialog has no
            // text.
            if (e.getMessage() == null) {
                return false;
            }
            // Server wording is mapped to localized text: credential failures, an unresolved host
            // (which also sets networkError), and certificate path failures; other messages pass
            // through as they are.
            if (e.getMessage().contains("AUTHENTICATIONFAILED")
                    || e.getMessage().contains("Invalid credentials")) {
                errorMessage = context.getString(R.string.invalid_username);
            } else if (e.getMessage().contains("Host is unresolved")) {
                errorMessage = context.getString(R.string.open_network);
                networkError = true;
            } else if (e.getMessage().contains("CertPathValidator")) {
                errorMessage = context
                        .getString(R.string.authentication_failed);
            } else {
                errorMessage = e.getMessage();
            }
            return false;
        } catch (final Exception e) {
            // If there was an error in connecting to server return false
            errorMessage = e.getMessage();
            Log.v("Auth", "Failure Exception: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * On a refresh, InboxList keeps its existing store and does not fetch new mail.
     */
    public void setRefresh() {
        isRefresh = true;
    }

    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }

    /**
     * The value is saved as the "timer" preference, replacing the "3600" default.
     */
    public void setTimer(String timer) {
        this.syncInterval = timer;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        try {
            ((CancellableTask) null).isCancelled();
        } catch (Exception e) {

        }


    }
}
