/*
 * Dialog button listener that opens a second alert on the host MailFetchTask's context, showing a
 * notice title and the it-may-be-deleted-from-the-server message with an OK button. It reads the
 * host's context and resources fields when clicked.
 */
package qualerex.emailpro.com.service;

import qualerex.emailpro.com.R;

import android.app.AlertDialog;
import android.content.DialogInterface;

final class DeleteNoticeListener implements DialogInterface.OnClickListener {
	
	private MailFetchTask host;

	DeleteNoticeListener(MailFetchTask host) {
		this.host = host;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		AlertDialog.Builder builder = new AlertDialog.Builder(host.context);
		builder.setIconAttribute(android.R.attr.alertDialogIcon);
		builder.setTitle(R.string.notice);
		builder.setMessage(host.resources
				.getString(R.string.it_may_be_deleted_from_the_server));
		builder.setNeutralButton(host.resources.getString(R.string.ok), null);
		builder.show();
	}
}
