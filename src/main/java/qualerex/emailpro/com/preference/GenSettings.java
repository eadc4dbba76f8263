/*
 * Top-level settings list. The first row is the localized "general" label, and each following row
 * is one stored account's full username. Every row is a map that holds its text under the "Item"
 * key; the adapter binds that key to the row's text view, and SettingsItemClickListener reads it
 * back to choose the screen to open. The package-private context and accountManager fields are
 * also used by that listener.
 */
package qualerex.emailpro.com.preference;

import qualerex.emailpro.com.R;
import qualerex.emailpro.com.database.EmailDatabase;
import qualerex.emailpro.com.interfaces.Account;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class GenSettings extends ListActivity
{
	Context context;
	/**
	 * Raw list of Account objects as returned by EmailDatabase.getAccounts.
	 */
	private ArrayList accounts;
	private ArrayList items;
	EmailDatabase accountManager;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
       
        HashMap<String, String> map;
        
        setContentView(R.layout.settings_list);
        
        context = this;
        
    	accountManager = new EmailDatabase(context);
    	
    	items = new ArrayList();    	
    	accounts = accountManager.getAccounts();
    	
    	map = new HashMap<String, String>();
    	map.put("Item", getResources().getString(R.string.general));
    	// The general row always takes position 0, ahead of the accounts; with two accounts the
    	// list has three rows.
    	items.add(map);
    	
    	for(int counter = 0; counter < accounts.size(); counter++)
    	{
    		map = new HashMap<String, String>();
    		map.put("Item", ((Account)accounts.get(counter)).fullUsername);
    		items.add(map);
    	}
    	 	
        // The "Item" key and the settings_account_name id are paired by their position in the two
        // arrays.
        SimpleAdapter adapter = new SimpleAdapter(context, items, R.layout.settings_row_layout, new String[] {"Item"}, new int[] {R.id.settings_account_name});
        getListView().setAdapter(adapter);
        
        //registers a tapped item listener for settings accounts
        getListView().setOnItemClickListener(new SettingsItemClickListener(this));
        
        final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(R.string.settings);
		actionBar.setDisplayShowTitleEnabled(true);
        
    } //end onCreate

	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        return super.onCreateOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Leaves the screen on any menu item, then ScheduleReceiverRunnable sends a broadcast to
		// MyScheduleReceiver on a separate thread.
		onBackPressed();
		
		// notify the schedule receiver on a background thread
		Thread scheduleService = new Thread( new ScheduleReceiverRunnable(this) );
		scheduleService.start();
		
		return super.onOptionsItemSelected(item);
	}

    

} //end class
