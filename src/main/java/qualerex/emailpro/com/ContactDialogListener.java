/*
 * Carries out the item chosen in the dialog opened by ContactClickListener for one contact,
 * calling into the activity held by that listener.
 */
package qualerex.emailpro.com;

import android.content.DialogInterface;

final class ContactDialogListener implements DialogInterface.OnClickListener
{
    private ContactClickListener parent;
    private final String contact;
    
    ContactDialogListener(ContactClickListener parent, String contact)
    {
        this.parent = parent;
        this.contact = contact;
    }
    
    /**
     * Index 0 opens a new message addressed to the contact and index 1 passes it to addToContacts;
     * other indexes are ignored.
     */
    public void onClick(DialogInterface dialog, int which) 
    {                                    
        switch (which) {
            case 0:    // Send message    
                parent.activity.showNewMessageDialog(this.contact);
                break;
            case 1:  // Add to Contacts

                parent.activity.addToContacts(this.contact);
                break;
            default:     
        }                                    
    }
}
