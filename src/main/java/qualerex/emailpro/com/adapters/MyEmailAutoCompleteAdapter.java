/*
 * Supplies recipient suggestions by querying contact email rows whose address begins with the
 * typed text. A query provider set on the adapter takes over from the built-in query. The chosen
 * row is converted to its email column, so the field receives a plain address. Rows are inflated
 * from a dropdown layout holding one email text view.
 */
package qualerex.emailpro.com.adapters;

import qualerex.emailpro.com.R;
import qualerex.emailpro.com.service.ContactEmailTask;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

/**
 * Suggests contact email addresses for a recipient field; a picked suggestion is completed as its
 * address text, which the field then shows as a chip.
 */
public class MyEmailAutoCompleteAdapter extends CursorAdapter {

    @Override
    public CharSequence convertToString(Cursor cursor)
    {
        return getEmail( cursor );
    }

    private static String getEmail(Cursor cursor)
    {
        // An empty cursor yields "" instead of reading a column; otherwise the current row's
        // address is returned.
        return cursor.getCount() > 0 ? cursor.getString(cursor.getColumnIndex(ContactEmailTask.emailColumn)) : "";
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint)
    {
        Cursor cursor = null;

        Log.v("MyEmail", "Running query for " + constraint);

        // A provider installed with setFilterQueryProvider is used instead of the query below.
        if ( getFilterQueryProvider() != null ) {
            Log.v("MyEmail", "Filtering..");
            cursor = getFilterQueryProvider().runQuery( constraint );
        } else {
            Context context = mContext;
            String lastSegment = constraint != null ? constraint.toString() : null;

            ContentResolver resolver = context.getContentResolver();

            if (lastSegment != null) {
                lastSegment = lastSegment.trim();
                lastSegment += "%";
            }

            String[] args = { lastSegment };
            // With no typed text the selection arguments are null.
            args = (lastSegment == null) ? null : args;

            String[] column = { ContactsContract.CommonDataKinds.Email._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA1};
            cursor = resolver.query(ContactEmailTask.emailUri, column,  ContactsContract.CommonDataKinds.Email.DATA1 + " LIKE ?", args, null);

            // Positions the cursor on its first row; a query with no matches returns null instead
            // of an empty cursor.
            if ( cursor.moveToFirst() ) {
                Log.v("MyContacts", "Moved to first");
            } else {
                cursor = null;
            }
        }

        return cursor;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        for(int i = 0; i < cursor.getCount(); i++){
            String emailResult = getEmail(cursor);
            TextView email = (TextView) view.findViewById( R.id.dropdown_email );
            email.setText( emailResult );
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        // The parent is passed only for layout params; attachToRoot is false because the list adds
        // the row itself.
        final View view = inflater.inflate(R.layout.dropdown_auto_complete, parent, false);
        return view;
    }

    public MyEmailAutoCompleteAdapter(Context context) {
        // Starts without a cursor; rows appear once a filter query returns one.
        super(context, null, 0);
    }
}
