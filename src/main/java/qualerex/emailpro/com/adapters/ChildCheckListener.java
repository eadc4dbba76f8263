/*
 * Handles a tap on a message row's star toggle in the main expandable list. While the adapter's
 * static action mode is set, the tap only redraws the list. Otherwise it flips the message's star
 * flag in the mail store and on the object. It then writes the object back into the group list or
 * into the child list stored under its key, and redraws.
 */
package qualerex.emailpro.com.adapters;

import qualerex.emailpro.com.interfaces.MailMessage;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;

import java.util.ArrayList;

public final class ChildCheckListener implements OnClickListener {
	private MyMainExpandableAdapter adapter;
	private MailMessage child;
	private boolean isGroup = false;
	private int groupPosition = -1;
	private int childPosition = -1;

	public ChildCheckListener(MyMainExpandableAdapter adapter,
			MailMessage child, boolean group, int groupPosition,
			int childPosition) {
		this.adapter = adapter;
		this.child = child;
		this.isGroup = group;
		this.groupPosition = groupPosition;
		this.childPosition = childPosition;
	}

	@Override
	public final void onClick(View view) {
		// In selection mode the flag is left as it is.
		if (MyMainExpandableAdapter.actionMode != null) {
			adapter.notifyDataSetChanged();
		} else {
			// starFlag holds the state. A value of 0 becomes 4 and unchecks the view, and any
			// other value becomes 0 and checks it. The store is updated before the object.
			if (child.getStarFlag() == 0) {
				adapter.mailStore.setMessageFlagged(4, child);
				child.setStarFlag(4);
				((CompoundButton) view).setChecked(false);
			} else {
				adapter.mailStore.setMessageFlagged(0, child);
				child.setStarFlag(0);
				((CompoundButton) view).setChecked(true);
			}
			// Groups are indexed by groupPosition. Children are found in childrenByKey under the
			// account id joined with the subject, at childPosition.
			if (isGroup) {
				adapter.groups.set(groupPosition, child);
			} else {
				String fromAdd = child.getAccountId();
				String subject = child.getMessageSubject();
				// adapt to reply and forward messages
				if (subject.startsWith("Re: ") || subject.startsWith("RE: ")
						|| subject.startsWith("Fwd: ")
						|| subject.startsWith("FWD: ")) {
					// Drops everything up to and including the first ": ", so "Re: Lunch" becomes
					// "Lunch" and the key is built from the bare subject.
					subject = subject.substring(
							(subject.indexOf(": ") + 2), subject.length());
				}
				((ArrayList) adapter.childrenByKey.get(fromAdd
						+ subject)).set(childPosition, child);
			}
			adapter.notifyDataSetChanged();
		}
	}
}
