/*
 * Handles the choice made in a folder's long-press menu, where index 0 means rename and index 1
 * means delete, matching the order of the actions array built by FolderLongClickListener. Rename
 * opens a text dialog prefilled with the folder name and hands its positive button to
 * RenameDialogShowListener. Delete asks for confirmation and passes the folder to
 * DeleteConfirmListener.
 */
package qualerex.emailpro.com;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Listener to determine which folder action to perform
 */
final class FolderActionListener implements DialogInterface.OnClickListener {

    final FolderLongClickListener folderLongClickListener;
    private final String folderName;

    FolderActionListener(FolderLongClickListener folderLongClickListener, String folderName) {
        this.folderLongClickListener = folderLongClickListener;
        this.folderName = folderName;
    }

    public final void onClick(DialogInterface dialog, int item) {
        switch (item) {

            // Rename
            case 0:
                final EditText mEditText = new EditText(folderLongClickListener.inboxList.context);
                mEditText.setText(folderName);

                AlertDialog.Builder builder = new AlertDialog.Builder(folderLongClickListener.inboxList.context);
                builder.setTitle(R.string.rename);
                builder.setView(mEditText);

                // This null listener is replaced in onShow, so that validation can keep the dialog
                // open when the name is bad.
                builder.setPositiveButton(R.string.ok, null);
                builder.setNegativeButton(R.string.cancel, null);

                AlertDialog renameDialog = builder.create();

                renameDialog.setOnShowListener(new RenameDialogShowListener(this, renameDialog, mEditText, folderName));

                renameDialog.show();

                break;

            // Delete
            case 1:

                AlertDialog.Builder alert = new AlertDialog.Builder(folderLongClickListener.inboxList.context);
                alert.setTitle(folderName);
                alert.setMessage(folderLongClickListener.inboxList.getString(R.string.delete_folder) + "?");
                alert.setPositiveButton(R.string.yes, new DeleteConfirmListener(this, folderName));
                // Choosing No leaves the folder untouched; the dialog just closes.
                alert.setNegativeButton(R.string.no, null);
                alert.show();

                break;
        }
    }
}
