/*
 * Runnable that makes sure the inbox list shows its footer view.
 */
package qualerex.emailpro.com;

import android.view.View;

final class FooterShowRunnable implements Runnable
{
    private InboxList list;

    FooterShowRunnable(InboxList list)
    {
        this.list = list;
    }

    @Override
    public void run()
    {
        // The footer is added only while the list has no footer, so repeated runs never add it
        // twice.
        if (list.getExpandableListView().getFooterViewsCount() <= 0)
        {
            list.getExpandableListView().addFooterView(list.footerView);
        }
        if (!list.footerView.isShown())
        {
            list.footerView.setVisibility(View.VISIBLE);
        }
    }
}
