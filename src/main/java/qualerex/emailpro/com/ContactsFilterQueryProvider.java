/*
 * Answers adapter filtering by passing the typed constraint to ContactsList.queryContactsByName
 * and returning that cursor as the filtered result.
 */
package qualerex.emailpro.com;

import android.database.Cursor;
import android.widget.FilterQueryProvider;

final class ContactsFilterQueryProvider implements FilterQueryProvider 
{
	private ContactsList contacts;
	
	ContactsFilterQueryProvider(ContactsList activity) 
	{
		contacts = activity;
	}
	
	@Override
	public final Cursor runQuery(CharSequence constraint) 
	{
		return contacts.queryContactsByName(constraint);
	}
}
