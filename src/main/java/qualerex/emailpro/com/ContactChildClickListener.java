/*
 * Responds to a tap on a child row of the activity's expandable contact list by opening a dialog
 * titled with that contact, offering send-message and add-to-contacts items whose selection
 * ContactActionListener carries out.
 */
package qualerex.emailpro.com;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ExpandableListView;

import java.util.ArrayList;

final class ContactChildClickListener implements ExpandableListView.OnChildClickListener
{         
    /**
     * Package-visible so ContactActionListener can reach the activity's methods through this
     * listener.
     */
    MessageActivity activity;
    
    ContactChildClickListener(MessageActivity activity)
    {        
        this.activity = activity; 
    }

    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, 
                                int childPosition, long id) 
    {
        
        AlertDialog.Builder aBuilder = new AlertDialog.Builder(MessageActivity.appContext);        
        CharSequence[] sItems = {this.activity.getString(R.string.send_message), 
                                 this.activity.getString(R.string.add_to_contacts)};
        // The contact is found by taking the group key at groupPosition from ccList, looking up
        // that group's list in ccChildren, and taking the entry at childPosition.
        final String contact = (String) ((ArrayList) activity.ccChildren.get(activity.ccList.get(groupPosition))).get(childPosition);
                  
		
        aBuilder.setTitle(contact);
        aBuilder.setItems(sItems, new ContactActionListener(this, contact));
        aBuilder.show();		
        // Returning true marks the click as handled.
        return true;
    }
}
