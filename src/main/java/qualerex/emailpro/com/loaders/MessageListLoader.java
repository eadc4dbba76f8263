/*
 * Loads a message list from EmailDatabase using a selection, its arguments, a sort method and a
 * folder. The move, folder, sent, restore and flag methods each build a one-shot task with this
 * loader as both owner and reloaded loader, set its inputs, then execute it. For the shown
 * DialogTask subclasses, completion marks the content changed so the list reloads.
 */
package qualerex.emailpro.com.loaders;

import qualerex.emailpro.com.database.EmailDatabase;
import qualerex.emailpro.com.interfaces.MailMessage;

import android.content.Context;
import android.view.ActionMode;

import java.util.ArrayList;

public final class MessageListLoader extends CachedListLoader {

	private String[] selectionArgs;
	private String selection;
	private String folder;
	private int sortMethod;
	/**
	 * Package-visible so tasks can reach the context for their dialog and the database for their
	 * updates.
	 */
	Context context;
	EmailDatabase source;

	public MessageListLoader(Context context, EmailDatabase source,
			String selection, String[] selectionArgs, int sortMethod, String folder) {
		super(context);
		this.context = context;
		this.source = source;
		this.selection = selection;
		this.selectionArgs = selectionArgs;
		this.sortMethod = sortMethod;
		this.folder = folder;
	}

	@Override
	protected final ArrayList loadList() {
		// Runs off the UI thread through CachedListLoader.loadInBackground.
		return source.getMessages(selection, selectionArgs, sortMethod, folder);
	}

	public final void trashInboxMessage(MailMessage message) {
		TrashMessageTask trashTask = new TrashMessageTask(this, this);
		trashTask.execute(new MailMessage[]{message});
	}

	public final void moveMessages(ArrayList messages, String folder,
			String to, ActionMode mode) {
		MoveMessagesTask moveTask = new MoveMessagesTask(MessageListLoader.this,
				MessageListLoader.this, mode);
		moveTask.setMoveParams(messages, folder, to);
		// Inputs travel through setMoveParams, so the execute parameters are an empty array.
		moveTask.execute(new Void[0]);
	}

	public final void restoreMessages(String folder, ArrayList toInbox,
			ArrayList toSent, ActionMode mode) {
		RestoreMessagesTask restoreTask = new RestoreMessagesTask(
				MessageListLoader.this, MessageListLoader.this, mode);
		restoreTask.setFolder(folder);
		restoreTask.setLists(toInbox, toSent);
		restoreTask.execute(new Void[0]);
	}

	public final void moveToSent(String folder, ArrayList messages,
			ActionMode mode) {
		MoveToSentTask moveTask = new MoveToSentTask(MessageListLoader.this,
				MessageListLoader.this, mode);
		moveTask.setFolder(folder);
		moveTask.setMessages(messages);
		moveTask.execute(new Void[0]);
	}

	public final void moveToFolder(String fromFolder, String folder,
			ArrayList messages, ActionMode mode) {
		MoveToFolderTask moveFolders = new MoveToFolderTask(
				MessageListLoader.this, MessageListLoader.this, mode);
		moveFolders.setFolders(fromFolder, folder);
		moveFolders.setMessages(messages);
		moveFolders.execute(new Void[0]);
	}

	public final void setRead(int flag, ArrayList messages, ActionMode mode) {
		FlagUpdateTask updateTask = new FlagUpdateTask(MessageListLoader.this,
				MessageListLoader.this, mode);
		updateTask.setMessages(messages);
		updateTask.setFlag(flag);
		// The "isRead" key makes FlagUpdateTask call setMessagesRead; setFlagged differs only in
		// its key.
		updateTask.execute(new String[]{"isRead"});
	}

	public final void setFlagged(int flag, ArrayList messages, ActionMode mode) {
		FlagUpdateTask updateTask = new FlagUpdateTask(MessageListLoader.this,
				MessageListLoader.this, mode);
		updateTask.setMessages(messages);
		updateTask.setFlag(flag);
		updateTask.execute(new String[]{"isFlagged"});
	}

}
