package qualerex.emailpro.com.loaders;

import qualerex.emailpro.com.database.EmailDatabase;
import qualerex.emailpro.com.interfaces.MailMessage;

import android.content.Context;
import android.view.ActionMode;

import java.util.ArrayList;

/**
 * Loads one folder's messages. Each action method runs a DialogTask that changes the database and
 * then makes this loader reload.
 */
public final class MessageListLoader extends CachedListLoader {

	private String[] fields;
	private String folder;
	private String sortOrder;
	private int limit;
	Context context;
	EmailDatabase source;

	public MessageListLoader(Context context, EmailDatabase source,
			String folder, String[] fields, int limit, String sortOrder) {
		super(context);
		this.context = context;
		this.source = source;
		this.folder = folder;
		this.fields = fields;
		this.limit = limit;
		this.sortOrder = sortOrder;
	}

	@Override
	protected final ArrayList loadList() {
		return source.getMessages(folder, fields, limit, sortOrder);
	}

	public final void syncAccount(MailMessage account) {
		// The loader is passed twice: as owner, for its context and database, and as the Loader to
		// refresh afterwards.
		RefreshTask refreshTask = new RefreshTask(this, this);
		refreshTask.execute(new MailMessage[]{account});
	}

	public final void moveMessages(ArrayList messages, String folder,
			String to, ActionMode mode) {
		MoveMessagesTask moveTask = new MoveMessagesTask(MessageListLoader.this,
				MessageListLoader.this, mode);
		moveTask.setMoveParams(messages, folder, to);
		// A fresh task is built on every call because an AsyncTask can be executed only once.
		moveTask.execute(new Void[0]);
	}

	public final void markMessages(String folder, ArrayList keep,
			ArrayList move, ActionMode mode) {
		MarkMessagesTask markTask = new MarkMessagesTask(
				MessageListLoader.this, MessageListLoader.this, mode);
		markTask.setFolder(folder);
		markTask.setLists(keep, move);
		markTask.execute(new Void[0]);
	}

	public final void applyLabel(String label, ArrayList messages,
			ActionMode mode) {
		LabelTask labelTask = new LabelTask(MessageListLoader.this,
				MessageListLoader.this, mode);
		labelTask.setFolder(label);
		labelTask.setMessages(messages);
		labelTask.execute(new Void[0]);
	}

	public final void moveToFolder(String accName, String folder,
			ArrayList messages, ActionMode mode) {
		MoveToFolderTask moveFolders = new MoveToFolderTask(
				MessageListLoader.this, MessageListLoader.this, mode);
		moveFolders.setFolders(accName, folder);
		moveFolders.setMessages(messages);
		moveFolders.execute(new Void[0]);
	}

	public final void setRead(int accNo, ArrayList messages, ActionMode mode) {
		FlagUpdateTask updateTask = new FlagUpdateTask(MessageListLoader.this,
				MessageListLoader.this, mode);
		updateTask.setMessages(messages);
		updateTask.setAccountNumber(accNo);
		// The string picks which flag FlagUpdateTask sets and must match one of its cases exactly.
		updateTask.execute(new String[]{"isRead"});
	}

	public final void setFlagged(int accNo, ArrayList messages, ActionMode mode) {
		FlagUpdateTask updateTask = new FlagUpdateTask(MessageListLoader.this,
				MessageListLoader.this, mode);
		updateTask.setMessages(messages);
		updateTask.setAccountNumber(accNo);
		updateTask.execute(new String[]{"isFlagged"});
	}

}
