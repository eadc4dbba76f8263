package qualerex.emailpro.com.service;

import qualerex.emailpro.com.R;
import qualerex.emailpro.com.interfaces.MailMessage;

import android.app.AlertDialog;

import java.util.ArrayList;

// Referenced classes of package qualerex.emailpro.com.service:
//            MyCallback

final class MailAction {
	/**
	 * Holds one list operation: action selects the branch in perform, and folderName is used only
	 * by action 3.
	 */
	MyCallback callback;
	int action;
	String folderName;

	MailAction(MyCallback callback) {
		this.callback = callback;
		action = 0;
		folderName = "";
	}

	// Applies the selected action to the messages selected in the callback.
	static void perform(MailAction mailAction) {
		// Codes: 0 inbox, 1 sent, 2 trash, 3 named folder, 4 trash plus stored-file cleanup, 5/6
		// read/unread, 7/8 important/unimportant; others do nothing.
		int i = 0;
		ArrayList inboxMessages = new ArrayList();
		ArrayList sentMessages = new ArrayList();
		switch (mailAction.action) {
		case 0:
			for (; i < mailAction.callback.selectedThreads.size(); i++) {
				// Only items whose getFolderName() is "inbox" or "sent", in any case, are
				// moved; other selected items are dropped.
				if (((MailMessage) mailAction.callback.selectedThreads.get(i)).getFolderName()
						.equalsIgnoreCase("inbox")) {
					inboxMessages.add((MailMessage) mailAction.callback.selectedThreads.get(i));
				} else if (((MailMessage) mailAction.callback.selectedThreads.get(i)).getFolderName()
						.equalsIgnoreCase("sent")) {
					sentMessages.add((MailMessage) mailAction.callback.selectedThreads.get(i));
				}
			}
			MyCallback.moveToInbox(inboxMessages, sentMessages);
			break;

		case 1:
			for (; i < mailAction.callback.selectedThreads.size(); i++) {
				// Only items with a non-zero getEncryptedFlag() are passed to moveToSent.
				if (((MailMessage) mailAction.callback.selectedThreads.get(i)).getEncryptedFlag() != 0) {
					sentMessages.add((MailMessage) mailAction.callback.selectedThreads.get(i));
				}
			}
			MyCallback.moveToSent(sentMessages);
			// This notice depends on encryptedRowIds, not on what was moved above.
			if (!mailAction.callback.encryptedRowIds.isEmpty()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mailAction.callback.activityContext);
				builder.setMessage(R.string.encrypted_mail_exception);
				builder.setPositiveButton(R.string.ok, null);
				builder.show();
			}
			break;

		case 2:
		case 4:
			// In the inbox the trash step uses plainRowIds; in any other folder it uses
			// selectedMessages.
			if (mailAction.callback.shownFolder.equalsIgnoreCase("Inbox")) {
				MyCallback.moveToTrash(mailAction.callback.plainRowIds, "");
				if (!mailAction.callback.encryptedRowIds.isEmpty()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mailAction.callback.activityContext);
					builder.setMessage(R.string.encrypted_mail_exception);
					builder.setPositiveButton(R.string.ok, null);
					builder.show();
				}
			} else {
				MyCallback.moveToTrash(mailAction.callback.selectedMessages, "");
			}
			if (mailAction.action == 4) {
				MyCallback.deleteDateFolders(mailAction.callback.activityContext, mailAction.callback.selectedKeys);
				MyCallback.deleteUserFolders(mailAction.callback.activityContext, mailAction.callback.selectedMailKeys);
			}
			break;

		case 3: {
			ArrayList messages = new ArrayList();
			for (; i < mailAction.callback.selectedThreads.size(); i++) {
				messages.add((MailMessage) mailAction.callback.selectedThreads.get(i));
			}
			MyCallback.moveToFolder(mailAction.folderName, messages);
			break;
		}

		case 5: {
			ArrayList messages = new ArrayList();
			for (; i < mailAction.callback.selectedThreads.size(); i++) {
				// Only items whose getReadFlag() is 0 are set to 4; the rest of the selection is
				// left out.
				if (((MailMessage) mailAction.callback.selectedThreads.get(i)).getReadFlag() == 0) {
					messages.add((MailMessage) mailAction.callback.selectedThreads.get(i));
				}
			}
			MyCallback.setReadFlag(4, messages);
			break;
		}

		case 6: {
			ArrayList messages = new ArrayList();
			for (int j = 0; j < mailAction.callback.selectedThreads.size(); j++) {
				// Reverse of action 5: only items at 4 are set to 0.
				if (((MailMessage) mailAction.callback.selectedThreads.get(j)).getReadFlag() == 4) {
					messages.add((MailMessage) mailAction.callback.selectedThreads.get(j));
				}
			}
			MyCallback.setReadFlag(0, messages);
			break;
		}

		case 7: {
			ArrayList messages = new ArrayList();
			for (int j = 0; j < mailAction.callback.selectedThreads.size(); j++) {
				// Only items whose getStarFlag() is 4 are set to 0; action 8 does the reverse.
				if (((MailMessage) mailAction.callback.selectedThreads.get(j)).getStarFlag() == 4) {
					messages.add((MailMessage) mailAction.callback.selectedThreads.get(j));
				}
			}
			MyCallback.setImportantFlag(0, messages);
			break;
		}

		case 8: {
			ArrayList messages = new ArrayList();
			for (; i < mailAction.callback.selectedThreads.size(); i++) {
				if (((MailMessage) mailAction.callback.selectedThreads.get(i)).getStarFlag() == 0) {
					messages.add((MailMessage) mailAction.callback.selectedThreads.get(i));
				}
			}
			MyCallback.setImportantFlag(4, messages);
			break;
		}

		default:
			break;
		}
		// The adapter selection is cleared after the action, for every code including unknown
		// ones.
		mailAction.callback.adapter.clearSelection();
	}

}
