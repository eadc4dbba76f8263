/*
 * Background task that passes one MailMessage to the owner's source.deleteInboxMessage; unlike the
 * other tasks here it takes no action mode.
 */
package qualerex.emailpro.com.loaders;

import qualerex.emailpro.com.interfaces.MailMessage;

final class TrashMessageTask extends DialogTask {
	private MessageListLoader owner;

	TrashMessageTask(MessageListLoader owner, @SuppressWarnings("rawtypes") MessageListLoader messageListLoader) {
		super(messageListLoader, owner.context);
		this.owner = owner;
	}

	@Override
	protected final Object doInBackground(Object... params) {
		// execute must receive a MailMessage array with at least one element, or the cast or the
		// [0] read throws.
		MailMessage[] messages = (MailMessage[]) params;
		// Only the first message passed to execute is used; the rest are ignored.
		owner.source.deleteInboxMessage(messages[0]);
		return null;
	}
}
