/*
 * Lets the user pick e-mail recipients from the device contacts. A CursorLoader fetches every
 * contact row that has an e-mail address, and onLoadFinished wraps that cursor in
 * MyContactsCursorAdapter together with the addresses the caller passed as AddRecipients. Tapping
 * a row toggles its check box and adds or removes the address in addRecipients. Text in the search
 * box feeds a filter provider and watcher that are given this activity, whose queryContactsByName
 * runs a name-prefix query. On leaving by back or any menu item, a changed selection is returned
 * with result code 999, along with the deselected originals and the caller's Rowid.
 */
package qualerex.emailpro.com;

import qualerex.emailpro.com.adapters.MyContactsCursorAdapter;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ContactsList extends FragmentActivity implements LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener
{

	private Context context;

	// Column names depend on the platform version
	@SuppressLint("InlinedApi")
	private final static String[] loaderProjection = {((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? Phone.DISPLAY_NAME_PRIMARY : Email.DATA4), Email.DATA, Phone._ID};
	/**
	 * View ids handed to the adapter with loaderProjection, listed in the same order as its first
	 * two columns: the name view first, then the address view.
	 */
	private final static int[] itemViewIds = {qualerex.emailpro.com.R.id.contact_name, qualerex.emailpro.com.R.id.contact_email_address};
	/**
	 * Columns for the loader query. Before Honeycomb the display name is read from Email.DATA4,
	 * because DISPLAY_NAME_PRIMARY does not exist on those platforms.
	 */
	private final static String[] emailProjection = {((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? Phone.DISPLAY_NAME_PRIMARY : Email.DATA4), Phone.CONTACT_ID, Phone._ID, Phone.LOOKUP_KEY, Email.DATA, Phone.PHOTO_THUMBNAIL_URI};
	/**
	 * WHERE clause with one placeholder, filled from selectionArgs. It tests the same name column
	 * that the projections chose.
	 */
	private final static String nameSelection = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? Phone.DISPLAY_NAME_PRIMARY + " LIKE ?" : Email.DATA4 + " LIKE ?");
	private EditText searchBox;
	MyContactsCursorAdapter contactsAdapter;
	private ListView contactsListView;
	/**
	 * Single-slot argument array for nameSelection. onCreateLoader sets it to "%".
	 */
	private String [] selectionArgs = {null};
	private ImageButton doneButton, addNewButton;
	private CheckBox selectedCheckBox;
	/**
	 * addRecipients holds the addresses currently checked. originalRecipients starts as the
	 * caller's list and, on exit, is cut down to the originals the user unchecked.
	 */
	private ArrayList addRecipients, originalRecipients;
	/**
	 * Set by any row tap, even one that restores the starting state. onBackPressed returns a
	 * result only when this is true.
	 */
	boolean recipientsChanged = false;
	/**
	 * Row id taken from the caller's Rowid extra and echoed back unchanged in the result.
	 */
	private int buttonId = 0;

	
	/**
	 * Runs when the contacts query delivers its cursor. It builds a fresh adapter over the cursor,
	 * hands it addRecipients, and installs the filter, converter and binder helpers. Only then
	 * does it attach the adapter to the list and register this activity for row clicks.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onLoadFinished(Loader arg0, Object arg1)
	{
		Cursor tempCursor = (Cursor) arg1;
		
		Log.v("ContactsList", "Loader finished");
		
		// Instantiates a new cursor adapter to attach it to the list
		contactsAdapter = new MyContactsCursorAdapter(context, tempCursor, loaderProjection, itemViewIds);
		
		contactsAdapter.setSelectedEmails(addRecipients);
		// Sets the query filter provider used to filter the adapter for a search
		contactsAdapter.setFilterQueryProvider(new ContactsFilterQueryProvider(this));
		// Sets the converter that turns a cursor row into a string.
		contactsAdapter.setCursorToStringConverter(new ContactNameConverter());
		
		contactsAdapter.setViewBinder(new NullViewBinder());
		
    	/*
    	 * Defines a class that listens to changes in the text entered into the search filter.
    	 * The listener is associated with the search filter via addTextChangedListener().
    	 */
		searchBox.addTextChangedListener(new ContactsSearchWatcher(this));
		contactsListView.setAdapter(contactsAdapter);
		contactsListView.setOnItemClickListener(this);
		contactsAdapter.swapCursor(tempCursor);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		context = this;
		setContentView(qualerex.emailpro.com.R.layout.contacts_list_view);
		searchBox = (EditText) findViewById(qualerex.emailpro.com.R.id.contacts_edit_text);
		searchBox.focusSearch(View.FOCUS_DOWN);
		contactsListView = (ListView) findViewById(qualerex.emailpro.com.R.id.contacts_list_view_items);
		contactsListView.requestFocus();
		
		// Placeholders; both lists are replaced below by the intent's string-list extras.
		addRecipients = new ArrayList();
		originalRecipients = new ArrayList();
		// Starts or reattaches loader 0. Its results arrive through onCreateLoader and
		// onLoadFinished.
		getSupportLoaderManager().initLoader(0, null, this);
		
		// Places the custom action-bar view, which holds the done and add-new buttons, at the
		// right edge and centred vertically.
		ActionBar.LayoutParams layoutParams = 
	            new ActionBar.LayoutParams(
	                    ActionBar.LayoutParams.WRAP_CONTENT, 
	                    ActionBar.LayoutParams.WRAP_CONTENT,
	                    Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		
		View customActionBarView = View.inflate(this, R.layout.actionbar_contacts_list, null);
		
		doneButton = (ImageButton) customActionBarView.findViewById(R.id.action_contacts_done);
		doneButton.setOnClickListener(new ContactsBackClickListener(this));
		addNewButton = (ImageButton) customActionBarView.findViewById(R.id.action_contacts_add_new);
		addNewButton.setOnClickListener(new AddNewClickListener(this));
	
		customActionBarView.setBackgroundColor(Color.TRANSPARENT);
	
		customActionBarView.setLayoutParams(layoutParams);
	
	
		getActionBar().setTitle(R.string.phone_contacts);
		getActionBar().setCustomView(customActionBarView);
	
		// Shows the home icon, the title and the custom view together. Without
		// DISPLAY_SHOW_CUSTOM, the button view set above would not appear.
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM
				| ActionBar.DISPLAY_SHOW_TITLE);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		Intent startingIntent = getIntent();
		// Callers must supply both AddRecipients and OrigRecipients, because onItemClick and
		// onBackPressed use these lists directly.
		addRecipients = startingIntent.getStringArrayListExtra("AddRecipients");
		originalRecipients  = startingIntent.getStringArrayListExtra("OrigRecipients");
		// Defaults to 0 when the caller sends no Rowid.
		buttonId = startingIntent.getIntExtra("Rowid", 0);
		
		Log.v("ContactsList", "1Orig: "+originalRecipients);
	}
	
	/**
	 * Every menu item, including the up arrow, goes through onBackPressed, so a changed selection
	 * is still returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		onBackPressed();
		return super.onOptionsItemSelected(item);
	}
	
	// Hides the keyboard of the search box
	void hideSearchView()
	{
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
	}
	
	// Queries the e-mail contacts whose display name starts with the given text
	Cursor queryContactsByName(CharSequence constraint)
	{
		Log.v("ContactsList", "Getting: "+constraint);
		// Appends the SQL wildcard so the match is a prefix. For example, the constraint "Ann"
		// becomes "Ann%", which matches "Anna" and "Annette" but not "Joanne".
		String[] nameArgs = {constraint + "%"};
		// Unlike the loader, this query always names DISPLAY_NAME_PRIMARY and selects on the
		// literal display_name column, with no pre-Honeycomb branch.
		String[] filterProjection = {Phone._ID, Phone.DISPLAY_NAME_PRIMARY, Email.DATA, Phone.PHOTO_THUMBNAIL_URI};
		// Runs on the calling thread and returns the resolver's cursor directly, in the provider's
		// default order.
		return getContentResolver().query(Email.CONTENT_URI, filterProjection, "display_name LIKE ? ", nameArgs, null);
	}
	
	/**
	 * Builds the only loader this activity starts; the id and bundle arguments are ignored.
	 */
	@Override
	public Loader onCreateLoader(int arg0, Bundle arg1)
	{
		/*
		 * Stores a pattern matching every name
		 * in the selection array
		 */
		Log.v("ContactsList", "Creating loader");
		// A lone "%" makes LIKE match any name, so every e-mail row is loaded.
		selectionArgs[0] = "%";
		// Starts the query
		return new CursorLoader(
				this, 
				Email.CONTENT_URI, 
				emailProjection, 
				nameSelection, 
				selectionArgs, 
				null);
	}
	
	/**
	 * Drops the adapter's cursor when the loader releases its data, so the list stops reading from
	 * it.
	 */
	@Override
	public void onLoaderReset(Loader arg0)
	{
		Log.v("ContactsList", "Loader reset");
		
		contactsAdapter.swapCursor(null);
	}
	
	/**
	 * Toggles the tapped row's check box directly and mirrors the change in addRecipients. The
	 * address is read back from the row's text view, not from the cursor.
	 */
	@Override
    public void onItemClick(AdapterView parent, View view, int position, long id)
	{
		Log.v("ContactsList", "Position "+position);
		selectedCheckBox = (CheckBox)view.findViewById(R.id.contact_check_box);
		
        String email = ((TextView)view.findViewById(R.id.contact_email_address)).getText().toString();
        
        if(selectedCheckBox.isChecked())
        {
        	selectedCheckBox.setChecked(false);	
        	// remove(Object) deletes the first equal entry. The contains check below keeps at most
        	// one copy of each address, so one removal is enough.
        	addRecipients.remove(email);
        }	
        else
        {
        	selectedCheckBox.setChecked(true);
        	// Prevents a duplicate when the address was already in the list, for instance one
        	// passed in by the caller.
        	if(!addRecipients.contains(email))
        		addRecipients.add(email);
        }
        recipientsChanged = true;
       Log.v("ContactsList", "Email List: "+addRecipients.toString());
    }
	
	/**
	 * A result is set only when a tap changed the selection; otherwise the activity just closes.
	 */
	@Override
	public void onBackPressed()
	{
		if(recipientsChanged)
		{
			Intent result = new Intent();
			
			// Collects the originals that are still selected. Removing them leaves only the
			// originals the user unchecked. Example: original [a, b] and selected [b, c] give the
			// set {b}, so OrigRecipients returns [a].
			Set referenceSet = new HashSet(originalRecipients);
			
			referenceSet.retainAll(addRecipients);
			originalRecipients.removeAll(referenceSet);
			
			result.putExtra("AddRecipients", addRecipients);
			result.putExtra("OrigRecipients", originalRecipients);
			result.putExtra("Rowid", buttonId);
			
			// When this activity is embedded in a parent, the result is set on the parent so that
			// it reaches the caller.
			if (this.getParent() == null)
			    setResult(999, result);
			  else
				  this.getParent().setResult(999, result);
		   
			super.onBackPressed();
		}
		else
		{
			super.onBackPressed();
		}
	    
	}
}
