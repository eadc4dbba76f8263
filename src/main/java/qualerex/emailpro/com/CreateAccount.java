/*
 * Decides where a launch goes and, if it stays, shows the account-provider picker. With saved
 * accounts and no AddAccount extra, send and sendto intents are forwarded as copies to
 * ComposeMail, and all other launches go to InboxList with CLEAR_TOP; the activity finishes in
 * each case. Otherwise it shows the provider buttons, each wired to its setup listener, and sets
 * StringUtil.fetchSequence to the number of saved entries. The EmailAccountConnector receives this
 * activity as its AccountListener, and onDownloadStarted moves on to InboxList.
 */
package qualerex.emailpro.com;

import qualerex.emailpro.com.interfaces.AccountListener;
import qualerex.emailpro.com.service.EmailAccountConnector;
import qualerex.emailpro.com.service.SecureFileManager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

public class CreateAccount extends Activity implements AccountListener
{
	Context context;
	private EmailAccountConnector emailConnector;
	/**
	 * True when the account preferences file held no entries at creation.
	 */
	boolean noAccountsExist = false;
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		context = this;
		emailConnector = new EmailAccountConnector(context, this);
		
		// Called on every creation, before any routing.
		SecureFileManager.resetBuffers();
		
		// The runnable runs on its own thread. onCreate does not wait for it, so the routing below
		// may go ahead before it finishes.
		Thread directoryThread = new Thread(new StorageDirectoryCreator(this));
		directoryThread.start();
		
		SharedPreferences accountPrefs = context.getSharedPreferences(getString(R.string.username_file_key), Context.MODE_PRIVATE);
		
		// Each key in the username preferences file counts as one entry here. For example, two
		// keys give accountCount 2.
		Map storedAccounts = accountPrefs.getAll();
		int accountCount = storedAccounts.entrySet().size();
		
		
		// AddAccount forces the picker even when accounts exist; LoginActivity's back navigation
		// sends it.
		if (!storedAccounts.entrySet().isEmpty() && !getIntent().hasExtra("AddAccount"))
		{
			Log.i("CA", "Shared preferences is not empty");
			Intent launchIntent = getIntent();
	        String launchAction = launchIntent.getAction();
	        String launchType = launchIntent.getType();
	        String launchScheme = launchIntent.getScheme();
	        
	        Log.i("CA", "Intent: "+launchAction);
	        Log.i("CA", "Intent: "+launchType);
	        Log.i("CA", "Intent: "+launchScheme);
	        
	        // If the activity was launched by a share intent, use the Compose screen to send the email
	        if ((Intent.ACTION_SEND_MULTIPLE.equals(launchAction) || Intent.ACTION_SEND.equals(launchAction)) && launchType != null)
	        {	       
	            Intent composeIntent = new Intent(launchIntent);

	            composeIntent.setClass(context, ComposeMail.class);
	            
	            startActivity(composeIntent);
	            finish();
	        }
	        else
	        {
	        	// A SENDTO launch without a scheme falls through to the inbox.
	        	if (Intent.ACTION_SENDTO.equals(launchAction) && launchScheme != null)
	            {	       
		            Intent composeIntent = new Intent(launchIntent);
		            
		            composeIntent.setClass(context, ComposeMail.class);
		            
		            startActivity(composeIntent);
		            finish();
	            }
	        	else
	        	{
	        		Intent newIntent = new Intent();
	        		// CLEAR_TOP removes any activities above an existing InboxList in the task.
	        		newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        		
	        		try
	        		{
	        			// For a USB attach action, the inbox is told through FromAction which
	        			// screen the app context belongs to, but only when its class name starts
	        			// with ComposeMail or MessageActivity.
	        			if (launchAction != null && (launchAction.equals(UsbManager.ACTION_USB_ACCESSORY_ATTACHED) || launchAction.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)))
	        			{
	        				if(MyApplicationReport.getAppContext() != null)
	        				{
	        					Class context_class = MyApplicationReport.getAppContext().getClass();
	        					
	        					if(context_class.getSimpleName().startsWith("ComposeMail"))
	        					{
	        						newIntent.putExtra("FromAction", context_class.getSimpleName());
	        					}
	        					else if(context_class.getSimpleName().startsWith("MessageActivity"))
	        					{
	        						newIntent.putExtra("FromAction", context_class.getSimpleName());
	        					}
	        				}
	        			}
	        			else
	        			{
	        				Log.i("CA", "Shared preferences size is: "+storedAccounts.entrySet().size());
							// On an ordinary launch the fetch sequence is reset to 0.
							StringUtil.fetchSequence = 0;
	        			}
	        			
	        		}
	        		catch (Exception e) {
	        		}
	        		
					// Reached on every path of this branch, including after an exception that was
					// caught and ignored above.
					newIntent.setClass(context, InboxList.class);
					startActivity(newIntent);
					finish();
	        	}
	        	
	        	
	        }
		}
		else
		{
			setContentView(R.layout.account_selection);
			context = this;
			
			// Reached only when no accounts are stored, because the else branch without AddAccount
			// requires an empty file. It stores sortBy 1 in the default preferences.
			if(!getIntent().hasExtra("AddAccount"))
			{
				SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
				
				SharedPreferences.Editor editor = defaultPrefs.edit();
				editor.putInt("sortBy", 1);
				
				editor.commit();
			}
			else
			{
				getActionBar().setDisplayHomeAsUpEnabled(true);
				getActionBar().setTitle(R.string.account_setup);
				getActionBar().setDisplayShowTitleEnabled(true);
			}
			
			// Seeds the sequence with the number of stored entries, for example 0 on first run.
			StringUtil.fetchSequence = accountCount;
			
			if(storedAccounts.entrySet().isEmpty())
				noAccountsExist = true;
			
			ImageButton gmailButton = (ImageButton) findViewById(R.id.gmail_account_button);
			ImageButton yahooButton = (ImageButton) findViewById(R.id.yahoo_account_button);
			ImageButton pop3Button = (ImageButton) findViewById(R.id.pop3_account_button);
			ImageButton manualSetupButton = (ImageButton) findViewById(R.id.manual_account_button);
			ImageButton outlookButton = (ImageButton) findViewById(R.id.outlook_account_button);
			
			TextView gmailText = (TextView) findViewById(R.id.gmail_account_text);
			TextView yahooText = (TextView) findViewById(R.id.yahoo_account_text);
			TextView pop3Text = (TextView) findViewById(R.id.pop3_account_text);
			TextView outlookText = (TextView) findViewById(R.id.outlook_account_text);
			TextView manualText = (TextView) findViewById(R.id.manual_account_text);
			
			// Each provider's image and label get the same listener type, so tapping either one
			// starts the same setup.
			gmailText.setOnClickListener(new GmailSetupClickListener(this));
			gmailButton.setOnClickListener(new GmailSetupClickListener(this));
			yahooButton.setOnClickListener(new CreateYahooListener(this));
			yahooText.setOnClickListener(new CreateYahooListener(this));
			pop3Button.setOnClickListener(new CreatePop3Listener(this));
			pop3Text.setOnClickListener(new CreatePop3Listener(this));
			outlookButton.setOnClickListener(new OutlookSetupClickListener(this));
			outlookText.setOnClickListener(new OutlookSetupClickListener(this));
			manualSetupButton.setOnClickListener(new ManualSetupClickListener(this));	
			manualText.setOnClickListener(new ManualSetupClickListener(this));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Any menu item, including up, acts like back.
		onBackPressed();
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
	}
	
	
	/**
	 * Copies the launch intent so its extras travel along, points it at InboxList with CLEAR_TOP,
	 * and closes this screen.
	 */
	@Override
	public final void onDownloadStarted()
	{
		Log.i("CA", "Status is: "+emailConnector.getStatus().toString());
		
		Intent newIntent = new Intent(getIntent());
		
		newIntent.setClass(this, InboxList.class);
		newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		// isForeground only affects logging; the inbox is started either way.
		if(InboxList.isForeground)
		{
			Log.i("CA", "Intent already started");
		}
		
		startActivity(newIntent);
		finish();
		
	}
	
	
	/**
	 * The remaining AccountListener callbacks are accepted and ignored.
	 */
	@Override
	public final void onItemsLoaded(ArrayList data)
	{
		
	}

	@Override
	public final void onItemsRemoved(ArrayList data)
	{
		
	}
	
	@Override
	public final void onStatusChanged(int resultCode, String errorMessage, int tag_id)
	{
		
	}

}
