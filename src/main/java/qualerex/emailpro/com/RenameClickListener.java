/*
 * Validates and applies a folder rename when the rename dialog's positive button is pressed. An
 * invalid name shows an error while the dialog stays open. A valid name closes the dialog, renames
 * the folder in InboxList's database, switches the view to the new name if that folder is being
 * shown, and rebuilds the drawer.
 */
package qualerex.emailpro.com;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteException;
import android.view.View;
import android.widget.EditText;

final class RenameClickListener implements View.OnClickListener {

    private RenameDialogShowListener parent;
    private final AlertDialog dialog;
    private final EditText input;
    private final String oldName;

    RenameClickListener(RenameDialogShowListener parent, EditText input, AlertDialog dialog, String oldName) {
        this.parent = parent;
        this.input = input;
        this.dialog = dialog;
        this.oldName = oldName;
    }

    //Renames folder
    public final void onClick(View v) {

        String newTitle = input.getText().toString().trim();

        // Empty names, names with special characters or a leading digit are refused. The rename
        // dialog is not dismissed, so the name can be edited.
        if (newTitle.isEmpty() || StringUtil.hasSpecialChars(newTitle) || Character.isDigit(newTitle.charAt(0))) {

            // The context is reached through the chain RenameDialogShowListener,
            // FolderActionListener, FolderLongClickListener, InboxList.
            AlertDialog.Builder exceptionError = new AlertDialog.Builder(parent.parent.folderLongClickListener.inboxList.context);

            exceptionError.setMessage(R.string.folder_name_exception);
            exceptionError.setNeutralButton(R.string.ok, null);
            exceptionError.show();

        } else {

            try {
                // The dialog is dismissed before the rename is tried, so a database error appears
                // as a separate alert after it closes.
                dialog.dismiss();
                // Names that are equal apart from letter case are skipped, so a case-only change
                // such as "work" to "Work" does nothing.
                if (!oldName.equalsIgnoreCase(newTitle)) {
                    parent.parent.folderLongClickListener.inboxList.database.renameFolder(oldName, newTitle);

                    if (parent.parent.folderLongClickListener.inboxList.currentFolderName.equals(oldName)) {

                        // The shown folder follows the new name, then loader 3 is rebuilt fresh,
                        // here without arguments.
                        parent.parent.folderLongClickListener.inboxList.currentFolderName = newTitle;
                        parent.parent.folderLongClickListener.inboxList.getLoaderManager().destroyLoader(1);
                        parent.parent.folderLongClickListener.inboxList.getLoaderManager().destroyLoader(3);
                        parent.parent.folderLongClickListener.inboxList.getLoaderManager().destroyLoader(2);
                        parent.parent.folderLongClickListener.inboxList.getLoaderManager().initLoader(3, null, parent.parent.folderLongClickListener.inboxList);

                    }

                    parent.parent.folderLongClickListener.inboxList.loadAccountsAndFolders();
                    parent.parent.folderLongClickListener.inboxList.buildDrawerList();
                }
            } catch (SQLiteException e) {

                AlertDialog.Builder error = new AlertDialog.Builder(parent.parent.folderLongClickListener.inboxList.context);
                // The exact message "Default folder exception" selects the default-folder title;
                // any other SQLite error is reported as a duplicate name.
                if (e.getMessage().equals("Default folder exception")) {
                    error.setTitle(R.string.folder_default_exception);
                }else{
                    error.setTitle(R.string.folder_duplicate_exception);
                }

                error.setNeutralButton(R.string.ok, null);
                error.show();
            }
        }
    }
}
