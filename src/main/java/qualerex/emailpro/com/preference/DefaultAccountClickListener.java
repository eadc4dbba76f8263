/*
 * Handles a tap in the default-account list dialog. Tapping the account already marked default
 * just closes the list. Tapping another account closes the list and opens a yes/no prompt. Only
 * the yes button changes anything, through DefaultAccountConfirmListener with the tapped position;
 * no leaves selectedIndex and the stored default as they were.
 */
package qualerex.emailpro.com.preference;

import qualerex.emailpro.com.R;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

final class DefaultAccountClickListener implements DialogInterface.OnClickListener
{
	final DefaultAccountListPreference preference;
	
	DefaultAccountClickListener(final DefaultAccountListPreference preference)
	{
		this.preference = preference;
	}
	
    @Override
	public final void onClick(final DialogInterface dialog, final int which)
	{
		Log.v("Default", "" + preference.selectedIndex + which);
		// which is the tapped row's position in accountNames, the same ordering as selectedIndex.
		if(preference.selectedIndex != which) //clicked item isn't the last selected one
	    {
	    	//create prompt
			
			dialog.dismiss();
			
			AlertDialog.Builder builder = new AlertDialog.Builder(preference.context);
		    builder.setMessage(preference.context.getString(R.string.pref_change_default_account) + "?");   
		    
		    builder.setPositiveButton(R.string.yes, new DefaultAccountConfirmListener(this, which));
		    
			builder.setNegativeButton(R.string.no, null);
		    
			builder.show();
	    }
	    else //clicked item was the last default
	    {
	    	dialog.dismiss();
	    }

		
	}

} //end class
