/*
 * Handles the positive button of the create-folder dialog. It checks the typed name, asks the
 * database to create the folder, and on success closes the dialog and rebuilds the account and
 * folder lists in the drawer. When a name is rejected or the database refuses it, a small notice
 * dialog appears and the input dialog stays open.
 */
package qualerex.emailpro.com;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

final class CreateFolderClickListener implements View.OnClickListener {

	private CreateFolderShowListener showListener;
	
	private final EditText input;
	private final AlertDialog dialog;
	
	CreateFolderClickListener(
				CreateFolderShowListener showListener,
				EditText input,
				AlertDialog dialog) {
		this.showListener = showListener;
		this.input = input;
		this.dialog = dialog;
	}
	
	@Override
	public final void onClick(View v) {
		// Trimming turns a name of only spaces into an empty one, which is refused, and makes
		// charAt(0) below read a real character; for example "  9box " becomes "9box", which is
		// refused because it starts with a digit.
		String folderName = input.getText().toString().trim();
		
		// Empty names, names with special characters, or that begin with a digit, are refused and
		// the dialog stays open.
		if (folderName.isEmpty() || StringUtil.hasSpecialChars(folderName) ||
				Character.isDigit(folderName.charAt(0))) {
			AlertDialog.Builder
				builder = new AlertDialog.Builder(showListener.menuListener.inboxList.context);
			builder.setMessage(R.string.folder_name_exception);
			builder.setNeutralButton(R.string.ok, null);
			builder.show();
		}
		else {
			try {
				// The dialog is dismissed and the lists reloaded only after createFolder returns;
				// if it throws, the dialog stays open so the name can be corrected.
				showListener.menuListener.inboxList.database.createFolder(folderName);
				dialog.dismiss();
				showListener.menuListener.inboxList.loadAccountsAndFolders();
				showListener.menuListener.inboxList.buildDrawerList();
				
				Log.v("Folder", "Folder list: " +
						showListener.menuListener.inboxList.database.getFolderNames());
			}
			catch (SQLiteException e) {
				AlertDialog.Builder
					builder = new AlertDialog.Builder(showListener.menuListener.inboxList.context);
				// The database signals the kind of refusal through the exception message: only the
				// exact text "Default folder exception" selects the default-folder notice, and any
				// other SQLiteException is reported as a duplicate.
				if (e.getMessage().equals("Default folder exception"))
					builder.setTitle(R.string.folder_default_exception);
				else
					builder.setTitle(R.string.folder_duplicate_exception);
				
				builder.setNeutralButton(R.string.ok, null);
				builder.show();
			}
		}
	}
}
