package qualerex.emailpro.com.adapters;

import qualerex.emailpro.com.R;
import qualerex.emailpro.com.service.ContactEmailTask;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Suggests contact email addresses for a text field and handles taps on the dropdown.
 */
public class MyEmailAutoCompleteAdapter extends CursorAdapter implements AdapterView.OnItemClickListener {

    @Override
    public CharSequence convertToString(Cursor cursor)
    {
        return getEmail( cursor );
    }

    private static String getEmail(Cursor cursor)
    {
        // An empty cursor yields "" instead of reading a column from a row that does not exist.
        return cursor.getCount() > 0 ? cursor.getString(cursor.getColumnIndex(ContactEmailTask.emailColumn)) : "";
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint)
    {
        Cursor cursor = null;

        Log.v("MyEmail", "Running query for " + constraint);

        // A FilterQueryProvider, when set, replaces the built-in contact query entirely.
        if ( getFilterQueryProvider() != null ) {
            Log.v("MyEmail", "Filtering..");
            cursor = getFilterQueryProvider().runQuery( constraint );
        } else {
            Context context = null;
            String lastSegment = constraint != null ? constraint.toString() : null;

            ContentResolver result = context.getContentResolver();

            // The trailing % makes LIKE a prefix match: " ann " becomes "ann%", which matches any
            // address starting with "ann". A null constraint passes null arguments.
            if (lastSegment != null) {
                lastSegment = lastSegment.trim();
                lastSegment += "%";
            }

            String[] args = { lastSegment };
            args = (lastSegment == null) ? null : args;

            String[] column = { ContactsContract.CommonDataKinds.Email._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA1};
            cursor = result.query(ContactEmailTask.emailUri, column,  ContactsContract.CommonDataKinds.Email.DATA1 + " LIKE ?", args, null);

            // No match returns null rather than an empty cursor.
            if ( cursor.moveToFirst() ) {
                Log.v("MyContacts", "Moved to first");
            } else {
                cursor = null;
            }
        }

        return cursor;
    }

    private ArrayList enteredEmails;

    @Override
    public void onItemClick(AdapterView list, View view, int position, long id) {
        Cursor c = (Cursor) list.getItemAtPosition(position);

        String emailResult = c.getString(c.getColumnIndex(ContactEmailTask.emailColumn));

        Log.v("MyEmail", "Item click: " + emailResult);

        EditText edittext = null;

        if (!enteredEmails.contains(emailResult)) {
            createChips();
        } else {
            String str = edittext.getText().toString();
            // remove last email
            edittext.setText(str.substring(0, str.length() - emailResult.length() - 2));
            createChips();
            Toast.makeText(null, R.string.email_exists, Toast.LENGTH_SHORT).show();
        }

        // clean up cursor
        c.close();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The cursor is never moved, so each pass writes the value of the current row.
        for(int i = 0; i < cursor.getCount(); i++){
            String emailResult = getEmail(cursor);
            TextView email = (TextView) view.findViewById( R.id.dropdown_email );
            email.setText( emailResult );
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        EditText edittext = null;

        Log.v("MyEmail", "Edittext: " + edittext.getText().toString());
        enteredEmails = new ArrayList();

        // Splits on commas and spaces. Blank and repeated tokens are dropped, so each address
        // appears once, and the list is rebuilt on every call.
        StringTokenizer st = new StringTokenizer(edittext.getText().toString(), ", ", false);

        while (st.hasMoreTokens()) {
            String value = st.nextToken();

            if (!value.replaceAll("\\s+", "").isEmpty() && !enteredEmails.contains(value)) {
                enteredEmails.add(value);
            }
        }

        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.dropdown_auto_complete, parent, false);
        return view;
    }

    private static void createChips(){
        EditText edittext = null;

        // Chips are built only after at least one comma has been typed.
        if (!edittext.getText().toString().isEmpty() && edittext.getText().toString().trim().contains(",")) {
            Log.v("MyEmail", "Setting chips " + edittext.getText().toString());
            String value = edittext.getText().toString();
            SpannableStringBuilder ssb = new SpannableStringBuilder(value);
            String[] splitted = edittext.getText().toString().trim().split(",");
            int prevPos = 0;
            // Initialize a new TextView to put in this row
            for (String s : splitted) {
                if (s.startsWith(" ")) {
                    s.substring(1, s.length());
                }
                LayoutInflater inflater = (LayoutInflater) ((Context) null).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                TextView myTV = (TextView) inflater.inflate(R.layout.chips_edittext, null);
                myTV.setText(s);
                // An UNSPECIFIED spec lets the view size itself to its text. The layout call then
                // gives it that size, so the bitmap below has non-zero dimensions.
                int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                myTV.measure(spec, spec);
                myTV.layout(0, 0, myTV.getMeasuredWidth(), myTV.getMeasuredHeight());
                Bitmap b = Bitmap.createBitmap(myTV.getWidth(), myTV.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(b);
                c.translate(-myTV.getScrollX(), -myTV.getScrollY());
                myTV.draw(c);
                myTV.setDrawingCacheEnabled(true);
                Bitmap cacheBmp = myTV.getDrawingCache();
                // The mutable copy is taken before destroyDrawingCache releases the cached bitmap.
                Bitmap viewBmp = cacheBmp.copy(Bitmap.Config.ARGB_8888, true);
                myTV.destroyDrawingCache();  // clear drawing cache
                BitmapDrawable bmpDrawable = new BitmapDrawable(((Context) null).getResources(), viewBmp);
                bmpDrawable.setBounds(0, 0, bmpDrawable.getIntrinsicWidth(), bmpDrawable.getIntrinsicHeight());
                ssb.setSpan(new ImageSpan(bmpDrawable), prevPos, prevPos + s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Skips the comma after each piece. For "a,bc" the spans cover [0,1) and [2,4).
                prevPos = prevPos + s.length() + 1;
            }
            edittext.setText(ssb);
            // Replacing the text resets the cursor, so it is moved back to the end.
            edittext.setSelection(edittext.length());
        }
    }

    public void onChipsClick(View view) {
        Log.v("MyEmail", "clicked");
    }

    protected MyEmailAutoCompleteAdapter() {
        super(null, null);
    }
}
