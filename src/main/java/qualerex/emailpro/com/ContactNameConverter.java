/*
 * Supplies the text an autocomplete adapter inserts for a picked contact row: the row's email
 * address from the Email.DATA column, not a name.
 */
package qualerex.emailpro.com;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.widget.SimpleCursorAdapter;

final class ContactNameConverter implements SimpleCursorAdapter.CursorToStringConverter 
{
	@Override
	public final CharSequence convertToString(Cursor cursor) 
	{
		return cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
	}
}
