/*
 * On click, hides ContactsList's search view and then runs its back handling, so the search view
 * is closed before the screen goes back.
 */
package qualerex.emailpro.com;

import android.view.View;

final class ContactsBackClickListener implements View.OnClickListener 
{
	private ContactsList contactsList;
	
	ContactsBackClickListener(ContactsList activity) 
	{
		contactsList = activity;
	}
	
	@Override
	public final void onClick(View v) 
	{
		contactsList.hideSearchView();
		contactsList.onBackPressed();
	}
}
