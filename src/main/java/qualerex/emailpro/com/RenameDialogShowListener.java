/*
 * Attaches RenameClickListener to the rename dialog's positive button once the dialog is shown.
 */
package qualerex.emailpro.com;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

/**
 * Renames folder
 */
final class RenameDialogShowListener implements DialogInterface.OnShowListener {

    FolderActionListener parent;
    private final AlertDialog dialog;
    private final EditText input;
    private final String oldName;

    RenameDialogShowListener(FolderActionListener parent, AlertDialog dialog, EditText input, String oldName) {
        this.parent = parent;
        this.dialog = dialog;
        this.input = input;
        this.oldName = oldName;
    }

    public void onShow(DialogInterface d) {

        // getButton returns null until the dialog is shown, which is why this runs in onShow. A
        // listener set directly on the button replaces AlertDialog's auto-dismiss.
        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(new RenameClickListener(this, input, dialog, oldName));
    }

}
