/*
 * Search box listener that starts the search results screen with the submitted query, plus the
 * inbox's current folder, account filter and sort order.
 */
package qualerex.emailpro.com;

import android.app.SearchManager;
import android.content.Intent;
import android.widget.SearchView;

final class InboxSearchListener implements SearchView.OnQueryTextListener
{
    private InboxList list;

    InboxSearchListener(InboxList list)
    {
        this.list = list;
    }

    @Override
    public boolean onQueryTextSubmit(String query)
    {
        Intent intent = new Intent(list.context, MySearchResultsActivity.class);
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, query);
        intent.putExtra("CurrentFolder", InboxList.currentFolderName);
        intent.putExtra("UserName", InboxList.filterAccount);
        intent.putExtra("SortType", InboxList.sortBy);
        list.startActivity(intent);

        // Returning true marks the submit as handled, so the SearchView takes no default action of
        // its own.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String query)
    {
        // Typing is left to the SearchView's default handling, so a search only starts on submit.
        return false;
    }
}
