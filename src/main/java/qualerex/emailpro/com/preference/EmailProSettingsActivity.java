/*
 * Shows EmailProSettingsFragment as the whole content of the app-wide settings screen, with the
 * settings string as the title and an up arrow in the action bar. Any menu item, the up arrow
 * included, returns through back navigation.
 */
package qualerex.emailpro.com.preference;

import qualerex.emailpro.com.R;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

public class EmailProSettingsActivity extends Activity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		EmailProSettingsFragment globalFragment = new EmailProSettingsFragment();
		
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(R.string.settings);
		actionBar.setDisplayShowTitleEnabled(true);
        // Display the fragment as the main content.
		getFragmentManager().beginTransaction()
        .replace(android.R.id.content, globalFragment)
        .commit();
		
	} //end onCreate
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		onBackPressed();
		return super.onOptionsItemSelected(item);
	}

} //end class
