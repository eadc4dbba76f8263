package qualerex.emailpro.com.loaders;

import qualerex.emailpro.com.interfaces.MailMessage;

final class RefreshTask extends DialogTask {
	private MessageListLoader owner;

	RefreshTask(MessageListLoader owner, @SuppressWarnings("rawtypes") MessageListLoader messageListLoader) {
		super(messageListLoader, owner.context);
		this.owner = owner;
	}

	@Override
	protected final Object doInBackground(Object... params) {
		MailMessage[] accounts = (MailMessage[]) params;
		// Only the first account passed to execute is used; the rest are ignored.
		owner.source.deleteInboxMessage(accounts[0]);
		return null;
	}
}
