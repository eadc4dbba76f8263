/*
 * A list preference whose choices are the account names stored as keys of the username preferences
 * file, with the current default account checked. Its package-private fields are shared with
 * DefaultAccountClickListener and DefaultAccountConfirmListener, which read the names and the
 * database and update selectedIndex when a new default is confirmed.
 */
package qualerex.emailpro.com.preference;

import qualerex.emailpro.com.R;
import qualerex.emailpro.com.database.EmailDatabase;
import qualerex.emailpro.com.interfaces.Account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.util.Log;

import java.util.Map;

public class DefaultAccountListPreference extends ListPreference
{
	/**
	 * Position of the default account in accountNames; it stays 0 when no name matches.
	 */
	int selectedIndex = 0;
	String[] accountNames;
	EmailDatabase accountManager;
	Context context;
	
	public DefaultAccountListPreference(Context context, AttributeSet attributes) 
	{
		super(context, attributes);
		
		this.context = context;
		accountManager = new EmailDatabase(context);
		
		SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.username_file_key), Context.MODE_PRIVATE);
		// Only the keys are used; the stored values are ignored.
		Map<String, ?> usernameKeys = prefs.getAll();
		accountNames = new String[usernameKeys.entrySet().size()];
		
		Account defaultAccount = accountManager.getDefaultAccount();
		
		//use the usernameKeys Map to populate the accountNames array	
		int index = 0;
        // Positions follow the map's iteration order, and the dialog is built from the same array,
        // so indexes agree. For example, keys a, b, c with b as default give selectedIndex 1.
        for (Map.Entry<String, ?> entry : usernameKeys.entrySet())
        {
        	accountNames[index] = entry.getKey();
        	
        	if(accountNames[index].equals(defaultAccount.fullUsername))
        	{
        		selectedIndex = index;
        	}
        	
        	index++;
        }
        
        // A ListPreference needs both entries and entry values; here both are the names.
        this.setEntries(accountNames);
        this.setEntryValues(accountNames);
	} //end Constructor
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		super.onPrepareDialogBuilder(builder);
		
		builder.setTitle(R.string.pref_change_default_account);
	    // Sets the same names again as single-choice items, but sends clicks to
	    // DefaultAccountClickListener, which asks for confirmation before changing the default.
	    builder.setSingleChoiceItems(accountNames, selectedIndex, new DefaultAccountClickListener(this));	    		
	}
	
    @Override
   protected void onDialogClosed(boolean positiveResult) 
    {
    	super.onDialogClosed(positiveResult);
    	Log.v("Default", "Dialog closed");
   }


}
