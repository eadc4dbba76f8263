/*
 * Handles confirmation of deleting the open message. In Trash or Outbox it removes the message's
 * stored files through MailStorage; elsewhere it copies the envelope into the trash with
 * insertTrashMessage. In both cases the row is then deleted from the current folder, the list
 * screen's shared scroll state is cleared, and the activity either moves to the next message or
 * closes.
 */
package qualerex.emailpro.com;

import android.content.DialogInterface;

import qualerex.emailpro.com.interfaces.MailAccount;
import qualerex.emailpro.com.cache.MailStorage;

final class DeleteMessageListener implements DialogInterface.OnClickListener {

	private MessageActivity activity;

	DeleteMessageListener(MessageActivity activity) {

		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		MailAccount account = activity.envelope;
		if (activity.currentFolder.equalsIgnoreCase("Trash") || activity.currentFolder.equalsIgnoreCase("Outbox")) {

			boolean isAuto = account.isTooLarge();
			// Stored files are removed only when the attachment flag is 0 or isTooLarge() is true.
			// In every other case only the database row is deleted.
			if (account.getAttachmentFlag() == 0
					|| isAuto == true) {

				if ((account.getFolderName().equalsIgnoreCase("Sent") || account.getFolderName().equalsIgnoreCase("Outbox"))
						&& (account.getAttachmentFlag() == 0 || isAuto == true))
					MailStorage.deleteFolderDir(MessageActivity.appContext, account.getFolderName(),
							account.getAccountId(), account.getSentDate());
				else {

					// For Inbox envelopes the flags pick the directory. An encrypted flag of 0
					// deletes "Encrypted"; otherwise a decrypted flag of 0 deletes "Decrypted";
					// otherwise "Inbox" or "Attachment" is deleted, plus "Encrypted" when an
					// attachment name contains ".secpro". Envelopes from other folders lose no
					// files.
					if (account.getFolderName().equalsIgnoreCase("Inbox")) {

						if (account.getEncryptedFlag() == 0) {

							MailStorage.deleteFolderDir(MessageActivity.appContext, "Encrypted",
									account.getAccountId(), account.getSentDate());

						} else {

							if (account.getDecryptedFlag() == 0) {

								MailStorage.deleteFolderDir(MessageActivity.appContext, "Decrypted",
										account.getAccountId(), account.getSentDate());

							} else {

								String folderName;
								if (isAuto) {
									folderName = "Inbox";
								} else {
									folderName = "Attachment";
								}

								MailStorage.deleteFolderDir(MessageActivity.appContext, folderName,
										account.getAccountId(), account.getSentDate());
								if (account.getAttachmentNames().contains(".secpro"))
									MailStorage.deleteFolderDir(MessageActivity.appContext, "Encrypted",
											account.getAccountId(), account.getSentDate());
							}
						}
					}
				}
			}

		} else {
			activity.database.insertTrashMessage(account);
		}
		InboxList.groupExpandedState = null;
		InboxList.scrollOffset = 0;
		InboxList.scrollPosition = 0;
		activity.notifyContentChanged();
		// Sent and Outbox always close the screen. Other folders advance through updateForwardList
		// and the next-message menu item when more than one row id is listed.
		if (activity.rowidList != null && activity.rowidList.size() > 1
				&& !activity.currentFolder.equalsIgnoreCase("Sent")
				&& !activity.currentFolder.equalsIgnoreCase("Outbox")) {
			activity.database.deleteMessageById(activity.rowid, activity.currentFolder);
			activity.updateForwardList();
			activity.onOptionsItemSelected(activity.nextMenuItem);
		} else {
			activity.database.deleteMessageById(activity.rowid, activity.currentFolder);
			activity.removeUSBAlertDialog();
			activity.onBackPressed();
		}

	}
}
