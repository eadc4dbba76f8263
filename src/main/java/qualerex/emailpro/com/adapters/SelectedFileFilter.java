/*
 * Filename filter that accepts readable, non-hidden regular files. For each accepted file, it also
 * adds the file's name to the list given at construction when its absolute path matches an entry
 * in the shared selectedFiles. A name is added once for each matching entry, so duplicates in
 * selectedFiles give duplicate names.
 */
package qualerex.emailpro.com.adapters;

import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

final class SelectedFileFilter implements FilenameFilter {
	private MyFileBrowserAdapter adapter;
	private final ArrayList list;

	SelectedFileFilter(MyFileBrowserAdapter adapter, ArrayList list) {
		this.adapter = adapter;
		this.list = list;
	}

	@Override
	public final boolean accept(File dir, String filename) {
		File sel = new File(dir, filename);
		boolean showReadableFile = sel.canRead()
				&& !sel.getName().startsWith(".") && !sel.isDirectory();

		if (showReadableFile) {
			try {
				for (int i = 0; i < adapter.storage.selectedFiles.size(); i++) {
					if (((File) adapter.storage.selectedFiles.get(i)).getAbsolutePath()
							.equals(sel.getAbsolutePath())) {
						Log.v(adapter.tag, "Found " + sel.getName());
						list.add(sel.getName());
					}
				}
			} catch (Exception e) {

			}
		}
		return showReadableFile;
	}

}
