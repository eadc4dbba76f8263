/*
 * Acts on the option picked from the message options dialog. Positions 0 and 1 start ComposeMail
 * as a reply or a forward of the message. Position 2 asks for confirmation and then deletes
 * through DeleteConfirmClickListener, and any other position does nothing. The reply or forward
 * mode is stored on the activity in isReply as well as in the intent.
 */
package qualerex.emailpro.com;

import qualerex.emailpro.com.interfaces.MailMessage;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

final class MessageOptionsClickListener implements DialogInterface.OnClickListener {

	/**
	 * Database row id of the message, found in MessageLongClickListener; here it is only logged.
	 */
	private final int rowId;
	final MessageLongClickListener longClickListener;
	private final MailMessage item;
	
	MessageOptionsClickListener(MessageLongClickListener longClickListener,
			int rowId,
			MailMessage item) {
		this.longClickListener = longClickListener;
		this.rowId = rowId;
		this.item = item;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		switch(which) {
			//Reply/Forward
			case 0:
			case 1:
					// isReply is true for a reply and false for a forward, and the
					// branches below read it.
					if (which == 0) {
						longClickListener.list.isReply = true;
					}
					else {
						longClickListener.list.isReply = false;
					}
					
					Intent replyIntent = new Intent();
					
					// The presence of the ToReply or ToForward key marks the mode, and the value
					// is an empty string; only a forward also carries the attachment names.
					if (longClickListener.list.isReply)
						replyIntent.putExtra("ToReply", "");
					else {
						replyIntent.putExtra("ToForward", "");
						replyIntent.putExtra("Attachments", item.getAttachmentNames());
					}


					Log.i("InboxList", (longClickListener.list.isReply ?
							"Reply only": "Forward only"));
					String value;
					// When the sender address is null or prints as empty, the text from
					// getSenderOrRecipients is used instead.
					if (item.getSenderAddress() == null ||
							item.getSenderAddress().toString().equals(""))
						value = item.getSenderOrRecipients();
					else
						value = item.getSenderAddress().toString();
					
					replyIntent.putExtra("Sender", value);
					// The current folder, sort code and account filter go along so the compose
					// screen receives the inbox list's state.
					replyIntent.putExtra("CurrentFolder", InboxList.currentFolderName);
					replyIntent.putExtra("SortType", InboxList.sortBy);
					replyIntent.putExtra("FilteredAccount", InboxList.filterAccount);
					replyIntent.setClass(longClickListener.list.context, ComposeMail.class);

					replyIntent.putExtra("FolderName", item.getFolderName());
					replyIntent.putExtra("EnvelopeDate", item.getMessageId());
					
					longClickListener.list.startActivity(replyIntent);
					
					break;
				
			//Delete
			case 2:
				try {
			    	Log.i("InboxList", "Message No. delete: " + rowId);
					AlertDialog.Builder builder = 
							new AlertDialog.Builder(longClickListener.list.context);
					builder.setMessage(R.string.ask_delete_message);
					// Not cancelable, so the user must choose yes or no; no has a null listener
					// and only closes the dialog.
					builder.setCancelable(false);
					
					builder.setPositiveButton(R.string.yes,
							new DeleteConfirmClickListener(this, item));
					
					builder.setNegativeButton(R.string.no, null);
					builder.show();
			    }
				catch (Exception e) {
					e.printStackTrace();
				}
				break;
		}
	}
}
