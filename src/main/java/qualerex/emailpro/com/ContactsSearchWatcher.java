/*
 * Filters the contacts list as the user types. After each edit, the whole text of the field goes
 * to the filter of contactsAdapter, and Android's Filter runs the filtering on a worker thread.
 * The other two callbacks do nothing.
 */
package qualerex.emailpro.com;

import android.text.Editable;
import android.text.TextWatcher;

final class ContactsSearchWatcher implements TextWatcher 
{
	private ContactsList contactsList;
	
	ContactsSearchWatcher(ContactsList activity)
	{
		contactsList = activity;
	}
	
	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) 
	{}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int before,int count) 
	{}

	@Override
	public final void afterTextChanged(Editable s) 
	{
		String filterText = s.toString();
		contactsList.contactsAdapter.getFilter().filter(filterText);
	}
}
