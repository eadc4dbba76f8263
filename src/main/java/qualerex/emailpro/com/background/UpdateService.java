/*
 * Each start command spawns a new thread running AccountSyncRunnable on that intent. The runnable
 * fills the package-visible fields below, so runs overlapping in time write the same fields.
 * START_NOT_STICKY keeps the system from recreating the service after it is killed with no pending
 * starts.
 */
package qualerex.emailpro.com.background;

import qualerex.emailpro.com.database.EmailDatabase;
import qualerex.emailpro.com.service.MailFetcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class UpdateService extends Service {
	// Binder given to clients
	private final IBinder binder = new SyncBinder();
	Context appContext;
	MailFetcher mailService;
	EmailDatabase accountStore;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Thread to handle requests
        new Thread(new AccountSyncRunnable(this, intent)).start();
        return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
