/*
 * Handles the inbox popup menu, whose item ids are string resource ids. Most items start an
 * activity or show a dialog. Edit and remove build an array of account names and pass it to
 * EditAccountClickListener or RemoveAccountClickListener, and create folder hands its dialog to
 * CreateFolderShowListener. The account map and the editor come from the account-name preferences
 * file once, in the constructor, and are shared with the listeners created here.
 */
package qualerex.emailpro.com;

import qualerex.emailpro.com.preference.GenSettings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Toast;

import java.util.Iterator;
import java.util.Map;

public final class InboxMenuClickListener implements PopupMenu.OnMenuItemClickListener {

	/**
	 * Package-visible so the dialog listeners created here can reach the activity, its context and
	 * its database.
	 */
	InboxList inboxList;
	
	private SharedPreferences prefs;
    /**
     * Snapshot of the account-name preferences taken at construction and not reloaded here, so
     * counts and name lists reflect the accounts present when this listener was built.
     */
    private Map accounts;
    /**
     * Editor on the same preferences file; ConfirmRemoveClickListener uses it to remove an account
     * name.
     */
    final SharedPreferences.Editor editor;
    private Intent intent;
    
	public InboxMenuClickListener(InboxList inboxList) {
		this.inboxList = inboxList;
		
		prefs = inboxList.getSharedPreferences(inboxList.getString(R.string.username_file_key), Context.MODE_PRIVATE);
        accounts = prefs.getAll();
    	editor = prefs.edit();
    	
    	intent = new Intent();
    }
	
	
	@Override
	public final boolean onMenuItemClick(MenuItem item) {		
		AlertDialog.Builder builder = new AlertDialog.Builder(inboxList.context);
		
		switch (item.getItemId()) {
			case R.string.add_account: // Add account
		    	// More than four entries means five accounts already exist, so adding is refused;
		    	// with four or fewer, CreateAccount is started.
		    	if (accounts.size() > 4) {
					builder.setIconAttribute(android.R.attr.alertDialogIcon);
					builder.setTitle(R.string.notice);
					builder.setMessage(R.string.account_limit_is_five);
					builder.setNeutralButton(R.string.ok, new NoOpClickListener());
					builder.show();
				}
		    	else {
			    	intent = new Intent(inboxList.context, CreateAccount.class);
				    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				  	intent.putExtra("AddAccount", 0);

				  	inboxList.startActivity(intent);
		    	}
				

				break;
				
			case R.string.edit_account: // Edit account
				// Editing is blocked while a fetch runs or before the refresh menu item exists.
				if (InboxList.isFetching() || InboxList.refreshMenuItem == null)
					Toast.makeText(inboxList.context, R.string.edit_wait_while_loading, Toast.LENGTH_SHORT).show();	
				else {
		        	Log.v("InboxList", "Still loading");
			    	// With fewer than two saved names, the setup screen opens directly on the
			    	// database's default account and no list is shown.
			    	if (accounts.entrySet().size() < 2) {
			    		
				    	intent = new Intent(inboxList.context, ManualSetup.class);

					    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					  	intent.putExtra("ToEdit", inboxList.database.getDefaultAccount().totalMessages);
					  	
					  	intent.putExtra("Account", inboxList.database.getDefaultAccount());
					  	
					  	inboxList.startActivity(intent);
				  	}
				  	else {
				  		builder.setTitle(R.string.edit_account);
					    // Names are collected in the map's iteration order, and the same array
					    // goes to the listener, so a tapped position maps back to its name.
					    String[] users = new String[accounts.entrySet().size()];
					    Iterator i = accounts.entrySet().iterator();
					    int x = 0;
			    		while (i.hasNext()) {
			      			users[x] = (String) ((Map.Entry)i.next()).getKey();
				    		x++;
				    	}
					    
					    builder.setItems(users, new EditAccountClickListener(this, users));
		
					    builder.show();         
			        }
				}
		    	
		    	break;
		    	
			case R.string.remove_account: // Remove account
				builder.setTitle(R.string.remove_account);
		    	String[] users = new String[accounts.entrySet().size()];
			    Iterator i = accounts.entrySet().iterator();
			    int x = 0;
			    while (i.hasNext()) {
			        users[x] = (String) ((Map.Entry)i.next()).getKey();
			    	x++;
			    }
		
			    builder.setItems(users, new RemoveAccountClickListener(this, users));

			    builder.show();         	
		    	break;
		    	
			case R.string.settings: // Settings
		    	// The intent field is reused here, with its target class and flags replaced.
		    	intent.setClass(inboxList.context, GenSettings.class);
			    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			  	
			  	inboxList.startActivity(intent);
				break;
				
			case R.string.about: // About
				inboxList.showAboutDialog();				
				break;
				
			case R.string.create_folder: // Create folder
				final EditText input = new EditText(inboxList.context);
				input.setHint(R.string.type_here);

				builder.setTitle(R.string.create_folder);
				builder.setView(input);
				
				// A null listener still creates the button; its click handling is replaced in
				// CreateFolderShowListener once the dialog is shown.
				builder.setPositiveButton(R.string.ok, null);
				
				builder.setNegativeButton(R.string.cancel, null);
	
				final AlertDialog dialog = builder.create();
				dialog.setOnShowListener(new CreateFolderShowListener(this, dialog, input));
				dialog.show();
				break;
		 
			default:
				break;
		}
		
		// Every item, including unknown ids, is reported as handled.
		return true;
  	}	
}
