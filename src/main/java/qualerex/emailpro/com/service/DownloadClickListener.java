/*
 * Handles the positive button of the missing-files decryption dialog by reporting status code 2008
 * with empty text to the owning task's callback.
 */
package qualerex.emailpro.com.service;

import android.content.DialogInterface;

final class DownloadClickListener implements DialogInterface.OnClickListener {
	private MailFetchTask task;

	DownloadClickListener(MailFetchTask task) {
		this.task = task;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		task.callback.onStatusChanged(2008, "", 0);
	}
}
