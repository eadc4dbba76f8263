/*
 * Shows the settings screen for one mail account. It reads the Account parcelled under "Account"
 * in the launching intent and hands that account's full username to an AccountSettingsFragment as
 * the preferences file name. It then titles the action bar with that name and places the fragment
 * in the content area. The fragment's onCreate reads the static activity field, so that field must
 * be set before the fragment transaction commits.
 */
package qualerex.emailpro.com.preference;

import qualerex.emailpro.com.interfaces.Account;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

public class AccountSettingsActivity extends Activity
{
	private Account account;
	private String accountName;
    static Context activity;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The fragment opens its SharedPreferences through this static reference, so this
		// assignment has to come before the commit below.
		activity = this;
		//Intent to find out which account is clicked on
		Intent intent = getIntent();
		
		//define fragment
		AccountSettingsFragment accFragment = new AccountSettingsFragment();
		
		//Check if there is an Account object inside given intent
		if(intent.hasExtra("Account"))
		{
			account = new Account();
			account = intent.getParcelableExtra("Account");
			accountName = account.fullUsername;
			accFragment.setPrefsName(accountName);
		}
		
		Log.v("AS", accountName);
		
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(accountName);
		actionBar.setDisplayShowTitleEnabled(true);
        // Display the fragment as the main content.
		getFragmentManager().beginTransaction()
        .replace(android.R.id.content, accFragment)
        .commit();

	} //end onCreate
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Every menu item, including the up arrow enabled above, leaves the screen through back
		// navigation.
		onBackPressed();
		return super.onOptionsItemSelected(item);
	}


} //end class
