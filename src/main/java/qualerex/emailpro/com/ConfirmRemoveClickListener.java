/*
 * Removes one account once the user confirms it. The account's key is dropped from the shared list
 * of account names, the account's own preferences file is wiped and deleted, and the remaining
 * account entries go to a RemoveAccountTask. The instance is built by RemoveAccountClickListener,
 * whose menuListener supplies the editor, the activity and the context.
 */
package qualerex.emailpro.com;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;

final class ConfirmRemoveClickListener implements DialogInterface.OnClickListener {

	private RemoveAccountClickListener removeListener;
	private final String[] accountNames;
	/**
	 * Position in accountNames of the account tapped in the previous dialog; it must be in range
	 * or the lookup throws.
	 */
	private final int index;
	
	ConfirmRemoveClickListener(RemoveAccountClickListener removeListener,
			String[] accountNames,
			int index) {
		this.removeListener = removeListener;
		this.accountNames = accountNames;
		this.index = index;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
	    SharedPreferences usernamePrefs;
    	String key = accountNames[index];
		// The account name is also the name of that account's own preferences file, so the same
		// key is used for the list entry here and for the file below.
		removeListener.menuListener.editor.remove(key).commit();
		
		Log.i("InboxList", "Removing.." + key);
		removeListener.menuListener.inboxList
				.getSharedPreferences(key, Context.MODE_PRIVATE)
				.edit().clear().commit();
		
		// Delete the entry file
		File file = new File(removeListener.menuListener.inboxList.getFilesDir()
				.getParent() + "/shared_prefs/", key + ".xml");
		file.delete();
		
		usernamePrefs = removeListener.menuListener.inboxList.context
				.getSharedPreferences(removeListener.menuListener.inboxList
						.getString(R.string.username_file_key), Context.MODE_PRIVATE);
	    	
		// Remove the entry from the main preference file
		usernamePrefs.edit().remove(key).commit();
		
		RemoveAccountTask remAccTask = new RemoveAccountTask(removeListener.menuListener.inboxList);
		remAccTask.context = removeListener.menuListener.inboxList.context;
		// The entries are read after the removal above, so the task receives only the accounts
		// that remain.
		remAccTask.setEntries(usernamePrefs.getAll());
		remAccTask.accountName = key;
		remAccTask.execute();
	}
}
