/*
 * Opens a send-message or add-to-contacts dialog for a contact shown in a plain TextView, with
 * ContactDialogListener acting on the chosen item; it mirrors the expandable-list path in
 * ContactChildClickListener.
 */
package qualerex.emailpro.com;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

final class ContactClickListener implements View.OnClickListener
{
    MessageActivity activity;
    
    ContactClickListener(MessageActivity activity)
    {        
        this.activity = activity;
    }

    public void onClick(View v) 
    {
        // findViewById with the view's own id returns the view itself, so the clicked view must be
        // a TextView whose text is the contact.
        final String contact = ((TextView)v.findViewById(v.getId())).getText().toString(); // Onclick retrieve name of contact
		
        AlertDialog.Builder contactDialog = new AlertDialog.Builder(MessageActivity.appContext);        
        // This item order fixes the indexes 0 and 1 that ContactDialogListener switches on.
        CharSequence[] items = {this.activity.getString(R.string.send_message),
                                this.activity.getString(R.string.add_to_contacts)};
        
		
        contactDialog.setTitle(contact);
        contactDialog.setItems(items, new ContactDialogListener(this, contact));
        contactDialog.show();
	}
}
