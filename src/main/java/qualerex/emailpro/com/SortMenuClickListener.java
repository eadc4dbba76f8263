/*
 * Saves the sort order picked in the sort popup, both under "sortBy" in the default preferences
 * and in InboxList.sortBy. It then resets the view to the Inbox folder and restarts list loading.
 */
package qualerex.emailpro.com;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.PopupMenu;

public final class SortMenuClickListener implements PopupMenu.OnMenuItemClickListener {

	private InboxList inboxList;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	
	public SortMenuClickListener(InboxList inboxList) {
		this.inboxList = inboxList;
		
		prefs = PreferenceManager.getDefaultSharedPreferences(inboxList.context);
        prefs.getAll();
    	editor = prefs.edit();
	}
	
	@Override
	public final boolean onMenuItemClick(MenuItem item) {
		// Sort codes follow the order of the sort menu items
		switch (item.getItemId()) {
		case R.id.action_sort_ascending:
			editor.putInt("sortBy", 0);
			InboxList.sortBy = 0;
			break;
		case R.id.action_sort_descending:
			editor.putInt("sortBy", 1);
			InboxList.sortBy = 1;
			break;
		case R.id.action_sort_sender:
			editor.putInt("sortBy", 2);
			InboxList.sortBy = 2;
			break;
		case R.id.action_sort_subject:
			editor.putInt("sortBy", 3);
			InboxList.sortBy = 3;
			break;
		case R.id.action_sort_unread:
			editor.putInt("sortBy", 4);
			InboxList.sortBy = 4;
			break;
		case R.id.action_sort_importance:
			editor.putInt("sortBy", 5);
			InboxList.sortBy = 5;
			break;
		default:
	    	break;
		}
		
		// The commit also runs for an unknown id, in which case nothing was put and the stored
		// value stays as it was.
		editor.commit();
		
				// Every choice switches back to Inbox. Loaders 1, 2 and 3 are destroyed and only
				// loader 1 is started again, with the activity as callbacks, so it runs from
				// scratch with the new order instead of returning an earlier result.
				InboxList.currentFolderName = "Inbox";
		    	inboxList.getLoaderManager().destroyLoader(1);
		    	inboxList.getLoaderManager().destroyLoader(3);
		    	inboxList.getLoaderManager().destroyLoader(2);
		    	
		    	inboxList.getLoaderManager().initLoader(1, null, inboxList);
		
    	return true;
  	}
}
