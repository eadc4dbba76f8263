/*
 * OK button listener for FileBrowserDialog that passes the browser's current selectedFiles list to
 * its registered file listeners.
 */
package qualerex.emailpro.com.service;

import android.content.DialogInterface;

final class FileSelectedClickListener implements DialogInterface.OnClickListener {

	private FileBrowserDialog owner;

	FileSelectedClickListener(FileBrowserDialog owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		FileBrowserDialog.fireFilesSelected(owner, owner.selectedFiles);
	}
}
