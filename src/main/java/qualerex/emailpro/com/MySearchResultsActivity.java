/*
 * Shows messages matching a search query in an expandable list, grouped by account and subject.
 * onCreate maps every account in the username preferences file to a colour index. handleIntent
 * then reads the query, account, folder and sort type from the search intent, builds the adapter
 * and restarts loader 1 with the query. onCreateLoader turns the query into an SQL WHERE clause
 * for MessageListLoader. onLoadFinished converts each row into a MailMessage, files it under its
 * group, and hands rows whose account is gone to deleteMessagesAsync.
 */
package qualerex.emailpro.com;

import qualerex.emailpro.com.adapters.MyMainExpandableAdapter;
import qualerex.emailpro.com.cache.ColorPalette;
import qualerex.emailpro.com.database.EmailDatabase;
import qualerex.emailpro.com.interfaces.MailAccount;
import qualerex.emailpro.com.interfaces.MailMessage;
import qualerex.emailpro.com.interfaces.MessageHeader;
import qualerex.emailpro.com.loaders.MessageListLoader;

import android.app.ExpandableListActivity;
import android.app.LoaderManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MySearchResultsActivity extends ExpandableListActivity implements
		LoaderManager.LoaderCallbacks<ArrayList<MailAccount>> {
	private Context context;
	private EmailDatabase accountDb;
	private String currentFolder = "";
	private TextView resultCountView;
	private MessageListLoader searchLoader;
	private MyMainExpandableAdapter resultsAdapter;
	private String userName = "";
	private int sortType = 0;
	private Map<String, ?> accountPrefs;
	private String logTag = "MSRA";
	/**
	 * Maps each full username to its database row id minus one, which indexes ColorPalette.colors;
	 * for example, row id 1 gives colour 0.
	 */
	private Map accountIndexes = new HashMap();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_results);

		context = this;
		accountDb = new EmailDatabase(context);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		resultCountView = (TextView) findViewById(R.id.txtQuery);
		SharedPreferences getPrefs = context.getSharedPreferences(
				getString(R.string.username_file_key), Context.MODE_PRIVATE);
		accountPrefs = getPrefs.getAll();
		accountIndexes = new HashMap();

		for (Map.Entry<String, ?> entry : accountPrefs.entrySet()) {
			String tmpKey = entry.getKey();
			int tmpIntValue = accountDb.getAccountRowId(tmpKey);
			accountIndexes.put(tmpKey, tmpIntValue - 1);
		}

		handleIntent(getIntent());
		getExpandableListView().setGroupIndicator(null);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent comes first because handleIntent reads the extras through getIntent. Without
		// it, a new search would use the extras of the intent that started the activity.
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		// Only ACTION_SEARCH intents start a search; any other intent leaves the current list as
		// it is.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			getActionBar().setTitle(getString(R.string.search) + ": " + query);
			
			userName = getIntent().getExtras().getString("UserName");
			currentFolder = getIntent().getExtras()
					.getString("CurrentFolder");
			sortType = getIntent().getExtras().getInt("SortType");
			resultsAdapter = new MyMainExpandableAdapter(this, context);
			resultsAdapter.setFolder(currentFolder);
			resultsAdapter.setListView(getExpandableListView());
			resultsAdapter.disableSelection();
			getExpandableListView().setOnGroupClickListener(resultsAdapter);
			getExpandableListView().setOnChildClickListener(resultsAdapter);

			Bundle searchBundle = new Bundle();
			searchBundle.putString("Query", query);
			// restartLoader discards any earlier loader with id 1, so a new query replaces the old
			// results instead of reusing them.
			getLoaderManager().restartLoader(1, searchBundle, this);
		}
	}

	@Override
	public android.content.Loader<ArrayList<MailAccount>> onCreateLoader(
			int id, Bundle args) {

		String query = "";
		
		// A null args bundle throws inside the try and leaves the query empty. Every LIKE pattern
		// then becomes '%%', which matches all non-null column values.
		try {
			query = args.getString("Query");
		}
		catch(Exception e){}
		
		String searchQuery = ""; 
			
		boolean simpleSearch = false;

		// A non-empty user name limits the search to that account, with single quotes doubled. The
		// OR terms are later closed in parentheses, so the account condition applies to all of
		// them.
		if (!userName.equals("")) {
			searchQuery += "fullUsername='" + userName.replace("'", "''") + "' AND (";
			simpleSearch = true;
		}
		
		// strip MIME encoded-word markers from the query
		if(query.startsWith("=?UTF-8?B?") || query.startsWith("=?UTF-8?Q?")) {
			// Both prefixes are ten characters long, so the text after them is kept up to the
			// closing ?=. For example, =?UTF-8?B?abc?= becomes abc.
			query = query.substring(10);
			query = query.substring(0,query.indexOf("?="));
		}
		
		// Doubling each quote keeps a quote in the query from ending the SQL string literal.
		if(query.contains("'")) {
			query = query.replace("'","''");
		}
		
		// Sent, Outbox and Drafts rows name the other party under recipients (no sender column).
		String senderColumn = currentFolder.equalsIgnoreCase("Sent") || currentFolder.equalsIgnoreCase("Outbox")
				|| currentFolder.equalsIgnoreCase("Drafts") ? "recipients" : "sender";

		// The term is matched in the sender or recipients column, the address, all recipients and
		// the subject.
		searchQuery += senderColumn + " LIKE '%" + query + "%'"
				+ "OR emailAddress LIKE '%" + query + "%'"
				+ "OR allTo LIKE '%" + query + "%'"
				+ "OR messageSubject LIKE '%" + query + "%'"
				+ "OR messageSubject LIKE '%"
				+ Charset.forName("UTF-8").encode(query) + "%'";

		if (simpleSearch) {
			searchQuery += ")";
		}
		Log.v("MySearch", "Query " + searchQuery);
		// The loader receives the finished clause together with the sort type and folder taken
		// from the intent.
		searchLoader = new MessageListLoader(context, accountDb, searchQuery,
				null, sortType, currentFolder);
		return searchLoader;
	}

	@Override
	public void onLoadFinished(
			android.content.Loader<ArrayList<MailAccount>> loader,
			ArrayList<MailAccount> data) {


		// The count includes every returned row, even rows skipped below because their account is
		// gone.
		resultCountView.setText(getString(R.string.found) + ": "
				+ data.size());
		ArrayList<MessageHeader> mergedHeaders = new ArrayList<MessageHeader>();
		HashMap<String, ArrayList<MailMessage>> mergedChild = new HashMap<String, ArrayList<MailMessage>>();
		ArrayList<MailMessage> messageList = new ArrayList<MailMessage>();
		resultsAdapter.setFolder(currentFolder);
		resultsAdapter.setListView(getExpandableListView());

		// Rows whose account is no longer in the username file are collected here and passed on
		// for deletion after the list is built.
		ArrayList<String> badDbIds = new ArrayList<String>();
		String badDbAccountId = "";
		boolean badDbDetected = false;

		for (MailAccount tmpMessage : data) {
			HashMap<String, MailMessage> envelopeMap = new HashMap<String, MailMessage>();
			int colorIndex = 0;
			
			try {
				// The map returns null for an unknown account, and unboxing that null into an int
				// throws. The catch therefore records the row and skips it.
				colorIndex = (Integer) accountIndexes.get(tmpMessage
						.getAccountId());
			} catch (Exception e) {
				// message belongs to an account that no longer exists
				badDbAccountId = tmpMessage.getAccountId();
				badDbIds.add(tmpMessage.getSentDate());
				badDbDetected = true;
				continue;
			}

			// getSentDate supplies the value used both as the message id and as the key for
			// deletion.
			String messageId = tmpMessage.getSentDate();

			MailMessage newMessage = new MailMessage();
			
			newMessage.setAccountId(tmpMessage.getAccountId());
			newMessage.setSenderAddress(tmpMessage.getSenderAddress());
			newMessage.setReadFlag(tmpMessage.getReadFlag());
			newMessage.setSenderOrRecipients(tmpMessage.getSenderOrRecipients());
			newMessage.setMessageId(messageId);
			newMessage.setAttachmentFlag(tmpMessage.getAttachmentFlag());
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
			messageList.add(newMessage);

			MessageHeader newHeader = new MessageHeader();
			String newSubject = tmpMessage.getSubject();
			
			// Strips one reply or forward prefix for the grouping key: "Re: Hello" becomes
			// "Hello", but "Re: Fwd: Hello" becomes "Fwd: Hello".
			if (newSubject.startsWith("Re: ") || newSubject.startsWith("RE: ")
					|| newSubject.startsWith("Fwd: ")
					|| newSubject.startsWith("FWD: ")) {

				int indexOf = newSubject.indexOf(": ");
				int lastIndex = newSubject.length();
				newSubject = newSubject.substring(indexOf + 2, lastIndex);
			}
			
			// The group key is the account id plus the stripped subject, so matching subjects in
			// different accounts stay in separate groups.
			String newSender = tmpMessage.getAccountId();
			newHeader.setSender(newSender);
			newHeader.setSubject(tmpMessage.getSubject());
			ArrayList<MailMessage> groupChildren;

			// List.contains compares with MessageHeader.equals. When a matching header exists, the
			// message joins that group's child list; otherwise it opens a new group with its own
			// envelope.
			if (mergedHeaders.contains(newHeader)) {
				if (mergedChild.get(newSender + newSubject) != null) {

					groupChildren = mergedChild
							.get(newSender + newSubject);
					// After the remove and put, the map again holds a single list under the key,
					// and the adapter is given that same updated list.
					mergedChild.remove(newSender + newSubject);
				} 
				else {
					groupChildren = new ArrayList<MailMessage>();
				}
				
				groupChildren.add(newMessage);
				mergedChild.put(newSender + newSubject, groupChildren);
				resultsAdapter.putChildren(newSender + newSubject,
						groupChildren);
			} 
			else {
				resultsAdapter.addEnvelope(envelopeMap);
				mergedHeaders.add(newHeader);
				groupChildren = new ArrayList<MailMessage>();
				groupChildren.add(newMessage);
				mergedChild.put(newSender + newSubject, groupChildren);
				resultsAdapter.putChildren(newSender + newSubject,
						groupChildren);
			}
		}
		// The adapter is attached only after every group is filled, and setEnvelopes then receives
		// all kept messages in load order.
		setListAdapter(resultsAdapter);	
		resultsAdapter.setEnvelopes(messageList);

		if (badDbDetected) {
			// Deletion targets the current folder and is handed the account id and the list of
			// message ids collected above.
			accountDb.deleteMessagesAsync(currentFolder, badDbAccountId,
					badDbIds);
		}

		getExpandableListView().setOnGroupClickListener(resultsAdapter);
		getExpandableListView().setOnChildClickListener(resultsAdapter);
		Log.i(logTag, "Done listitemadapter");

	}

	@Override
	public void onLoaderReset(Loader<ArrayList<MailAccount>> loader) {
		// Only logs; the adapter keeps showing the last results.
		Log.v(logTag, "Loader reset");
	}
}
