/*
 * Clicking the view switches the inbox's expandable list adapter into selection mode.
 */
package qualerex.emailpro.com;

import android.view.View;

public final class InboxClickListener implements View.OnClickListener {

	private InboxList list;
	
	public InboxClickListener(InboxList list) {
		this.list = list;
	}
	
	@Override
	public final void onClick(View v) {
		list.expandableAdapter.startSelectionMode();
	}

}
