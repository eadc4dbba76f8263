/*
 * Reacts to taps in the navigation drawer by choosing what the inbox list shows and restarting the
 * matching loader on InboxList. The item's icon resource works as a type code: 0 shows all mail, 1
 * selects a folder, and any other value is treated as an account unless its label is the account
 * or folders heading. Each branch updates InboxList's currentFolderName, and the All Mail and
 * account branches also set filterAccount, before the loader is restarted.
 */
package qualerex.emailpro.com;

import qualerex.emailpro.com.interfaces.NavItem;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

/**
 * Custom click listener for navigation drawer items
 */
public final class FolderClickListener implements AdapterView.OnItemClickListener {

    private InboxList inboxList;

    /**
     * Constructs click listener for drawer
     */
    public FolderClickListener(InboxList inboxList) {
        this.inboxList = inboxList;
    }

    @Override
    public final void onItemClick(AdapterView av, View view, int position, long id) {

        NavItem mItem = (NavItem) av.getItemAtPosition(position);

        inboxList.drawerLayout.closeDrawers();

        // The static list state is cleared so the newly chosen view starts at the top with no
        // groups remembered as expanded.
        InboxList.scrollOffset = 0;
        InboxList.scrollPosition = 0;
        InboxList.groupExpandedState = null;

        //All Mail
        if (mItem.getIconRes() == 0) {
            inboxList.filterAccount = "";
            inboxList.currentFolderName = "Inbox";
            InboxList.resetListState();
            // All three loader IDs are destroyed first because initLoader reuses an existing
            // loader with the same ID and would ignore new arguments. Loader 1 is then started
            // with no arguments.
            inboxList.getLoaderManager().destroyLoader(1);
            inboxList.getLoaderManager().destroyLoader(3);
            inboxList.getLoaderManager().destroyLoader(2);
            inboxList.getLoaderManager().initLoader(1, null, inboxList);
        } else {
            Intent goHome = new Intent();
            goHome.setClass(inboxList.context, InboxList.class);
            goHome.putExtra("Filtering", 0);

            //Folder
            if (mItem.getIconRes() == 1) {

                String mLabel = mItem.getLabel();
                // Counts are stripped from labels: "Work (5)" has "(" at index 5, so substring(0,
                // 4) yields "Work", which also drops the space.
                if(mLabel.contains("(")){
                    inboxList.currentFolderName = mLabel.substring(0, (mItem.getLabel().indexOf("(") - 1));
                }else{
                    inboxList.currentFolderName = mLabel;
                }

                // Localized names of the built-in folders are mapped back to fixed English names;
                // any other name passes through unchanged.
                if (inboxList.currentFolderName.equals(inboxList.context.getString(R.string.drafts))) {
                    inboxList.currentFolderName = "Drafts";
                } else if (inboxList.currentFolderName.equals(inboxList.context.getString(R.string.trash))) {
                    inboxList.currentFolderName = "Trash";
                } else if (inboxList.currentFolderName.equals(inboxList.context.getString(R.string.outbox))) {
                    inboxList.currentFolderName = "Outbox";
                } else if (inboxList.currentFolderName.equals(inboxList.context.getString(R.string.sent))) {
                    inboxList.currentFolderName = "Sent";
                }

                Log.i("InboxList", "Filtering: " + inboxList.currentFolderName);

                Bundle args = new Bundle();
                args.putString("FolderName", inboxList.currentFolderName);
                inboxList.getLoaderManager().destroyLoader(1);
                inboxList.getLoaderManager().destroyLoader(3);
                inboxList.getLoaderManager().destroyLoader(2);
                // Loader 3 receives the folder name under "FolderName"; filterAccount keeps its
                // previous value.
                inboxList.getLoaderManager().initLoader(3, args, inboxList);

            } else if (!mItem.getLabel().equalsIgnoreCase(inboxList.getString(R.string.account))
                    && !mItem.getLabel().equalsIgnoreCase(inboxList.getString(R.string.folders))) {
                // The label itself becomes the account filter and the folder resets to "Inbox".
                // Loader 2 gets the filter under "FilteredAccount".
                inboxList.filterAccount = mItem.getLabel();
                goHome.putExtra("UserName", mItem.getLabel());
                inboxList.currentFolderName = "Inbox";
                Log.v("InboxList", "Filtering " + inboxList.filterAccount);
                Bundle args = new Bundle();
                args.putString("FilteredAccount", inboxList.filterAccount);
                inboxList.getLoaderManager().destroyLoader(1);
                inboxList.getLoaderManager().destroyLoader(3);
                inboxList.getLoaderManager().destroyLoader(2);
                inboxList.getLoaderManager().initLoader(2, args, inboxList);
            }
        }
    }
}
