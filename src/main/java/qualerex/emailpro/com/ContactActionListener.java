/*
 * Handles the item chosen in the dialog opened for a contact in the expandable contact list,
 * passing the contact string it was built with to the activity reached through the parent
 * listener.
 */
package qualerex.emailpro.com;

import android.content.DialogInterface;

final class ContactActionListener implements DialogInterface.OnClickListener
{
    private ContactChildClickListener parent;
    private final String contact;
    
    ContactActionListener(ContactChildClickListener parent, String contact)
    {
        this.parent = parent;
        this.contact = contact;
    }
    
    /**
     * Index 0 starts a new message to the contact and index 1 passes it to addToContacts; any
     * other index does nothing, so the order must match the items array in
     * ContactChildClickListener.
     */
    public void onClick(DialogInterface dialog, int which) 
    {
                                    
        switch (which) {
            case 0:    // Send message    
                parent.activity.showNewMessageDialog(contact);
                break;
            
            case 1:    // Add To Contacts

                parent.activity.addToContacts(contact);
                break;
            default:                            
        }
    }
}
