/*
 * Runnable that reapplies the inbox's saved list state. It expands each group whose saved flag is
 * true, then scrolls to the saved position and offset.
 */
package qualerex.emailpro.com;

import android.util.Log;

final class RestoreSelectionRunnable implements Runnable
{
    private InboxList list;

    RestoreSelectionRunnable(InboxList list)
    {
        this.list = list;
    }

    @Override
    public void run()
    {
        try
        {
            if (InboxList.groupExpandedState != null)
            {
                // Index i is used as the group position, so the saved array must follow the
                // adapter's current group order.
                for (int i = 0; i < InboxList.groupExpandedState.length; i++)
                {
                    if (InboxList.groupExpandedState[i])
                    {
                        list.getExpandableListView().expandGroup(i);
                    }
                }
            }
            else
            {
                Log.v("InboxList", "Array is null");
            }
            Log.v("InboxList", "Indeces: " + InboxList.scrollPosition + ":" + InboxList.scrollOffset);
            // The offset is the pixel distance of that item's top from the list's top. A negative
            // value leaves the item partly scrolled off: position 12 with offset -30 puts item
            // 12's top 30 px above the list's top edge.
            list.getExpandableListView().setSelectionFromTop(InboxList.scrollPosition, InboxList.scrollOffset);
        }
        catch (Exception e)
        {
            Log.v("InboxList", "Cant load in asynctask");
        }
        finally
        {
            // Saved state is always cleared and keepScrollPosition reset, so it is applied at most once,
            // even after an exception.
            InboxList.groupExpandedState = null;
            InboxList.scrollOffset = 0;
            InboxList.scrollPosition = 0;
            InboxList.keepScrollPosition = false;
            Log.v("InboxList", "isfromcallback false");
        }
    }
}
