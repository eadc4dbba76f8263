/*
 * Shows the sort popup menu anchored to the clicked view, with the current sort order checked, and
 * hands menu clicks to SortMenuClickListener.
 */
package qualerex.emailpro.com;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

public final class SortButtonClickListener implements View.OnClickListener {
	
	private InboxList inboxList;
	
	public SortButtonClickListener(InboxList inboxList) {
		this.inboxList = inboxList;
	}
	
	@Override
	public final void onClick(View v) {
		PopupMenu popup = new PopupMenu(inboxList.context, v);
		MenuInflater inflater = popup.getMenuInflater();
	    inflater.inflate(R.menu.view_sort_action_bar, popup.getMenu());

	    Menu menu = popup.getMenu();
	    
	    int index = InboxList.sortBy;
	    // This order must match the sort codes 0 to 5 set in SortMenuClickListener, because sortBy
	    // indexes the array; sortBy 2 checks the sender item, and a value outside 0 to 5 throws
	    // ArrayIndexOutOfBoundsException.
	    int[] ids = {
	    		R.id.action_sort_ascending,
	    		R.id.action_sort_descending,
	    		R.id.action_sort_sender,
	    		R.id.action_sort_subject,
	    		R.id.action_sort_unread,
	    		R.id.action_sort_importance
	    };
	    
	    // findItem returns null if the inflated menu lacks the id, so the menu resource must
	    // contain all six.
	    MenuItem menuItem = menu.findItem(ids[index]);
	    menuItem.setChecked(true);
	    
	    popup.setOnMenuItemClickListener(new SortMenuClickListener(inboxList));
	
	    popup.show();

	}

}
