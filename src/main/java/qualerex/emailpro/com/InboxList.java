/*
 * Runs the main mail list. On create it sets up the action bar, drawer, footer and USB key
 * monitor, reads accounts and folders, and starts one of three loaders. The loader is chosen from
 * the static currentFolderName and filterAccount. onLoadFinished turns the loaded rows into
 * threads for MyMainExpandableAdapter and updates the drawer counts, the title and the load-older
 * footer. Checking for mail runs one EmailAccountConnector per account, and each reports back
 * through onStatusChanged. Much state is static and shared with other screens and tasks, so the
 * folder, filter, scroll position and fetching flag outlive a recreated activity.
 */
package qualerex.emailpro.com;

import qualerex.emailpro.com.adapters.MyMainExpandableAdapter;
import qualerex.emailpro.com.adapters.MySnippetAdapter;
import qualerex.emailpro.com.cache.ColorPalette;
import qualerex.emailpro.com.database.EmailDatabase;
import qualerex.emailpro.com.interfaces.Account;
import qualerex.emailpro.com.interfaces.AccountListener;
import qualerex.emailpro.com.interfaces.MailAccount;
import qualerex.emailpro.com.interfaces.MailMessage;
import qualerex.emailpro.com.interfaces.MessageHeader;
import qualerex.emailpro.com.interfaces.NavItem;
import qualerex.emailpro.com.loaders.MessageListLoader;
import qualerex.emailpro.com.service.CancellableTask;
import qualerex.emailpro.com.service.EmailAccountConnector;
import qualerex.emailpro.com.service.SecureFileManager;
import app.usb.UsbMonitor;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.app.LoaderManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import javax.mail.Folder;
import javax.mail.Store;

/**
 * Main screen: the stored messages of all accounts, of one account or of one folder, grouped in
 * threads, with the account and folder drawer. Loader 1 lists every account's inbox, loader 2 one
 * account's inbox (arg "FilteredAccount") and loader 3 a folder (arg "FolderName", or the current
 * folder when absent).
 */
public class InboxList extends ExpandableListActivity implements
		LoaderManager.LoaderCallbacks, AccountListener {

	/**
	 * Static, so the shown folder survives recreation. It is compared case-insensitively with
	 * "Inbox" to pick the loader and the title.
	 */
	public static String currentFolderName = "Inbox";
	/**
	 * "" shows every account.
	 */
	public static String filterAccount = "";
	/**
	 * Read from the sortBy preference in onCreate, default 1, and passed to every
	 * MessageListLoader.
	 */
	public static int sortBy = 1;
	/**
	 * Together with groupExpandedState, the saved list place. The adapter saves it and
	 * resetListState clears it.
	 */
	public static int scrollPosition = 0;
	public static int scrollOffset = 0;
	public static boolean[] groupExpandedState;
	/**
	 * Set by a selection action, so the next list load keeps the scroll position.
	 */
	public static boolean keepScrollPosition = false;
	/**
	 * Replaced with a new empty list each time checkNewMail starts connectors.
	 */
	public static ArrayList fetchedList = new ArrayList();
	/**
	 * Holds only the connector started last by checkNewMail.
	 */
	public static EmailAccountConnector accountConnector;
	/**
	 * Null until onCreateOptionsMenu runs. checkNewMail starts nothing while it is null.
	 */
	public static MenuItem refreshMenuItem;
	/**
	 * The loader made last by onCreateLoader. onResume calls onContentChanged on it when a refresh
	 * was requested.
	 */
	public static MessageListLoader envelopeLoader;
	/**
	 * Unread counts keyed by account name. buildDrawerList shows a missing name as 0.
	 */
	public static HashMap<String, Integer> accountUnreadCounts = new HashMap<String, Integer>();
	public static NotificationManager notificationManager;
	/**
	 * Empty until loadFirmwareVersion runs. It is shown on the second line of the about dialog.
	 */
	public static String firmwareVersion = "";
	/**
	 * The account the mail reader is loading.
	 */
	public static String pendingAccount = "";
	/**
	 * True between onResume and onPause.
	 */
	public static boolean isForeground = false;
	/**
	 * Set by requestPreferenceRefresh and cleared by the first onResume that acts on it.
	 */
	public static boolean needsRefresh = false;
	public static Store mailStore;
	public static Folder currentFolder;
	/**
	 * Read and written only through isFetching and setFetching.
	 */
	private static boolean fetching = false;
	/**
	 * Acted on once in handleIntent, and only when the intent carries an Account.
	 */
	private static boolean fetchNewMail = false;
	/**
	 * Static like folderNames, so clearDrawers can empty both from outside. loadAccountsAndFolders
	 * refills them.
	 */
	private static ArrayList accountNames = new ArrayList();
	private static ArrayList folderNames = new ArrayList();

	Context context;
	EmailDatabase database;
	Resources resources;
	DrawerLayout drawerLayout;
	MyMainExpandableAdapter expandableAdapter;
	View footerView;
	View loadOlderButton;
	SwipeRefreshLayout swipeRefresh;
	CancellableTask mailService;
	String currentAccount = "";
	boolean isReply = false;
	private ListView drawerList;
	private ImageFlipDrawerToggle drawerToggle;
	private TextView titleView;
	/**
	 * Maps each account name to its colour index, its row id minus one. Message colours and drawer
	 * items both use it.
	 */
	private HashMap accountIndexes = new HashMap();
	private UsbMonitor usbMonitor;
	private String logTag = "InboxList";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inbox_list);

		context = this;
		resources = getResources();
		database = new EmailDatabase(context);
		// The sort order is read before any loader starts, since onCreateLoader passes it on.
		sortBy = PreferenceManager.getDefaultSharedPreferences(context).getInt("sortBy", 1);

		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayShowCustomEnabled(true);
		getActionBar().setCustomView(R.layout.inbox_list_actionbar);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		View actionBarView = getActionBar().getCustomView();
		titleView = (TextView) actionBarView.findViewById(R.id.inbox_title);
		// The sort button belongs to the custom action bar view, so it can only be wired after
		// setCustomView.
		actionBarView.findViewById(R.id.inbox_sort_button).setOnClickListener(new SortButtonClickListener(this));

		drawerLayout = (DrawerLayout) findViewById(R.id.inbox_drawer_layout);
		drawerList = (ListView) findViewById(R.id.inbox_drawer_list);
		drawerToggle = new ImageFlipDrawerToggle(this, drawerLayout,
				(ImageView) actionBarView.findViewById(R.id.inbox_drawer_arrow));
		// The toggle is the drawer's listener, so opening and closing keep its state in step.
		drawerLayout.setDrawerListener(drawerToggle);
		drawerList.setOnItemClickListener(new FolderClickListener(this));
		drawerList.setOnItemLongClickListener(new FolderLongClickListener(this));

		// Only ended by HideRefreshRunnable; pulling the list does not start a refresh.
		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.inbox_swipe_refresh);
		swipeRefresh.setEnabled(false);

		// Inflated against the list for its layout parameters, but not attached here.
		footerView = getLayoutInflater().inflate(R.layout.inbox_list_footer, getExpandableListView(), false);
		loadOlderButton = footerView.findViewById(R.id.inbox_load_older);
		loadOlderButton.setOnClickListener(new RefreshClickListener(this));

		getExpandableListView().setGroupIndicator(null);
		getExpandableListView().setOnItemLongClickListener(new MessageLongClickListener(this, (byte) 0));

		// The app context is set before the device calls below use SecureFileManager.
		SecureFileManager.setAppContext(context);
		// An inbox that replaces another (CLEAR_TOP) closes the key session the other opened, as
		// only the monitor that opened it can release it; this one opens the key again.
		SecureFileManager.closeDevice();
		startUsbMonitor();

		// Accounts are read before the default-account check, which tests accountNames.
		loadAccountsAndFolders();
		buildDrawerList();

		// With no default account left, one is picked.
		if (database.getDefaultAccount() == null && !accountNames.isEmpty()) {
			// The same array goes to the dialog and to its listener, so a tapped index maps back
			// to a name.
			String[] accounts = (String[]) accountNames.toArray(new String[accountNames.size()]);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.pref_change_default_account);
			builder.setItems(accounts, new DefaultAccountListener(this, accounts));
			builder.show();
		}

		// A recreated screen has handled its intent already.
		if (savedInstanceState == null)
			handleIntent(getIntent());

		// Runs on every create. initLoader reuses an existing loader with the same id, so a
		// recreated screen keeps its data.
		startListLoader();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return the new intent.
		setIntent(intent);
		handleIntent(intent);

		// The new intent may have changed the folder or filter, so the lists, drawer and loader
		// are rebuilt.
		loadAccountsAndFolders();
		buildDrawerList();
		// All three loaders are destroyed so initLoader builds a fresh one with new args rather
		// than reusing an old one.
		getLoaderManager().destroyLoader(1);
		getLoaderManager().destroyLoader(3);
		getLoaderManager().destroyLoader(2);
		startListLoader();
	}

	/**
	 * Share intents go on to the composer; FromAction (the key was attached while the composer or
	 * a message was open) is logged, as onResume looks for the key; a send notification opens its
	 * folder; after a login the store and Inbox folder it opened are read once.
	 */
	private void handleIntent(Intent intent) {
		String action = intent.getAction();

		// A send needs a MIME type and a sendto needs a scheme. && binds tighter than ||, so each
		// test belongs to its own action.
		if ((Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) && intent.getType() != null
				|| Intent.ACTION_SENDTO.equals(action) && intent.getScheme() != null) {
			// The copy keeps the action, data and extras; only the target class changes.
			Intent composeIntent = new Intent(intent);
			composeIntent.setClass(context, ComposeMail.class);
			startActivity(composeIntent);
		}

		if (intent.hasExtra("FromAction")) {
			Log.v(logTag, "From " + intent.getStringExtra("FromAction"));
		}

		if (intent.hasExtra("FromNotification")) {
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
					.cancel(intent.getIntExtra("FromNotification", 0));
			// The notification's folder becomes the shown folder and the filter is dropped, so
			// startListLoader picks loader 3 unless that folder is Inbox.
			currentFolderName = intent.getStringExtra("FolderFromNotification");
			filterAccount = "";
		}

		if (fetchNewMail && intent.hasExtra("Account")) {
			fetchNewMail = false;
			// The flag is cleared first, so a later intent does not load again. Posting to the
			// list's queue runs the load after the current setup returns.
			getExpandableListView().post(new AccountLoaderRunnable(this,
					(Account) intent.getParcelableExtra("Account")));
		}
	}

	/**
	 * The app's one USB key monitor; it reports to UsbStateReceiver.
	 */
	private void startUsbMonitor() {
		// The new monitor replaces the one SecureFileManager holds. onDestroy compares against
		// this instance before closing.
		usbMonitor = new UsbMonitor(this, new UsbStateReceiver(this), SecureFileManager.getMaxBufferSize());
		SecureFileManager.setUsbDevice(usbMonitor);
	}

	/**
	 * Starts the loader that matches the current folder and account filter.
	 */
	private void startListLoader() {
		Bundle args = new Bundle();

		// The folder wins over the filter. Folder "Sent" with filter "a@x" uses loader 3, Inbox
		// with that filter uses 2, and Inbox with "" uses 1.
		if (!currentFolderName.equalsIgnoreCase("Inbox")) {
			args.putString("FolderName", currentFolderName);
			getLoaderManager().initLoader(3, args, this);
		} else if (!filterAccount.equals("")) {
			args.putString("FilteredAccount", filterAccount);
			getLoaderManager().initLoader(2, args, this);
		} else {
			// Loader 1 gets no args, and onCreateLoader resets the filter and folder for it.
			getLoaderManager().initLoader(1, null, this);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Brings the toggle in line with the drawer state restored during creation.
		drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * A closed monitor (the key was handed to another app) cannot scan again, so a new one is made.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// closeDevice runs before the replacement is registered, so the old monitor is released
		// first.
		if (!SecureFileManager.isActive()) {
			SecureFileManager.closeDevice();
			startUsbMonitor();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		isForeground = true;
		SecureFileManager.setAppContext(context);
		// Looks for the key again, e.g. after the permission dialog or a key plugged in elsewhere.
		startNitroService();

		// Opening the inbox clears its new-mail notifications.
		if (currentFolderName.equalsIgnoreCase("Inbox")) {
			// Runs at once on this thread. It is given false and the current filter as they stand.
			new NotificationCancelRunnable(this, false, filterAccount).run();
		}

		if (needsRefresh) {
			// The flag is cleared first. The lists and drawer are then rebuilt, and the current
			// loader is told its content changed.
			needsRefresh = false;
			loadAccountsAndFolders();
			buildDrawerList();
			envelopeLoader.onContentChanged();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		isForeground = false;
		// Saving here lets the list return to the same place when it is rebuilt.
		saveScrollState();
	}

	/**
	 * Closes the monitor unless a newer inbox has made its own.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Compared by reference with the instance this activity made in startUsbMonitor.
		if (SecureFileManager.getUsbDevice() == usbMonitor)
			SecureFileManager.closeDevice();
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open drawer. Only a press with the drawer closed asks about
		// leaving, and ClearTempDataListener handles yes.
		if (drawerLayout.isDrawerOpen(drawerList)) {
			drawerLayout.closeDrawers();
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.inbox_exit_ask);
		builder.setPositiveButton(R.string.yes, new ClearTempDataListener(this));
		builder.setNegativeButton(R.string.no, null);
		builder.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The search view is built on the action bar's themed context so it matches the bar.
		SearchView searchView = new SearchView(getActionBar().getThemedContext());
		searchView.setOnQueryTextListener(new InboxSearchListener(this));
		// String resource ids double as item ids, so onOptionsItemSelected and
		// InboxMenuClickListener switch on the same R.string constants.
		MenuItem searchItem = menu.add(0, R.string.search, 0, R.string.search);
		searchItem.setIcon(android.R.drawable.ic_menu_search);
		searchItem.setActionView(searchView);
		searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
				| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		// Kept static and handed to each connector as its action item.
		refreshMenuItem = menu.add(0, R.string.inbox_refresh, 0, R.string.inbox_refresh);
		refreshMenuItem.setIcon(android.R.drawable.ic_popup_sync);
		refreshMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		MenuItem composeItem = menu.add(0, R.string.compose, 0, R.string.compose);
		composeItem.setIcon(android.R.drawable.ic_menu_edit);
		composeItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		// The overflow items are handled by InboxMenuClickListener, which switches on these ids.
		menu.add(0, R.string.create_folder, 0, R.string.create_folder);
		menu.add(0, R.string.add_account, 0, R.string.add_account);
		menu.add(0, R.string.edit_account, 0, R.string.edit_account);
		menu.add(0, R.string.remove_account, 0, R.string.remove_account);
		menu.add(0, R.string.settings, 0, R.string.settings);
		menu.add(0, R.string.about, 0, R.string.about);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button opens and closes the drawer.
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		switch (item.getItemId()) {
		case R.string.search:
			// Search goes to the default handling, since its action view expands itself.
			return super.onOptionsItemSelected(item);
		case R.string.inbox_refresh:
			checkNewMail();
			return true;
		case R.string.compose:
			Intent composeIntent = new Intent(context, ComposeMail.class);
			composeIntent.putExtra("ToCompose", "");
			composeIntent.putExtra("CurrentFolder", currentFolderName);
			startActivity(composeIntent);
			return true;
		default:
			// Every other id, the overflow items included, goes to a new InboxMenuClickListener.
			return new InboxMenuClickListener(this).onMenuItemClick(item);
		}
	}

	/**
	 * Starts one connector per account, or for the filtered account, to fetch new mail. The
	 * connectors report through onStatusChanged; the last one to finish ends the indicator.
	 */
	private void checkNewMail() {
		// A running fetch, or a menu not yet built, only shows a toast and starts nothing.
		if (isFetching() || refreshMenuItem == null) {
			Toast.makeText(context, R.string.still_loading, Toast.LENGTH_SHORT).show();
		} else if (!EmailDatabase.isNetworkAvailable(context)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setIconAttribute(android.R.attr.alertDialogIcon);
			builder.setTitle(R.string.network_error);
			builder.setMessage(R.string.open_network);
			builder.setPositiveButton(R.string.network_settings, new OpenSettingsDialogListener(this));
			builder.setNegativeButton(R.string.cancel, null);
			builder.show();
		} else {
			ArrayList accounts = new ArrayList();

			// With no filter every stored account is checked; with a filter only that account,
			// looked up by name.
			if (filterAccount.equals(""))
				accounts = database.getAccounts();
			else
				accounts.add(database.getAccount(filterAccount));

			fetchedList = new ArrayList();

			for (Object item : accounts) {
				Account account = (Account) item;

				// Each account gets its own connector on the thread pool executor, so the accounts
				// are fetched side by side rather than one after another.
				accountConnector = new EmailAccountConnector(context, this);
				accountConnector.setActivity(this);
				accountConnector.setActionMenuItem(refreshMenuItem);
				// The index picks the account's colour, as in the list.
				accountConnector.setAccount(account, database.getAccountRowId(account.fullUsername) - 1);
				accountConnector.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	/**
	 * Reads the account and user folder names, and each account's colour index.
	 */
	void loadAccountsAndFolders() {
		// New objects replace the old ones instead of being cleared, so a list handed out earlier
		// keeps its contents.
		accountNames = new ArrayList();
		accountIndexes = new HashMap();

		for (Object item : database.getAccounts()) {
			String name = ((Account) item).fullUsername;
			accountNames.add(name);
			// Row id minus one, so row id 1 gives colour index 0.
			accountIndexes.put(name, database.getAccountRowId(name) - 1);
		}

		folderNames = database.getFolderNames();
	}

	/**
	 * Fills the drawer: all accounts' inbox (icon 0), each account with its unread count, then the
	 * folders (icon 1) with their message counts as "Name (n)".
	 */
	void buildDrawerList() {
		ArrayList items = new ArrayList();

		// The rows keep this order: a header, the all-accounts inbox, each account, a second
		// header, the four default folders, then the user folders.
		items.add(new NavItem(getString(R.string.account)));
		items.add(new NavItem(0, getString(R.string.inbox)));

		for (Object name : accountNames) {
			Integer count = accountUnreadCounts.get(name);
			// An account with no stored unread count shows 0.
			items.add(new NavItem((String) name, count == null ? 0 : count,
					(Integer) accountIndexes.get(name)));
		}

		items.add(new NavItem(getString(R.string.folders)));

		String[] defaultFolders = {getString(R.string.drafts), getString(R.string.outbox),
				getString(R.string.sent), getString(R.string.trash)};

		for (String folder : defaultFolders) {
			// A Drafts folder holding 3 messages shows as "Drafts (3)".
			items.add(new NavItem(1, folder + " (" + database.countMessages(folder, "") + ")"));
		}

		for (Object folder : folderNames) {
			items.add(new NavItem(1, folder + " (" + database.countMessages((String) folder, "") + ")"));
		}

		drawerList.setAdapter(new MySnippetAdapter(context, items));
	}

	void saveScrollState() {
		// Does nothing before the first load has made an adapter.
		if (expandableAdapter != null)
			expandableAdapter.saveScrollState();
	}

	void showAboutDialog() {
		String version = "";

		try {
			// If the package is not found, the version stays "" and the dialog still opens.
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.about);
		// The firmware line stays empty until loadFirmwareVersion has run.
		builder.setMessage(getString(R.string.app_name) + " " + version + "\n" + firmwareVersion);
		builder.setNeutralButton(R.string.ok, null);
		builder.show();
	}

	/**
	 * Shows a USB key state text.
	 */
	void notifyDeviceState(Context context, String state) {
		Toast.makeText(context, state, Toast.LENGTH_LONG).show();
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		String selection = null;
		String[] selectionArgs = null;

		// The loader id also rewrites the static state. 2 forces Inbox with the given account, 3
		// keeps the current folder when none is passed, and 1 resets both.
		if (id == 2) {
			filterAccount = args.getString("FilteredAccount");
			currentFolderName = "Inbox";
		} else if (id == 3) {
			if (args != null && args.getString("FolderName") != null)
				currentFolderName = args.getString("FolderName");
		} else {
			filterAccount = "";
			currentFolderName = "Inbox";
		}

		// The filter applies to every loader. A folder view made while a filter is set shows only
		// that account's messages in the folder.
		if (!filterAccount.equals("")) {
			selection = "fullUsername=?";
			selectionArgs = new String[]{filterAccount};
		}

		// envelopeLoader always points at the newest loader.
		envelopeLoader = new MessageListLoader(context, database, selection,
				selectionArgs, sortBy, currentFolderName);
		return envelopeLoader;
	}

	/**
	 * Groups the rows into threads by account and subject without its reply or forward prefix,
	 * the way the adapter looks them up.
	 */
	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// The loader's result is a list of MailAccount rows, cast unchecked.
		ArrayList<MailAccount> messages = (ArrayList<MailAccount>) data;

		// After a selection action the list keeps its place.
		if (keepScrollPosition)
			saveScrollState();

		// A new adapter is built on every load. The old one's place was saved above only when
		// keepScrollPosition is set.
		expandableAdapter = new MyMainExpandableAdapter(this, context);
		expandableAdapter.setFolder(currentFolderName);
		expandableAdapter.setFilteredAccount(filterAccount);
		expandableAdapter.setListView(getExpandableListView());

		ArrayList<MessageHeader> mergedHeaders = new ArrayList<MessageHeader>();
		HashMap<String, ArrayList<MailMessage>> mergedChild = new HashMap<String, ArrayList<MailMessage>>();
		ArrayList<MailMessage> groupList = new ArrayList<MailMessage>();
		HashMap<String, Integer> unreadCounts = new HashMap<String, Integer>();

		// Rows whose account is not in accountIndexes are skipped. Their sent dates are collected
		// for deletion after the loop.
		ArrayList<String> badDbIds = new ArrayList<String>();
		String badDbAccountId = "";
		boolean badDbDetected = false;

		for (MailAccount tmpMessage : messages) {
			HashMap<String, MailMessage> envelopeMap = new HashMap<String, MailMessage>();
			int colorIndex = 0;

			try {
				// For an unknown account get returns null, and unboxing it throws
				// NullPointerException. The catch treats that as a removed account.
				colorIndex = (Integer) accountIndexes.get(tmpMessage.getAccountId());
			} catch (Exception e) {
				// message belongs to an account that no longer exists
				badDbAccountId = tmpMessage.getAccountId();
				badDbIds.add(tmpMessage.getSentDate());
				badDbDetected = true;
				continue;
			}

			MailMessage newMessage = new MailMessage();

			newMessage.setAccountId(tmpMessage.getAccountId());
			newMessage.setSenderAddress(tmpMessage.getSenderAddress());
			newMessage.setReadFlag(tmpMessage.getReadFlag());
			newMessage.setSenderOrRecipients(tmpMessage.getSenderOrRecipients());
			// The sent date serves as the message id.
			newMessage.setMessageId(tmpMessage.getSentDate());
			newMessage.setAttachmentFlag(tmpMessage.getAttachmentFlag());
			// The colour is the account's index into ColorPalette.colors.
			newMessage.setColorTag(ColorPalette.colors[colorIndex]);
			newMessage.setEncryptedFlag(tmpMessage.getEncryptedFlag());
			newMessage.setDecryptedFlag(tmpMessage.getDecryptedFlag());
			newMessage.setFolderName(tmpMessage.getFolderName());
			newMessage.setStarFlag(tmpMessage.getStarFlag());
			newMessage.setMessageSubject(tmpMessage.getSubject());
			newMessage.setRead(false);
			newMessage.setAttachmentNames(tmpMessage.getAttachmentNames());
			newMessage.setTooLarge(tmpMessage.isTooLarge());
			envelopeMap.put("EnvelopeWithNoContent", newMessage);

			// isRead 0 is unread
			if (tmpMessage.getReadFlag() == 0) {
				// Counts unread rows per account id; three unread rows of one account give 3.
				Integer unread = unreadCounts.get(tmpMessage.getAccountId());
				unreadCounts.put(tmpMessage.getAccountId(), unread == null ? 1 : unread + 1);
			}

			MessageHeader newHeader = new MessageHeader();
			String newSubject = tmpMessage.getSubject();

			// Only one prefix is removed, and only these four spellings with a space. "Re: Fwd:
			// Hi" becomes "Fwd: Hi", while "re: Hi" stays as it is.
			if (newSubject.startsWith("Re: ") || newSubject.startsWith("RE: ")
					|| newSubject.startsWith("Fwd: ")
					|| newSubject.startsWith("FWD: ")) {

				// The first ": " ends the prefix, so the rest starts two characters after it.
				int indexOf = newSubject.indexOf(": ");
				int lastIndex = newSubject.length();
				newSubject = newSubject.substring(indexOf + 2, lastIndex);
			}

			// Threads are per account, so the same subject in two accounts makes two groups.
			String newSender = tmpMessage.getAccountId();
			newHeader.setSender(newSender);
			newHeader.setSubject(tmpMessage.getSubject());
			ArrayList<MailMessage> groupChildren;

			// A header already seen adds the row to that thread's children. A new header also adds
			// an envelope and a group entry.
			if (mergedHeaders.contains(newHeader)) {
				if (mergedChild.get(newSender + newSubject) != null) {
					groupChildren = mergedChild.get(newSender + newSubject);
					// Removing and putting back leaves the same list under the key, and the
					// adapter gets the grown list each time.
					mergedChild.remove(newSender + newSubject);
				} else {
					groupChildren = new ArrayList<MailMessage>();
				}

				groupChildren.add(newMessage);
				mergedChild.put(newSender + newSubject, groupChildren);
				expandableAdapter.putChildren(newSender + newSubject, groupChildren);
			} else {
				expandableAdapter.addEnvelope(envelopeMap);
				groupList.add(newMessage);
				mergedHeaders.add(newHeader);
				groupChildren = new ArrayList<MailMessage>();
				groupChildren.add(newMessage);
				mergedChild.put(newSender + newSubject, groupChildren);
				expandableAdapter.putChildren(newSender + newSubject, groupChildren);
			}
		}

		setListAdapter(expandableAdapter);
		// One envelope per thread, so the row id list a message opens with has each row once.
		expandableAdapter.setEnvelopes(groupList);

		if (badDbDetected) {
			// Runs once after the loop with the current folder, the last bad account id seen, and
			// every bad row id.
			database.deleteMessagesAsync(currentFolderName, badDbAccountId, badDbIds);
		}

		// The adapter handles both group and child clicks.
		getExpandableListView().setOnGroupClickListener(expandableAdapter);
		getExpandableListView().setOnChildClickListener(expandableAdapter);

		// The inbox loaders give the drawer its unread counts; a folder view rebuilds its folder counts.
		if (loader.getId() != 3) {
			for (Object name : accountNames) {
				if (filterAccount.equals("") || filterAccount.equals(name)) {
					Integer unread = unreadCounts.get(name);
					// Runs at once on this thread, once per shown account; an account with no
					// unread rows gets 0.
					new FolderCountUpdater(this, (String) name, unread == null ? 0 : unread).run();
				}
			}
		} else
			buildDrawerList();

		// The title follows the same order as the loader choice: the folder name, then the
		// filtered account, then Inbox.
		if (!currentFolderName.equalsIgnoreCase("Inbox"))
			titleView.setText(currentFolderName);
		else if (!filterAccount.equals(""))
			titleView.setText(filterAccount);
		else
			titleView.setText(R.string.inbox);

		// Older mail can be loaded into the inbox while nothing is being fetched and a shown
		// account has not been read to its end ("isReadAll", as the connectors read it).
		boolean olderLeft = false;
		for (Object name : accountNames) {
			if (filterAccount.equals("") || filterAccount.equals(name))
				olderLeft |= !getSharedPreferences((String) name, Context.MODE_PRIVATE).getBoolean("isReadAll", true);
		}

		// During a fetch in the Inbox with older mail left, neither branch runs and the button
		// keeps its current visibility.
		if (!isFetching() && currentFolderName.equalsIgnoreCase("Inbox") && olderLeft) {
			loadOlderButton.setVisibility(View.VISIBLE);
			new FooterShowRunnable(this).run();
		} else if (!currentFolderName.equalsIgnoreCase("Inbox") || !olderLeft) {
			loadOlderButton.setVisibility(View.GONE);
		}

		// Posted so it runs after this callback returns, with the new adapter in place.
		getExpandableListView().post(new RestoreSelectionRunnable(this));
		Log.i(logTag, "Done listitemadapter");
	}

	@Override
	public void onLoaderReset(Loader loader) {
		Log.v(logTag, "Loader reset");
	}

	@Override
	public void onItemsLoaded(ArrayList results) {
	}

	@Override
	public void onItemsRemoved(ArrayList results) {
	}

	@Override
	public void onDownloadStarted() {
	}

	/**
	 * Called from the fetching threads: 0 a load started (message is the account), 1 one message
	 * was stored, 3 fetching finished, 4 the mail reader is done. 3 and 4 are posted so they run
	 * after the task has cleared the fetching flag.
	 */
	@Override
	public void onStatusChanged(int statusCode, String message, int leftCount) {
		switch (statusCode) {
		case 0:
			pendingAccount = message;
			break;
		case 1:
			// runOnUiThread is needed because the caller is a worker thread. Status 1 arrives once
			// per stored message, so this is queued once per message.
			runOnUiThread(new ContentChangedRunnable());
			break;
		case 3:
			getExpandableListView().post(new HideRefreshRunnable(this));
			break;
		case 4:
			getExpandableListView().post(new FooterShowRunnable(this));
			break;
		default:
			break;
		}
	}

	public static boolean isFetching() {
		return fetching;
	}

	public static void setFetching(boolean isFetching) {
		// Read by checkNewMail and onLoadFinished; changed only through this method.
		fetching = isFetching;
	}

	/**
	 * Set by the login: true when the store and folder it opened are to be read on start.
	 */
	public static void setFetchNewMail(boolean fetch) {
		fetchNewMail = fetch;
	}

	public static void setMailStore(Store store) {
		mailStore = store;
	}

	public static void setCurrentFolder(Folder folder) {
		currentFolder = folder;
	}

	public static void clearDrawers() {
		// Clears the lists in place, so anything holding them sees them empty until
		// loadAccountsAndFolders replaces them.
		accountNames.clear();
		folderNames.clear();
	}

	public static void resetListState() {
		// Makes the next list open at its top with no saved expansion state.
		scrollOffset = 0;
		scrollPosition = 0;
		groupExpandedState = null;
		keepScrollPosition = false;
	}

	public static void switchToDefaultInbox() {
		// Makes the next startListLoader choose loader 1.
		currentFolderName = "Inbox";
		filterAccount = "";
	}

	/**
	 * Makes the USB key monitor look for the key.
	 */
	public static void startNitroService() {
		// onCreate has registered a monitor through startUsbMonitor before onResume calls this, so
		// getUsbDevice has one to return.
		SecureFileManager.getUsbDevice().handleStatusIntent(null);
	}

	/**
	 * The key's source is its firmware number.
	 */
	public static void loadFirmwareVersion() {
		firmwareVersion = SecureFileManager.getCipherDevice().getSource();
	}

	/**
	 * An account setting changed: the inbox reloads when it is shown again.
	 */
	public static void requestPreferenceRefresh() {
		needsRefresh = true;
	}
}
