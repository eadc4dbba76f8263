/*
 * Opens the system insert screen for a new contact when the add button of ContactsList is pressed.
 * Nothing waits for a result, since startActivity is used.
 */
package qualerex.emailpro.com;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;

/**
 * Add new button of the contacts list: opens the system screen for a new contact.
 */
final class AddNewClickListener implements View.OnClickListener
{
	private ContactsList contactsList;

	AddNewClickListener(ContactsList activity)
	{
		contactsList = activity;
	}

	@Override
	public final void onClick(View v)
	{
		contactsList.startActivity(new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI));
	}
}
