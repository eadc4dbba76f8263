/*
 * Runs one account's mail sync as an AsyncTask. setAccount, setActivity and setActionMenuItem must
 * all be called before execute, because the callbacks use the account, activity and menu item with
 * no null checks. onPreExecute registers the task in InboxList.fetchedList, and doInBackground
 * calls syncMessages. That method either fetches messages newer than the cached recent date
 * through MailFetcher or, after startDownloading, reads the rest through MailReader. Status events
 * from either syncer pass through onStatusChanged to the listener, and failures are stored in
 * errorMessage and isSuccessful rather than thrown.
 */
package qualerex.emailpro.com.service;

import qualerex.emailpro.com.InboxList;
import qualerex.emailpro.com.database.EmailDatabase;
import qualerex.emailpro.com.interfaces.Account;
import qualerex.emailpro.com.interfaces.AccountListener;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.MenuItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Background task to do email syncing 
 */
public class EmailAccountConnector extends AsyncTask implements AccountListener {
	/**
	 * Set by setAccount. syncMessages dereferences it, so executing without setAccount fails in
	 * the background.
	 */
	private Account account;
	String accountEmail;
	private String shortUsername;
	private String password;
	/**
	 * Accumulates the number of messages returned by the syncer. It is the result doInBackground
	 * returns and onPostExecute logs.
	 */
	private int totalCount = 0;
	private boolean isDownloading = false;  // false means performing sync tasks
											// true means performing background downloading tasks

	private MailFetcher mailSyncer;
	private MailReader readAllSyncer;

	private int fetchLimit;
	
	private String host;
	private String portText;
	private String protocol;
	private String socketFactory;

	/**
	 * Passed to cacheStore.deleteAccount only when the task ends cancelled. The empty default
	 * means nothing is deleted.
	 */
	private String pendingFolder = "";

	/**
	 * Written only by the catch block in syncMessages.
	 */
	String errorMessage = "";
	boolean isSuccessful = true;
	
	private AccountListener listener;
	Context context;

	private EmailDatabase cacheStore;
	
	public EmailAccountConnector(Context context, AccountListener listener) {
		this.context = context;
		this.listener = listener;
		// The database supplies both the stored password and the most recent date for the account.
		cacheStore = new EmailDatabase(context);
	}

	Activity activity;
	public final void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Must be called before execute, since syncMessages reads the flag once on the background
	 * thread.
	 */
	public final void startDownloading() {
		isDownloading = true;
	}

	private Integer syncMessages() {
		// A task cancelled before starting returns 0 without touching the activity.
		if (isCancelled()) return 0;
		
		Log.v("EAC", "Account is: " + this.account.fullUsername);
		accountEmail = account.fullUsername;

		shortUsername = account.shortUsername;
		password = cacheStore.getPassword(accountEmail);

		host = account.incomingHost;
		portText = Integer.toString(account.incomingPort);
		protocol = account.incomingProtocol;
		socketFactory = account.socketFactory;

		SimpleDateFormat df = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);
		Date lastUpdate = null;
		// If the stored date does not match the pattern, the ParseException is only printed and
		// lastUpdate stays null for fetchMessages.
		String lastDate = cacheStore.getRecentDate(accountEmail);
		try {
			Date d = df.parse(lastDate);
			lastUpdate = df.parse(df.format(d));
			Log.v("EAC", "last update " + df.format(d));
		} catch (ParseException e1) {
			e1.printStackTrace();
		}

		Log.v("EAC", "isDowndating? " + isDownloading);
		try {
			if (!isDownloading) {
				mailSyncer = new MailFetcher(context);
				mailSyncer.setCredentials(accountEmail, shortUsername, password);
				mailSyncer.setServer(protocol, host, portText, socketFactory);
				// Registering this task as listener routes MailFetcher status reports through
				// onStatusChanged.
				mailSyncer.setListener(this);
				totalCount += mailSyncer.fetchMessages(fetchLimit, lastUpdate).size();
			} else {
				// The preferences file is named after the account email. Because the default is
				// true, an account with no stored flag downloads nothing.
				SharedPreferences prefs = context.getSharedPreferences(accountEmail, Context.MODE_PRIVATE);
				Log.v("EAC", "isReadAll? " + prefs.getBoolean("isReadAll", true));
				if (!prefs.getBoolean("isReadAll", true)) {
						readAllSyncer = new MailReader(context, this);
						readAllSyncer.setCredentials(accountEmail, shortUsername, password);
						readAllSyncer.setServer(protocol, host, portText, socketFactory);
						totalCount += readAllSyncer.fetchMessages(fetchLimit).size();
				}
			}
		} catch (final Exception e) {
			isSuccessful = false;
			errorMessage = e.getMessage();
		}
		// When cancelled, only the pending folder is cleaned up. Otherwise LoginErrorRunnable is
		// posted to the UI thread whether or not the fetch failed.
		if (isCancelled()) {
			Log.v("EAC", "Cancelled");
			if (!pendingFolder.equals("")) {
				cacheStore.deleteAccount(pendingFolder);
			}
			return totalCount;
		} else {
			activity.runOnUiThread(new LoginErrorRunnable(this));
			return totalCount;
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		InboxList.setFetching(true);
		activity.runOnUiThread(new ExpandActionRunnable(this));
		InboxList.fetchedList.add(this);
	}

	@Override
	protected Object doInBackground(Object... arg0) {
		return syncMessages();
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		InboxList.fetchedList.remove(this);
		Log.v("EAC", "EAC all envelope size: " + result);

		// Only the last task to finish sends status 3 and resets the menu item and fetching flag.
		// Earlier tasks only deregister.
		if (InboxList.fetchedList.size() == 0) {
			listener.onStatusChanged(3, "", 0);
			actionMenuItem.collapseActionView();
			actionMenuItem.setActionView(null);
			InboxList.setFetching(false);
			activity.runOnUiThread(new LoadingFinishedRunnable(this));
		}
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		/* Get the update */
			((ProgressDialog) null).setProgress(Integer.parseInt(((String[]) values)[0]));
	}

	@Override
	public final void onDownloadStarted() {
	}

	@Override
	public final void onStatusChanged(int status, String error, int count) {
		listener.onStatusChanged(status, error, 0);
	}

	@Override
	public final void onItemsLoaded(ArrayList result) {
	}

	MenuItem actionMenuItem;
	public final void setActionMenuItem(MenuItem actionItem) {
		this.actionMenuItem = actionItem;
	}

	public final void setAccount(Account account, int limit) {
		this.account = account;
		this.fetchLimit = limit;
	}

	@Override
	protected void onCancelled() {
		Log.v("EAC", "Cancelling");
		try {
			MailFetcher.cancel();
			actionMenuItem.collapseActionView();
			actionMenuItem.setActionView(null);
			InboxList.setFetching(false);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void onCancelled(Object result) {
		Log.v("EAC", "Cancelling result");
		// Deregistering here lets a later task's onPostExecute find the list empty.
		InboxList.fetchedList.remove(this);
		try {
			MailFetcher.cancel();
			actionMenuItem.collapseActionView();
			actionMenuItem.setActionView(null);
			InboxList.setFetching(false);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void setPendingFolder(String folderName) {
		this.pendingFolder = folderName;
	}

	@Override
	public final void onItemsRemoved(ArrayList result) {
		
	}
}
