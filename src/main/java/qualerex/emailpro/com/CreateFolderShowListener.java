/*
 * Once the create-folder dialog is shown, its positive button gets CreateFolderClickListener,
 * which replaces the default handling so a rejected name doesn't close the dialog.
 */
package qualerex.emailpro.com;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

final class CreateFolderShowListener implements DialogInterface.OnShowListener {

	private final AlertDialog dialog;
	private final EditText input;
	InboxMenuClickListener menuListener;
	
	CreateFolderShowListener(InboxMenuClickListener menuListener,
			AlertDialog dialog, EditText input) {
		this.menuListener = menuListener;
		this.dialog = dialog;
		this.input = input;
	}
		
	@Override
	public final void onShow(DialogInterface dialog) {
		// AlertDialog only returns its buttons after the dialog is shown, which is why this wiring
		// happens in onShow.
		this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
				new CreateFolderClickListener(this, input, this.dialog));
	}

}
