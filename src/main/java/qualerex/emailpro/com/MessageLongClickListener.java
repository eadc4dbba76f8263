/*
 * A long press on a message row shows a dialog of message options, with the option set chosen by
 * the message's encrypted flag. The message and its database row id go to
 * MessageOptionsClickListener. Nothing is shown while an action mode is active.
 */
package qualerex.emailpro.com;

import qualerex.emailpro.com.adapters.MyMainExpandableAdapter;
import qualerex.emailpro.com.interfaces.MailMessage;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

final class MessageLongClickListener implements AdapterView.OnItemLongClickListener  {

	InboxList list;
	
	private MessageLongClickListener(InboxList list) {
		this.list = list;
	}
	
	@Override
	public final boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {

		// While the selection action mode exists, returning false leaves the long press unhandled
		// and no dialog appears.
		if (MyMainExpandableAdapter.actionMode != null) {
			return false;
		}

		MailMessage item = (MailMessage)parent.getItemAtPosition(position);
		// The pressed message's account is stored on the activity before the row id lookup, which
		// reads it.
		list.currentAccount = item.getAccountId();
		
		String options[];
		int messageNumber = list.database.getMessageRowId(
				InboxList.currentFolderName, 
				list.currentAccount,
				item.getMessageId());
		
		
		if (item.getEncryptedFlag() == 0) {
			options = list.resources.getStringArray(R.array.options_array_encrypted);
		}
		else {
			options = list.resources.getStringArray(R.array.options_array_normal);
		}
			
		AlertDialog.Builder builder = new AlertDialog.Builder(list);
		builder.setTitle(R.string.message_options);

		builder.setItems(options, new MessageOptionsClickListener(this, messageNumber, item));
		
		builder.show();
		
		return true;
	}
	
	/**
	 * The byte argument is not read; this constructor only forwards to the private one.
	 */
	MessageLongClickListener(InboxList list, byte unused) {
		this(list);	
	}

	
}
