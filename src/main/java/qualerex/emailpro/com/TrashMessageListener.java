package qualerex.emailpro.com;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Restores the envelope to its own folder when its username is Inbox or Sent, deletes the row
 * under folder "Trash", then shows the next message or goes back.
 */
final class TrashMessageListener implements DialogInterface.OnClickListener {

	private MessageActivity activity;

	TrashMessageListener(MessageActivity activity) {

		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		InboxList.groupExpandedState = null;
		InboxList.scrollOffset = 0;
		InboxList.scrollPosition = 0;
		activity.notifyContentChanged();
		Intent intent = new Intent();
		if (activity.envelope.getFolderName().equalsIgnoreCase("Inbox"))
			activity.database.addMessage(activity.envelope, "Inbox");
		else if (activity.envelope.getFolderName().equalsIgnoreCase("Sent"))
			activity.database.addMessage(activity.envelope, "Sent");
		activity.database.deleteMessageById(activity.rowid, "Trash");
		// Advances only with more than one row listed and outside Sent.
		if (activity.rowidList != null && activity.rowidList.size() > 1
				&& !activity.currentFolder.equalsIgnoreCase("Sent")) {
			activity.updateForwardList();
			activity.onOptionsItemSelected(activity.nextMenuItem);
		} else {
			intent.setClass(MessageActivity.appContext, InboxList.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			activity.removeUSBAlertDialog();
			activity.onBackPressed();
		}
	}
}
