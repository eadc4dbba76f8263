/*
 * Dismisses a progress dialog, then shows an alert from a prepared builder. CopyAndOpenRunnable
 * posts it with runOnUiThread, so both dialog calls run on the main thread.
 */
package qualerex.emailpro.com;

import android.app.AlertDialog;
import android.app.ProgressDialog;

final class ShowDialogRunnable implements Runnable {

	private final ProgressDialog progressDialog;
	private final AlertDialog.Builder dialogBuilder;

	ShowDialogRunnable(ProgressDialog progressDialog, AlertDialog.Builder dialogBuilder) {

		this.progressDialog = progressDialog;
		this.dialogBuilder = dialogBuilder;
	}

	@Override
	public void run() {

		progressDialog.dismiss();

		dialogBuilder.show();
	}
}
