/*
 * Handles a folder choice from a dialog by moving the open message there, then moving on. Sent and
 * Inbox use addMessage, Trash uses insertTrashMessage, and any other name goes to insertMessage
 * under that name. Each branch then deletes the row from currentFolder. Afterwards it signals a
 * content change and opens the next message if more than one row id remains; otherwise it removes
 * the index and goes back.
 */
package qualerex.emailpro.com;

import android.content.DialogInterface;
import android.util.Log;

final class MessageMoveListener implements DialogInterface.OnClickListener
{
    private final String[] items;
    private MessageActivity activity;

    MessageMoveListener (final MessageActivity activity, final String[] items)
    {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        // Resetting these static fields drops InboxList's saved group expansion and scroll
        // position.
        InboxList.groupExpandedState = null; InboxList.scrollOffset = 0; InboxList.scrollPosition = 0;
        String item = items[which]; // Extract the name of the folder clicked

        // The choice is matched case-insensitively against localized labels, so a custom folder
        // whose name equals the Sent, Trash or Inbox label takes that branch.
        if (item.equalsIgnoreCase(activity.getString(R.string.sent)))
        {
            // The copy runs before the delete, so a failed delete leaves a duplicate rather than
            // losing the message.
            activity.database.addMessage(activity.envelope, "Sent");
            activity.database.deleteMessageById(activity.rowid, activity.currentFolder);
            Log.i(activity.logTag, activity.currentFolder + " num:" + activity.rowid + " moved");
        }
        else if (item.equalsIgnoreCase(activity.getString(R.string.trash)))
        {
            activity.database.insertTrashMessage(activity.envelope);
            activity.database.deleteMessageById(activity.rowid, activity.currentFolder);
            Log.i(activity.logTag, "Moving rowid " + activity.rowid);
        }
        else if (item.equalsIgnoreCase(activity.getString(R.string.inbox)))
        {
            activity.database.addMessage(activity.envelope, "Inbox");
            activity.database.deleteMessageById(activity.rowid, activity.currentFolder);
        }
        else
        {
            activity.database.insertMessage(item, activity.envelope);
            activity.database.deleteMessageById(activity.rowid, activity.currentFolder);
        }

        activity.notifyContentChanged();

        // With two or more row ids the listener advances to the next message; with one or with a
        // null list it closes the view.
        if (activity.rowidList != null && activity.rowidList.size() > 1)
        {
            activity.removeNextIndexAndMenuItem();
            activity.onOptionsItemSelected(activity.nextMenuItem);
        }
        else
        {
            activity.removeIndex();
            activity.onBackPressed();
        }
    }
}
