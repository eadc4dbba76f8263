/*
 * Handles multiple selection in the message list as an action-mode callback. onCreateActionMode
 * inflates the menu and, based on the adapter's folder, shows or hides the labels and move items.
 * setReadStatus and setImportantStatus decide which mark options the labels popup offers. Each
 * item click snapshots the adapter's selection into fields, then opens a confirm dialog, folder
 * picker or popup whose listener receives this object. The static helpers pass the chosen action
 * to InboxList.envelopeLoader or MailStorage, and onDestroyActionMode clears the selection.
 */
package qualerex.emailpro.com.service;

import qualerex.emailpro.com.InboxList;
import qualerex.emailpro.com.R;
import qualerex.emailpro.com.adapters.MyMainExpandableAdapter;
import qualerex.emailpro.com.cache.MailStorage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import java.util.ArrayList;

/**
 * manage multiple selections
 */
public class MyCallback extends InboxList implements ActionMode.Callback {
	private Activity activity;
	MyMainExpandableAdapter adapter;
	Context activityContext;

	/**
	 * These lists are refilled on every item click, so listeners built with this object see the
	 * selection as it was at click time.
	 */
	ArrayList selectedThreads;
	ArrayList selectedMessages;
	ArrayList plainRowIds;
	ArrayList encryptedRowIds;
	
	private MenuItem labelsItem;
	private MenuItem moveToItem;
	
	MailAction selectionHelper;
	
	private boolean isReadState = false;
	private boolean isImportantState = false;
	/**
	 * Set by onCreateActionMode. The mark flags below change only while it is true, so outside the
	 * inbox they keep their last values.
	 */
	private boolean isInboxFolder = true;

	private boolean markAsRead = true;
	private boolean markAsImportant = true;
	
	ArrayList selectedKeys = new ArrayList();
	ArrayList selectedMailKeys = new ArrayList();
	
	String shownFolder = "";
	
	public MyCallback(Activity activity, MyMainExpandableAdapter adapter) {
		this.activityContext = activity;
		this.activity = activity;
		this.adapter = adapter;
	}

	public final void setReadStatus(int status) {
		// Only status 4 counts as read. In the inbox, status 4 sets markAsRead false and the popup
		// offers mark unread. Any other status offers mark read.
		if (status == 4) {
			isReadState = true;
		} else {
			isReadState = false;
		}
		if (isInboxFolder) {
			if (isReadState) {
				Log.v("MyCallback", "isRead");
				markAsRead = false;
			} else {
				Log.v("MyCallback", "Not isRead");
				markAsRead = true;
			}
		}
	}
	
	/*
	 * The selection actions of MailAction run on the list's loader, in the folder shown; each
	 * task reloads the list and ends the action mode when done. Lists that are the adapter's own
	 * are copied, as the selection is cleared while the task runs.
	 */
	static void moveToInbox(ArrayList inboxMessages, ArrayList sentMessages) {
		InboxList.envelopeLoader.restoreMessages(InboxList.currentFolderName, inboxMessages,
				sentMessages, MyMainExpandableAdapter.actionMode);
	}

	static void moveToSent(ArrayList messages) {
		InboxList.envelopeLoader.moveToSent(InboxList.currentFolderName, messages,
				MyMainExpandableAdapter.actionMode);
	}

	static void moveToTrash(ArrayList rowIds, String folder) {
		InboxList.envelopeLoader.moveMessages(new ArrayList(rowIds), InboxList.currentFolderName,
				folder, MyMainExpandableAdapter.actionMode);
	}

	static void moveToFolder(String folder, ArrayList messages) {
		InboxList.envelopeLoader.moveToFolder(InboxList.currentFolderName, folder, messages,
				MyMainExpandableAdapter.actionMode);
	}

	static void setReadFlag(int flag, ArrayList messages) {
		InboxList.envelopeLoader.setRead(flag, messages, MyMainExpandableAdapter.actionMode);
	}

	static void setImportantFlag(int flag, ArrayList messages) {
		InboxList.envelopeLoader.setFlagged(flag, messages, MyMainExpandableAdapter.actionMode);
	}

	// Removes the stored files of the trashed messages.
	static void deleteDateFolders(Context context, ArrayList messageIds) {
		MailStorage.deleteDateFolders(context, new ArrayList(messageIds), InboxList.currentFolderName);
	}

	static void deleteUserFolders(Context context, ArrayList mailKeys) {
		MailStorage.deleteUserFolders(context, new ArrayList(mailKeys));
	}

	public final void setImportantStatus(int status) {
		// This is the reverse of setReadStatus. Status 4 sets markAsImportant true, so the popup
		// offers mark important. Any other status offers mark unimportant.
		if (status == 4) {
			isImportantState = true;
		} else {
			isImportantState = false;
		}
		if (isInboxFolder) {
			if (isImportantState) {
				Log.v("MyCallback", "is not Impt");
				markAsImportant = true;
			} else {
				Log.v("MyCallback", "is impt");
				markAsImportant = false;
			}
		}
	}

	@Override
	public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
		// The selection is snapshotted and a new MailAction is created before dispatch, even for
		// select all. The method always returns false.
		selectionHelper = new MailAction(this);
		selectedThreads = adapter.getSelectedEnvelopes();
		selectedMessages = adapter.getCheckedRowIds();
		plainRowIds = adapter.getAttachmentRowIds();
		encryptedRowIds = adapter.getEncryptedRowIds();
		selectedKeys = adapter.getSelectedKeys();
		selectedMailKeys = adapter.getSelectedMailKeys();
		shownFolder  = adapter.getFolder();

		ArrayList userFolders = adapter.getAccounts();
		switch (item.getItemId()) {
		default:
			break;
			
		case R.id.action_checked_select_all:
			adapter.toggleSelectAll();
			break;
		case R.id.action_checked_delete:
			// A confirmation appears only when at least one row id is checked. Yes runs
			// ShowRefreshListener, and no just closes the dialog.
			if (selectedMessages.size() > 0) {
				AlertDialog.Builder confirm = new AlertDialog.Builder(activityContext);
				confirm.setCancelable(false);
				confirm.setMessage(activityContext.getString(R.string.ask_delete_message));
				confirm.setPositiveButton(R.string.yes, new ShowRefreshListener(this));
				confirm.setNegativeButton(R.string.no, null);
				confirm.show();
			}
			break;
		case R.id.action_checked_move_to:
			if (selectedThreads.size() > 0) {
				AlertDialog.Builder alert = new AlertDialog.Builder(activityContext);
				alert.setTitle(R.string.move_to);
				
				// In Trash, move means restore. A yes/no dialog with ShowInboxListener replaces
				// the folder list, and the early return skips building it.
				if (adapter.getFolder().equalsIgnoreCase("Trash")) {
					alert.setMessage(R.string.move_to_original_folder_ask);
					alert.setPositiveButton(R.string.yes, new ShowInboxListener(this));
					alert.setNegativeButton(R.string.no, null);
					alert.show();
					return false;
				}
				
				// The choices are the fixed resource folders, then Inbox unless it is shown, then
				// user folders other than the shown one. For example, showing Work with user
				// folders Work and Home gives the fixed list, Inbox, Home.
				String[] foldersArrayString = activityContext.getResources().getStringArray(R.array.folders_array);
				ArrayList temp = new ArrayList();
				for (String s : foldersArrayString) {
					temp.add(s);
				}
				
				if (!shownFolder.equalsIgnoreCase("Inbox")) {
					temp.add(activityContext.getString(R.string.inbox));
				}	
				for (String s : (ArrayList<String>) userFolders) {
					if (!s.equals(shownFolder))
					temp.add(s);
				}
				
				final String[] foldersArray = (String[]) temp.toArray(new String[temp.size()]);				
				
				// FolderPickListener receives the same array, so the clicked index maps to a
				// folder name.
				alert.setItems(foldersArray, new FolderPickListener(this, foldersArray));				
				alert.show();
				
			}
			break;
		case R.id.action_checked_labels:
			if (selectedThreads.size() > 0) {
				View v = activity.findViewById(R.id.action_checked_labels);
				PopupMenu popup = new PopupMenu(activityContext, v);
					
				// The first popup item is a disabled header. One read option and one importance
				// option follow, chosen by the mark flags.
				popup.getMenu().add(0, R.string.mark_as, 0, R.string.mark_as).setEnabled(false);
				if (markAsRead)
					popup.getMenu().add(0, R.string.mark_read, 0, R.string.mark_read);
				else
					popup.getMenu().add(0, R.string.mark_unread, 0, R.string.mark_unread);
				if (markAsImportant)
					popup.getMenu().add(0, R.string.mark_important, 0, R.string.mark_important);
				else
					popup.getMenu().add(0, R.string.mark_unimportant, 0, R.string.mark_unimportant);

				popup.show();
				popup.setOnMenuItemClickListener(new MarkMenuItemListener(this));
			}
		}
		return false;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		Log.v("MyCallback", "Created");
		MenuInflater inflater = activity.getMenuInflater();
		inflater.inflate(R.menu.inbox_checked_action_bar, menu); 
		
		labelsItem = menu.findItem(R.id.action_checked_labels);
		// isInboxFolder is set here and gates the two status setters, so the labels item shows
		// only in the inbox.
		if (adapter.getFolder().equalsIgnoreCase("Inbox")) {
			isInboxFolder = true;
			labelsItem.setVisible(true);
		} else {
			isInboxFolder = false;
			labelsItem.setVisible(false);
		}
		// The move item is hidden, case-insensitively, in Sent, Outbox and Drafts.
		if (adapter.getFolder().equalsIgnoreCase("Sent") 
				|| adapter.getFolder().equalsIgnoreCase("Outbox") 
				|| adapter.getFolder().equalsIgnoreCase("Drafts")) {
			moveToItem = menu.findItem(R.id.action_checked_move_to);
			moveToItem.setVisible(false);
		}
		
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		Log.v("MyCallback", "Destroyed");
		// Ending the mode, however that happens, detaches the list click listener and clears the
		// adapter's selection.
		adapter.getListView().setOnItemClickListener(null);
		
		adapter.clearSelection();
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		Log.v("MyCallback", "Preparing");
		// Returning false tells the framework the menu was not changed.
		return false;
	}
	
	
}
