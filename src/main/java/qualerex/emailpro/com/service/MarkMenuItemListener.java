/*
 * Popup menu handler for the mark options. It gives the callback a new MailAction, maps read,
 * unread, important and unimportant to codes 5 to 8, and runs it on the current selection. Every
 * click, even on an unknown item, sets InboxList.keepScrollPosition and is reported as handled.
 */
package qualerex.emailpro.com.service;

import qualerex.emailpro.com.InboxList;
import qualerex.emailpro.com.R;

import android.view.MenuItem;
import android.widget.PopupMenu;

public final class MarkMenuItemListener implements PopupMenu.OnMenuItemClickListener {

	private MyCallback callback;

	public MarkMenuItemListener(MyCallback callback) {
		this.callback = callback;
	}

	@Override
	public final boolean onMenuItemClick(MenuItem item) {
		// A new helper on each click, so an action or folder name left by an earlier pick is not
		// reused.
		callback.selectionHelper = new MailAction(callback);
		int itemId = item.getItemId();
		switch (itemId) {
		default:
			break;

		case R.string.mark_read:
			callback.selectionHelper.action = 5;
			MailAction.perform(callback.selectionHelper);
			break;

		case R.string.mark_unread:
			callback.selectionHelper.action = 6;
			MailAction.perform(callback.selectionHelper);
			break;

		case R.string.mark_important:
			callback.selectionHelper.action = 7;
			MailAction.perform(callback.selectionHelper);
			break;

		case R.string.mark_unimportant:
			callback.selectionHelper.action = 8;
			MailAction.perform(callback.selectionHelper);
			break;
		}

		// Set after the action so the list keeps its scroll position when it is next refreshed.
		InboxList.keepScrollPosition = true;
		return true;
	}
}
