package qualerex.emailpro.com.loaders;

import android.content.Loader;
import android.view.ActionMode;

import java.util.ArrayList;

final class FlagUpdateTask extends DialogTask {
	private int accountNumber;
	private ArrayList messages;
	private MessageListLoader owner;


	/**
	 * accountNumber stays 0 unless setAccountNumber is called before execute.
	 */
	FlagUpdateTask(MessageListLoader owner, Loader messageListLoader,
			ActionMode mode) {
		super(messageListLoader, owner.context, mode);
		this.owner = owner;
	}

	public void setMessages(ArrayList messages) {
		this.messages = messages;
	}

	public void setAccountNumber(int accountNumber) {
		this.accountNumber = accountNumber;
	}

	@Override
	protected final Object doInBackground(Object... params) {
		String[] args = (String[]) params;
		// Any other argument changes nothing, but onPostExecute still makes the loader reload.
		switch (args[0]) {
		case "isRead":
			owner.source.setMessagesRead(accountNumber, messages);
			break;
		case "isFlagged":
			owner.source.setMessagesFlagged(accountNumber, messages);
			break;
		}

		return null;
	}
}
