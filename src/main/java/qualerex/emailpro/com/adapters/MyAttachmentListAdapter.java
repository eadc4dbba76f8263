/*
 * Shows the current attachments as a list, one row per attachment, where each item is a map whose
 * key is the name displayed. Each row gets a red remove icon wired to a listener built from this
 * adapter and the row's position. After any data-set change that leaves the list empty, the dialog
 * passed to setDialog is cancelled, so setDialog must be called before the first change
 * notification.
 */
package qualerex.emailpro.com.adapters;

import qualerex.emailpro.com.R;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MyAttachmentListAdapter extends ArrayAdapter {

    List attachments;
    Context context;
    private TextView nameView;
    private ImageView removeButton;
    private AlertDialog dialog;
    String draftDate = "";

    public MyAttachmentListAdapter(Context context, int resId, ArrayList items) {
        // The text view id makes the base adapter write each item's toString into that view;
        // getView then replaces it with the map key.
        super(context, resId, R.id.attachment_name, items);
        attachments = items;
        this.context = context;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Cancels the dialog once the last attachment is removed.
        if (attachments.isEmpty()) {
            dialog.cancel();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        nameView = (TextView) v.findViewById(R.id.attachment_name);
        // Each item is read as a HashMap; every entry overwrites the text, so with several entries
        // the last one iterated is shown.
        Set set = ((HashMap) attachments.get(position)).entrySet();
        for (Iterator i = set.iterator(); i.hasNext(); ) {
            Map.Entry me = (Map.Entry) i.next();
            nameView.setText((CharSequence) me.getKey());
        }
        removeButton = (ImageView) v.findViewById(R.id.attachment_remove);
        removeButton.setColorFilter(Color.RED);

        // A new listener is made on every bind so it carries this row's current position.
        removeButton.setOnClickListener(new AttachmentRemoveListener(this, position));

        return v;
    }

    public final void setDraftDate(String draftDate) {
        this.draftDate = draftDate;
    }

    public final void setDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }
}
