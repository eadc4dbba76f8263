/*
 * Shows the owning MailSender's errorMessage in a notice dialog with a single OK button. The
 * dialog is built with owner.context, so run it on the UI thread with an activity context.
 */
package qualerex.emailpro.com.service;

import qualerex.emailpro.com.R;

import android.app.AlertDialog;

/**
 * Show error notice
 * 
 */
final class ShowNoticeRunnable implements Runnable {
	private MailSender owner;

	ShowNoticeRunnable(MailSender owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		AlertDialog.Builder alert = new AlertDialog.Builder(owner.context);
		alert.setTitle(R.string.notice);
		alert.setIconAttribute(android.R.attr.alertDialogIcon);
		alert.setMessage(owner.errorMessage);
		alert.setNeutralButton(R.string.ok, null);
		alert.show();
	}
}
