/*
 * Maps a folder chosen in a list dialog to a MailAction code and runs it on the callback's shared
 * selection helper: sent gives 1, trash 2, inbox 0, and any other name 3 together with that folder
 * name. Names are compared, ignoring case, with the localized strings.
 */
package qualerex.emailpro.com.service;

import qualerex.emailpro.com.R;

import android.content.DialogInterface;

final class FolderPickListener implements DialogInterface.OnClickListener {
	private MyCallback callback;
	/**
	 * Indexed by the dialog's which argument, so its order must match the items shown.
	 */
	private final String[] folders;

	FolderPickListener(MyCallback callback, String[] folders) {
		this.callback = callback;
		this.folders = folders;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		String folder = folders[which];
		// The sent test comes first, so a folder named like the sent string never reaches the
		// other cases.
		if (!folder.equalsIgnoreCase(callback.activityContext
				.getString(R.string.sent)))
			if (folder.equalsIgnoreCase(callback.activityContext
					.getString(R.string.trash))) {
				callback.selectionHelper.action = 2;
				MailAction.perform(callback.selectionHelper);
			} else if (folder.equalsIgnoreCase(callback.activityContext
					.getString(R.string.inbox))) {
				callback.selectionHelper.action = 0;
				MailAction.perform(callback.selectionHelper);
			} else {
				callback.selectionHelper.action = 3;
				callback.selectionHelper.folderName = folder;
				MailAction.perform(callback.selectionHelper);
			}
		else {
			callback.selectionHelper.action = 1;
			MailAction.perform(callback.selectionHelper);
		}
	}
}
