/*
 * Click handler that removes one attachment from the adapter's list and, when the adapter has a
 * draft folder, deletes that attachment's files from it. The adapter and the list index are fixed
 * at construction. On click it scans the draft folder under the external "drafts" directory,
 * deletes each file whose name equals a key of the attachment's map, then removes the entry and
 * redraws the list.
 */
package qualerex.emailpro.com.adapters;

import qualerex.emailpro.com.cache.MailStorage;

import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

final class AttachmentRemoveListener implements OnClickListener {
	private MyAttachmentListAdapter adapter;

	AttachmentRemoveListener(MyAttachmentListAdapter adapter, int position) {
		this.position = position;
		this.adapter = adapter;
	}

	private final int position;

	@Override
	public final void onClick(View v) {
		// An empty draftDate means there is no draft folder, so only the list entry is removed.
		if (!adapter.draftDate.equals("")) {
			File dir;
			// The folder name keeps only the digits of draftDate, e.g. "id-42/7" gives "427".
			dir = new File(
					MailStorage.getExternalFile(adapter.context, "drafts"),
					adapter.draftDate.replaceAll("[^0-9]", ""));
			File[] files;
			if (dir.exists()) {
				files = dir.listFiles();
				for (File file : files) {
					Log.v("MyAttach", "File name: " + file.getName());
					for (Map.Entry<String, String> entry : ((HashMap<String, String>) adapter.attachments
							.get(position)).entrySet()) {
						Log.v("MyAttach", "To find: " + entry.getKey());
						// Names must match a map key exactly. The break stops the key search once
						// this file has been deleted.
						if (file.getName().equals(entry.getKey())) {
							file.delete();
							break;
						}
					}
				}
			} else {
				Log.v("MyAttach", "Does not exist folder");
			}
		}
		Log.v("MyAttachList", "Remove no. " + position);
		// The entry is removed whether or not any file was found or deleted.
		adapter.attachments.remove(position);
		adapter.notifyDataSetChanged();
	}
}
