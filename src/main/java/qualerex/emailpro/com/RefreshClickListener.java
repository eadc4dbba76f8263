/*
 * Starts a mail refresh when its view is clicked. If a fetch is running or the refresh menu item
 * doesn't exist yet, a toast is shown, and with no network a dialog offers the system settings.
 * Otherwise the shared fetched list is reset, one EmailAccountConnector is started per account (or
 * for only the filtered account) on the thread pool, and the load-older footer is hidden.
 */
package qualerex.emailpro.com;

import qualerex.emailpro.com.database.EmailDatabase;
import qualerex.emailpro.com.interfaces.Account;
import qualerex.emailpro.com.service.EmailAccountConnector;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

public final class RefreshClickListener implements View.OnClickListener {

	InboxList inboxList;

	public RefreshClickListener(InboxList inboxList) {
		this.inboxList = inboxList;
	}
	
	@Override
	public final void onClick(View v) {
		if (InboxList.isFetching() || InboxList.refreshMenuItem == null) {
    		Toast.makeText(inboxList.context, R.string.still_loading, Toast.LENGTH_SHORT).show();	
    	}
    	else {		
    		if (EmailDatabase.isNetworkAvailable(inboxList.context)) {
    			
    			ArrayList<Account> users = new ArrayList<Account>();
    			
    			// A new empty list replaces the static fetched list before any connector is
    			// started.
    			InboxList.fetchedList = new ArrayList<>();
        		
    			// An empty filter means every account is refreshed; otherwise only the filtered
    			// account, looked up by name, is refreshed.
    			if (InboxList.filterAccount.equals(""))
        			users = inboxList.database.getAccounts();
    			else
        			users.add(inboxList.database.getAccount(InboxList.filterAccount));	
    			
        	    for (int i = 0; i < users.size(); i++) {

    	    		// Each pass creates a new connector and stores it in the static field, so
    	    		// after the loop the field holds the last one; for example, with three
    	    		// accounts, connectors for indexes 0, 1 and 2 start and the field ends on
    	    		// index 2.
    	    		InboxList.accountConnector = new EmailAccountConnector(inboxList.context, inboxList);
    	            
    	    		InboxList.accountConnector.setActivity(inboxList);
    	    		InboxList.accountConnector.startDownloading();
    	            InboxList.accountConnector.setActionMenuItem(InboxList.refreshMenuItem);

    	            Account account = users.get(i);
    	            InboxList.accountConnector.setAccount(account, i);
    	            
    	    		// THREAD_POOL_EXECUTOR lets the connectors run in parallel rather than one
    	    		// after another on the serial default executor.
    	    		InboxList.accountConnector.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    	        }
        	    
        	    // Remove Load Older button
        	    try {
            	    // Any exception from removing the footer, such as when it is not attached, is
            	    // ignored, and the button is still hidden below.
            	    inboxList.getExpandableListView().removeFooterView(inboxList.footerView);	
        	    }
        	    catch (Exception e) {
        	    
        	    }
        	    inboxList.loadOlderButton.setVisibility(View.GONE);
    		}
    		else {
            	AlertDialog.Builder builder = new AlertDialog.Builder(inboxList.context);
            	builder.setIconAttribute(android.R.attr.alertDialogIcon);
            	builder.setTitle(inboxList.context.getString(R.string.network_error));            	
            	builder.setMessage(R.string.open_network);
            	builder.setPositiveButton(R.string.network_settings, new NetworkSettingsClickListener(this));
    	    	builder.setNegativeButton(R.string.cancel, null);
    	    	builder.show();
    		}
    		
    	}
	}

}
