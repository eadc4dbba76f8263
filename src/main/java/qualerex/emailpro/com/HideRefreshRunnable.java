/*
 * Runnable that clears the refresh indicators once no fetch is running. It hides the load-older
 * button, removes the refresh item's action view, stops the swipe spinner and signals the envelope
 * loader.
 */
package qualerex.emailpro.com;

import android.view.View;

final class HideRefreshRunnable implements Runnable
{
    private InboxList list;

    HideRefreshRunnable(InboxList list)
    {
        this.list = list;
    }

    @Override
    public void run()
    {
        if (!InboxList.isFetching())
        {
            list.loadOlderButton.setVisibility(View.GONE);
            InboxList.refreshMenuItem.collapseActionView();
            InboxList.refreshMenuItem.setActionView(null);
            list.swipeRefresh.setRefreshing(false);
            InboxList.envelopeLoader.onContentChanged();
        }
    }
}
