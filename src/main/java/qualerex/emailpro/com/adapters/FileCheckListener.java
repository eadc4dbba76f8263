/*
 * Adds or removes a file in the shared selectedFiles list when its checkbox in the file browser
 * changes. The path is the adapter's current directory joined with the checkbox label, so the
 * label must be the bare file name. A file is added only if it is not already in the list.
 */
package qualerex.emailpro.com.adapters;

import android.util.Log;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

import java.io.File;

final class FileCheckListener implements OnCheckedChangeListener {
	private MyFileBrowserAdapter adapter;

	FileCheckListener(MyFileBrowserAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public final void onCheckedChanged(CompoundButton check, boolean isChecked) {
		File currentFile = new File(adapter.currentDir + File.separator
				+ check.getText());
		if (isChecked) {
			if (!adapter.storage.selectedFiles.contains(currentFile)) {
				Log.v(adapter.tag, "Added " + currentFile);
				adapter.storage.selectedFiles.add(currentFile);
			}
		} else {
			Log.v(adapter.tag, "Removed " + check.getText());
			adapter.storage.selectedFiles.remove(currentFile);
		}
	}
}
