/*
 * Background task that removes one account and then restarts the app on a suitable screen.
 * accountName, context and the entry map (through setEntries) must be set before execute.
 * onPreExecute builds the result intent and a progress dialog from context. doInBackground deletes
 * the account and picks the intent's target. onPostExecute closes the dialog, starts that target
 * with the activities above it cleared and finishes the inbox.
 */
package qualerex.emailpro.com;

import qualerex.emailpro.com.cache.MailStorage;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

final class RemoveAccountTask extends AsyncTask
{
	String accountName = "";
	Context context;

	private ProgressDialog progress;
	private int entryCount = 0;
	private InboxList inbox;
	private Map entries;
	private Intent resultIntent;

	@Override
	protected final Object doInBackground(Object[] params)
	{
		return deleteAccount();
	}

	@Override
	protected final void onPostExecute(Object result)
	{
		super.onPostExecute(result);

		progress.dismiss();
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		inbox.startActivity(resultIntent);
		inbox.finish();
	}

	RemoveAccountTask(InboxList list)
	{
		super();
		this.inbox = list;
	}

	public final void setEntries(Map entries)
	{
		this.entries = entries;
		entryCount = entries.size();
	}

	@Override
	protected final void onPreExecute()
	{
		super.onPreExecute();

		resultIntent = new Intent();
		progress = new ProgressDialog(context);
		progress.setMessage(inbox.getString(R.string.removing_account));
		progress.show();
	}

	private Integer deleteAccount()
	{
		// cancel fetching;
		try
		{
			// Cancelling the account connector may throw; the exception is only printed and the
			// deletion goes on.
			InboxList.accountConnector.cancel(true);
			InboxList.accountConnector.setPendingFolder(accountName);
			Log.v("InboxList", "EAC cancelled");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// The inbox's mail loader is cancelled only when its pending account is the one being
		// removed.
		if (InboxList.pendingAccount.equals(accountName))
		{
			try
			{
				Log.v("InboxList", "ELoader cancelled");
				inbox.mailService.cancel(true);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		Log.i("InboxList", "Deleting account");

		// delete in database remove account
		inbox.database.deleteAccount(accountName);

		MailStorage.deleteDefaultFolders(inbox.context, accountName);
		// reset unread counts
		InboxList.accountUnreadCounts = new HashMap<String, Integer>();

		// entryCount is the map size taken in setEntries. 0 leads to CreateAccount. 1 makes that
		// single key the default account and resets the filter and folder to Inbox. 2 or more just
		// return to the inbox.
		if (entryCount <= 0)
		// deleted last account create account
		{
			Log.i("InboxList", "Preference is now empty");

			// clear mail item
			MailStorage.deleteItems(inbox.context, "Drafts", "", "");

			StringUtil.fetchSequence = 0;
			resultIntent.setClass(inbox, CreateAccount.class);
		}
		else if (entryCount < 2)
		// has one account switch to other account
		{
			StringUtil.fetchSequence = 0;
			for (Object object : entries.entrySet())
			{
				String key = (String) ((Map.Entry) object).getKey();
				inbox.database.setDefaultAccount(key);
			}
			InboxList.filterAccount = "";
			InboxList.currentFolderName = "Inbox";
			InboxList.clearDrawers();
			resultIntent.setClass(inbox.context, InboxList.class);
		}
		else
		{
			StringUtil.fetchSequence = 0;
			resultIntent.setClass(inbox.context, InboxList.class);
			InboxList.clearDrawers();
		}

		return null;
	}

}
