/*
 * Keeps the contacts adapter's selectedEmails list in step with each row's checkbox. The address
 * is read from the contact_email_address text view that shares the checkbox's parent. It is added
 * once when checked and removed when unchecked.
 */
package qualerex.emailpro.com.adapters;

import qualerex.emailpro.com.R;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

final class ContactCheckListener implements OnCheckedChangeListener {
	private MyContactsCursorAdapter adapter;

	ContactCheckListener(MyContactsCursorAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public final void onCheckedChanged(CompoundButton view, boolean selected) {
		String email = ((TextView) ((View) view.getParent())
				.findViewById(R.id.contact_email_address)).getText().toString();
		if (selected) {
			if (!adapter.selectedEmails.contains(email))
				adapter.selectedEmails.add(email);
		} else {
			adapter.selectedEmails.remove(email);
		}
	}

}
