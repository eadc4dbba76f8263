/*
 * Reads the current addresses of the To or Cc box, chosen by the clicked view's id, and starts
 * ContactsList for a result with them. Rowid carries that view id back with the result.
 */
package qualerex.emailpro.com;

import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * To and Cc contact buttons: opens ContactsList (request 888) with the box's recipients ticked;
 * Rowid tells onActivityResult which box to fill.
 */
final class ContactsPickerClickListener implements View.OnClickListener
{
	private ComposeMail mail;

	ContactsPickerClickListener(ComposeMail mail)
	{
		this.mail = mail;
	}

	@Override
	public final void onClick(View v)
	{
		ArrayList<String> recipients = new ArrayList<String>();
		StringTokenizer st = new StringTokenizer(ComposeMail.getRecipients(
				v.getId() == R.id.cc_image_button ? mail.ccBox : mail.toBox), ", ");
		while (st.hasMoreTokens())
		{
			recipients.add(st.nextToken());
		}

		Intent intent = new Intent(mail, ContactsList.class);
		intent.putStringArrayListExtra("AddRecipients", recipients);
		// A separate copy goes under OrigRecipients, so the two extras are distinct lists.
		intent.putStringArrayListExtra("OrigRecipients", new ArrayList<String>(recipients));
		intent.putExtra("Rowid", v.getId());
		mail.startActivityForResult(intent, 888);
	}
}
