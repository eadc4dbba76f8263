/*
 * Offers rename and delete actions when a drawer item that names a stored folder is long-pressed.
 * The label is reduced to the bare folder name and checked against the database's folder names. On
 * a match, a menu is shown whose choice FolderActionListener handles.
 */
package qualerex.emailpro.com;

import qualerex.emailpro.com.interfaces.NavItem;
import android.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

/**
 * Long click listener for rename/delete options
 */
public final class FolderLongClickListener implements AdapterView.OnItemLongClickListener {

    InboxList inboxList;

    public FolderLongClickListener(InboxList inboxList) {
        this.inboxList = inboxList;
    }

    @Override
    public final boolean onItemLongClick(AdapterView av, View view, int position, long id) {

        // Only folders returned by database.getFolders() get rename and delete actions. A long
        // press that opens them is reported as consumed, so no folder click follows.
        NavItem mItem = (NavItem) av.getItemAtPosition(position);
        ArrayList<String> folders = new ArrayList<>();
        folders = inboxList.database.getFolderNames();
        String mFolderTitle = mItem.getLabel();
        if(mFolderTitle.contains("(")){
            // A label like "Work (5)" becomes "Work", because the cut falls one character before
            // "(" and so drops the space.
            mFolderTitle = mItem.getLabel().substring(0, (mItem.getLabel().indexOf("(") -1));
        }

        Log.v("InboxList", "Long click: " + mFolderTitle);

        if (!folders.contains(mFolderTitle)) {
            // Any label not among the folder names leaves the press unconsumed and shows no menu.
            return false;
        }

        inboxList.drawerLayout.closeDrawers();

        AlertDialog.Builder folderAction = new AlertDialog.Builder(inboxList.context);
        folderAction.setTitle(mFolderTitle);
        // Order matters: FolderActionListener treats index 0 as rename and index 1 as delete.
        String[] actions = {inboxList.getString(R.string.rename), inboxList.getString(R.string.delete_folder)};

        folderAction.setItems(actions, new FolderActionListener(this, mFolderTitle));

        folderAction.show();

        return true;
    }
}
