/*
 * After the user confirms a delete, the message goes to trash, and the inbox list's scroll
 * position is saved first.
 */
package qualerex.emailpro.com;

import qualerex.emailpro.com.interfaces.MailMessage;

import android.content.DialogInterface;

final class DeleteConfirmClickListener implements DialogInterface.OnClickListener {

	private final MailMessage item;
	private MessageOptionsClickListener optionsListener;
	
	DeleteConfirmClickListener(MessageOptionsClickListener optionsListener,
			MailMessage item) {
		this.optionsListener = optionsListener;
		this.item = item;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		
		// The scroll state is saved before the trash call, which changes the list's contents.
		optionsListener.longClickListener.list.saveScrollState();
		
		InboxList.envelopeLoader.trashInboxMessage(item);
	}

}
