/*
 * Runs when the user confirms deleting a folder from the drawer. It removes the folder through
 * InboxList's database and then refreshes the view. If the deleted folder was the one being shown,
 * the list switches back to the Inbox; otherwise the drawer entries are reloaded.
 */
package qualerex.emailpro.com;

import android.content.DialogInterface;

final class DeleteConfirmListener implements DialogInterface.OnClickListener {

    private FolderActionListener parent;
    private final String folderName;


    DeleteConfirmListener(FolderActionListener parent, String folderName) {
        this.parent = parent;
        this.folderName = folderName;
    }

    public final void onClick(DialogInterface dialog, int whichButton) {

        parent.folderLongClickListener.inboxList.database.deleteFolder(folderName);

        // Only an exact, case-sensitive match with the folder being shown sends the list back to
        // Inbox.
        if (parent.folderLongClickListener.inboxList.currentFolderName.equals(folderName)) {
            parent.folderLongClickListener.inboxList.currentFolderName  = "Inbox";
            parent.folderLongClickListener.inboxList.getLoaderManager().destroyLoader(1);
            parent.folderLongClickListener.inboxList.getLoaderManager().destroyLoader(3);
            parent.folderLongClickListener.inboxList.getLoaderManager().destroyLoader(2);
            parent.folderLongClickListener.inboxList.getLoaderManager().initLoader(1, null, parent.folderLongClickListener.inboxList);
        } else {
            parent.folderLongClickListener.inboxList.loadAccountsAndFolders();
            parent.folderLongClickListener.inboxList.buildDrawerList();
        }
    }
}
