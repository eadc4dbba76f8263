/*
 * Opens the screen for a tapped GenSettings row. The general row starts EmailProSettingsActivity
 * without a transition animation. Any other row looks up the account by its username and starts
 * AccountSettingsActivity with it under the "Account" extra, which that activity reads.
 */
package qualerex.emailpro.com.preference;

import qualerex.emailpro.com.R;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import java.util.HashMap;

public final class SettingsItemClickListener implements AdapterView.OnItemClickListener
{
	private GenSettings settings;
	
	public SettingsItemClickListener(final GenSettings settings)
	{
		this.settings = settings;
	}
	
	@Override
	public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) 
    {
		// Rows are the "Item" maps built in GenSettings.onCreate.
		String selectedItem = ((HashMap<String, String>)parent.getItemAtPosition(position)).get("Item");
		Intent intent = new Intent();
		
		// Compares with the localized label ignoring case, and turns a match into the fixed
		// "General" token checked next.
		if(selectedItem.equalsIgnoreCase(settings.context.getString(R.string.general)))
		{
			selectedItem = "General";
		}
		
		if(selectedItem.equals("General"))
		{
			intent.setClass(settings.context, EmailProSettingsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			settings.startActivity(intent);
		}
		else
		{
			Intent accIntent = new Intent(settings.context, AccountSettingsActivity.class);
			accIntent.putExtra("Account", settings.accountManager.getAccount(selectedItem));
			settings.startActivity(accIntent);
		}
		
    } //end onItemClick

} // end class
