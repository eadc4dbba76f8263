/*
 * Handles a tap on a row's selection checkbox in the main message list. While the inbox is still
 * fetching, it shows a toast and unchecks the box. Otherwise a collapsed group with children
 * passes every child to onCheckBoxClicked. Any other case passes one message: the group's own
 * message when collapsed, or the message given at construction when expanded.
 */
package qualerex.emailpro.com.adapters;

import qualerex.emailpro.com.InboxList;
import qualerex.emailpro.com.R;
import qualerex.emailpro.com.interfaces.MailMessage;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Checkable;
import android.widget.Toast;

public final class GroupCheckClickListener implements OnClickListener {
	private boolean expanded;
	private MyMainExpandableAdapter adapter;
	private MailMessage child;
	private int position;

	public GroupCheckClickListener(MyMainExpandableAdapter adapter, int position,
			boolean expanded, MailMessage child) {
		this.adapter = adapter;
		this.position = position;
		this.expanded = expanded;
		this.child = child;
	}

	@Override
	public final void onClick(View view) {
		if (InboxList.isFetching()) {
			Toast.makeText(adapter.context,
					R.string.still_loading, Toast.LENGTH_SHORT)
					.show();
			((Checkable) view).setChecked(false);
		} else {
			if (!expanded && adapter.getChildrenCount(position) > 0) {
				// The child count is read again on each pass, and the list is redrawn after every
				// child rather than once at the end.
				for (int i = 0; i < adapter.getChildrenCount(position); i++) {
					MailMessage singleChild = (MailMessage) adapter.getChild(position, i);
					adapter.onCheckBoxClicked(view, singleChild);
					adapter.notifyDataSetChanged();
				}
			} else {
				MailMessage thisChild = child;
				if (!expanded)
					thisChild = (MailMessage) adapter.groups
							.get(position);
				adapter.onCheckBoxClicked(view, thisChild);
			}
		}
	}
}
