/*
 * Background task that applies one read or flagged value to a list of messages through the owner's
 * database. The first string parameter picks which column is set.
 */
package qualerex.emailpro.com.loaders;

import android.content.Loader;
import android.view.ActionMode;

import java.util.ArrayList;

final class FlagUpdateTask extends DialogTask {
	private int flag;
	private ArrayList messages;
	private MessageListLoader owner;


	/**
	 * flag stays 0 unless setFlag is called before execute.
	 */
	FlagUpdateTask(MessageListLoader owner, Loader messageListLoader,
			ActionMode mode) {
		super(messageListLoader, owner.context, mode);
		this.owner = owner;
	}

	public void setMessages(ArrayList messages) {
		this.messages = messages;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	@Override
	protected final Object doInBackground(Object... params) {
		// MessageListLoader passes a String[], which arrives here as the varargs array itself, so
		// the cast holds; any other key writes nothing.
		String[] args = (String[]) params;
		switch (args[0]) {
		case "isRead":
			owner.source.setMessagesRead(flag, messages);
			break;
		case "isFlagged":
			owner.source.setMessagesFlagged(flag, messages);
			break;
		}

		return null;
	}
}
