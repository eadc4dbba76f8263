/*
 * Runs on the UI thread and shows a long toast with the check_status_in_notification string, using
 * the owning task's context.
 */
package qualerex.emailpro.com.service;

import qualerex.emailpro.com.R;

import android.widget.Toast;

final class ShowStatusToast implements Runnable {

	private MailFetchTask task;

	ShowStatusToast(MailFetchTask task) {
		this.task = task;
	}

	@Override
	public final void run() {
		Toast.makeText(task.context, R.string.check_status_in_notification, Toast.LENGTH_LONG).show();
	}
}
