/*
 * Runs one mail check for one account on a worker thread. It reads the account name and number
 * from the start intent, looks up the stored account, fetches messages newer than the stored
 * recent date through MailFetcher, and posts a notification when any arrive. It writes appContext,
 * accountStore and mailService into the owning UpdateService, so those fields hold whatever the
 * latest run set. An exception during lookup ends the run after logging. An exception during the
 * fetch leaves the count at zero, so no notification appears.
 */
package qualerex.emailpro.com.background;

import qualerex.emailpro.com.StringUtil;
import qualerex.emailpro.com.InboxList;
import qualerex.emailpro.com.R;
import qualerex.emailpro.com.database.EmailDatabase;
import qualerex.emailpro.com.interfaces.Account;
import qualerex.emailpro.com.service.MailFetcher;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class AccountSyncRunnable implements Runnable {
	private final Intent intent;
	private UpdateService service;
	
	AccountSyncRunnable(UpdateService service, Intent intent) {
		this.service = service;
		this.intent = intent;
	}
	
	@Override
	public final void run() {
		
		Log.v("US", "update service " +
				intent.getStringExtra("UserName"));
		Log.v("US", "update account no. " +
				intent.getIntExtra("AccountNumber", 0));
		
		// A Service is a Context, so the service itself serves as the context the database is
		// opened with.
		service.appContext = service;
		service.accountStore = new EmailDatabase(service.appContext);
		
		final 
		String accountName = intent.getStringExtra("UserName");
		// Defaults to 0 when the extra is missing, and later offsets the notification id.
		int accountID = intent.getIntExtra("AccountNumber", 0);
	
		int numberMessages = 0;
		
		// Relax strict mode for this thread
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		// The policy applies only to the current worker thread, letting its disk and network calls
		// run without strict-mode violations.
		StrictMode.setThreadPolicy(policy);
		
		Account ac = null;
		try {
			ac = service.accountStore.getAccount(accountName);
		} catch (Exception e) {
			
		}
		// A null account, from a failed lookup or an unknown name, skips fetching and logging
		// entirely.
		if (ac != null) {
			String userName = ac.shortUsername;
			String password = service.accountStore.getPassword(accountName);
			String host = ac.incomingHost;
			String portNumber = Integer.toString(ac.incomingPort);
			String protocol =  ac.incomingProtocol;
			String socketFactory = ac.socketFactory;
		
			DateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);
			Date date = null;
			try {
				// If parsing fails, date stays null and is passed to fetchMessages as it is.
				date = dateFormat.parse(service.accountStore.getRecentDate(accountName));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		
			try {
				service.mailService = new MailFetcher(service.appContext);
				service.mailService.setCredentials(accountName, userName, password);
				service.mailService.setServer(protocol, host, portNumber,
						socketFactory);

				// The shared static counter is reset to zero before every fetch.
				StringUtil.fetchSequence = 0;
				// Only the size of the returned collection is kept; an exception here leaves
				// numberMessages at 0.
				numberMessages = service.mailService.fetchMessages(accountID, date).size();
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		
			if (numberMessages > 0) {
				int notificationID = accountID;
				Bundle b = new Bundle();
				b.putInt("ID", notificationID);
			
				// The plural form is picked from numberMessages, so 1 and 5 can yield different
				// wording.
				String messagePlural = service.getResources().getQuantityString(R.plurals.message_plural, numberMessages );
				Log.v("US", numberMessages + " new message");
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(service).setSmallIcon(R.drawable.ic_launcher).setContentTitle(accountName).setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND).setContentText(service.getString(R.string.check_new) +	
					    messagePlural);
				Intent resultIntent = new Intent(service, InboxList.class);

				// The back stack is built from InboxList's declared parents, so Back from the
				// opened inbox goes up rather than out of the app.
				TaskStackBuilder stackBuilder = TaskStackBuilder.create(service);
				stackBuilder.addParentStack(InboxList.class);
				stackBuilder.addNextIntent(resultIntent);
				// Request code 0 with FLAG_UPDATE_CURRENT means every account's notification
				// shares one PendingIntent, refreshed on each post.
				PendingIntent resultPendingIntent =
				    stackBuilder.getPendingIntent(
				        0,
				        PendingIntent.FLAG_UPDATE_CURRENT
				    );
				mBuilder.setContentIntent(resultPendingIntent);
				mBuilder.setAutoCancel(true);
				NotificationManager mNotificationManager =
				    (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
				Log.v("US", "ID is " + notificationID);
				// Tag accountName with id 1001 + accountID (account 2 gives 1003) makes a later
				// check for the same account replace its earlier notification.
				mNotificationManager.notify(accountName, 1001 + notificationID, mBuilder.build());
			}

			Log.v("US","Checked " + numberMessages + " new message on account:" + accountID);
		}
	}
}
