/*
 * Binds rows of a contacts email cursor into list items showing a name, an email address, a
 * checkbox and a thumbnail. The checkbox reflects whether the row's address is in the list given
 * to setSelectedEmails, which must be set before the first bind. The thumbnail comes from the
 * row's photo thumbnail URI, with a default person icon when there is none or it cannot be read.
 * Each bound bitmap is stored in a map keyed by address and then read back into the view.
 */
package qualerex.emailpro.com.adapters;

import qualerex.emailpro.com.R;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class MyContactsCursorAdapter extends SimpleCursorAdapter {

    private String tag = "MyContactsCursor";
    private ViewHolder holder;
    /**
     * Address to last bitmap bound for it; entries are replaced on each bind and not removed in
     * this class, so it grows by one per distinct address seen.
     */
    private HashMap bitmapCache = new HashMap();
    ArrayList selectedEmails;

    public MyContactsCursorAdapter(Context context, Cursor c, String[] from,
                                   int[] to) {
        // Flags 0 registers no content observer, so cursor changes do not requery by themselves.
        super(context, R.layout.contacts_list_item, c, from, to, 0);
    }

    @Override
    public void setViewText(TextView v, String text) {
        super.setViewText(v, text);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);

        int currentPos = cursor.getPosition();
        // A fresh holder per bind, kept in a field and not set as the view's tag, so it only
        // serves this call.
        holder = new ViewHolder();
        holder.titleView = (TextView) view.findViewById(R.id.contact_name);
        holder.subtitleView = (TextView) view.findViewById(R.id.contact_email_address);
        holder.checkBox = (CheckBox) view.findViewById(R.id.contact_check_box);
        holder.iconView = (ImageView) view.findViewById(R.id.contact_thumbnail);
        // The listener is attached before setChecked below, so those programmatic changes reach it
        // whenever they flip the state.
        holder.checkBox.setOnCheckedChangeListener(new ContactCheckListener(this));

        String displayName = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
        String emailAddress = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
        String imageUri = cursor.getString(cursor.getColumnIndex(
                Contacts.PHOTO_THUMBNAIL_URI));

        if(displayName.equals(emailAddress)){
            holder.titleView.setText("");
        } else {
            holder.titleView.setText(displayName);
        }

        if (selectedEmails.contains(emailAddress)) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }

        // Default icon, kept when there is no thumbnail URI or loading it throws.
        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_action_person);

        if (imageUri != null) {
            try {
                bmp = MediaStore.Images.Media.getBitmap(context.getContentResolver(),
                        Uri.parse(imageUri));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The map is written and then read straight back for the same address, so the view always
        // shows the bitmap loaded in this call.
        bitmapCache.put(emailAddress, bmp);
        holder.subtitleView.setText(emailAddress);

        Log.v(tag, "Map size: " + bitmapCache.size());
        Log.v(tag, "Position: " + currentPos);

        holder.iconView.setImageBitmap((Bitmap) bitmapCache.get(emailAddress));
    }

    @Override
    protected void onContentChanged() {
        super.onContentChanged();
    }

    public final void setSelectedEmails(ArrayList e) {
        selectedEmails = e;
    }

}
