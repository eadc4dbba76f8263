/*
 * Runnable that cancels mail notifications by tag and id. The tag is an account username, and the
 * id is 1001 plus that username's position in the username preferences' iteration order. Depending
 * on its arguments, it clears every account's notification or one account's.
 */
package qualerex.emailpro.com;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

final class NotificationCancelRunnable implements Runnable
{
	private InboxList list;
	private final String tag;
	private final boolean cancelAll;

	NotificationCancelRunnable(InboxList list, boolean cancelAll, String tag)
	{
		this.list = list;
		this.cancelAll = cancelAll;
		this.tag = tag;
	}

	@Override
	public void run()
	{
		int position = 0;

		InboxList.notificationManager = (NotificationManager) list.context.getSystemService(Context.NOTIFICATION_SERVICE);
		SharedPreferences userNamedb = list.context.getSharedPreferences(list.context.getString(R.string.username_file_key), Context.MODE_PRIVATE);
		Map<String, ?> allEntries = userNamedb.getAll();
		String[] array = new String[allEntries.entrySet().size()];
		int i = 0;

		for (Map.Entry<String, ?> entry : allEntries.entrySet())
		{
			array[i] = entry.getKey();
			i++;
		}

		if (cancelAll)
		{
			InboxList.switchToDefaultInbox();

			// With cancelAll, notifications are cleared only if the switch to the default inbox
			// leaves the current folder named Inbox, ignoring case.
			if (InboxList.currentFolderName.equalsIgnoreCase("Inbox"))
			{
				for (String str : array)
				{
					InboxList.notificationManager.cancel(str, 1001 + position);
					position++;
				}
			}
		}
		else if (tag.equals(""))
		{
			// An empty tag cancels every account's notification without switching folders.
			for (String string : array)
			{
				InboxList.notificationManager.cancel(string, 1001 + position);
				position++;
			}
		}
		else
		{
			// For a given tag the id follows its key position. With keys a, b and c, tag b gives
			// 1002. A tag that is not among the keys falls back to 1001.
			int id = 0;
			position = 0;
			for (String string : array)
			{
				if (string.equals(tag))
				{
					id = position;
				}
				position++;
			}
			InboxList.notificationManager.cancel(tag, 1001 + id);
		}
	}
}
