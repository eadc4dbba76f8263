/*
 * Shows a file picker as an alert dialog. MyFileBrowserAdapter fills its list for the current
 * directory and handles item clicks. OK passes the public selectedFiles list, through
 * ListenerNotifier and an ItemsHandler, to the listeners registered with addFileListener; Cancel
 * only dismisses. Calling show again dismisses any dialog this object showed before and builds a
 * new one for the current directory, e.g. after setCurrentDir.
 */
package qualerex.emailpro.com.service;

import qualerex.emailpro.com.R;
import qualerex.emailpro.com.adapters.MyFileBrowserAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

public final class FileBrowserDialog {
	
	private MyFileBrowserAdapter adapter;
	private Activity activity;
	private AlertDialog dialog;
	private File currentDir;
	/**
	 * Never changed here; handed as is to listeners when OK is pressed.
	 */
	public ArrayList selectedFiles;
	/**
	 * Lower-case "thumbnails" folder under the external cache directory, created in the
	 * constructor if missing.
	 */
	public File thumbnailDir;
	ListenerNotifier notifier;
	String tag;

	public FileBrowserDialog(Activity activity, String path) {
		tag = getClass().getSimpleName();
		dialog = null;
		notifier = new ListenerNotifier();
		this.activity = activity;
		currentDir = new File(path);
		selectedFiles = new ArrayList();
		// getExternalCacheDir can return null when external storage is unavailable, and the name
		// is then taken as a relative path.
		thumbnailDir = new File(this.activity.getExternalCacheDir(),
				"Thumbnails".toLowerCase());
		if (!thumbnailDir.exists())
			thumbnailDir.mkdirs();
	}

	public final void show() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				activity);
		builder.setTitle(currentDir.getPath());
		// Adapter gets this object and the directory; refresh runs before it is attached to the
		// list.
		adapter = new MyFileBrowserAdapter(activity, this, currentDir);
		adapter.refresh();
		ListView listview = new ListView(activity);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(adapter);
		builder.setView(listview);
		builder.setCancelable(false);
		builder.setIcon(R.drawable.ic_action_attachment);
		builder.setPositiveButton(R.string.ok,
				new FileSelectedClickListener(this));
		builder.setNegativeButton(R.string.cancel, new CancelClickListener());
		// The earlier dialog is dismissed first, so repeated show calls replace the dialog instead
		// of stacking them.
		if (dialog != null)
			dialog.dismiss();
		dialog = builder.create();
		// Top gravity keeps the dialog anchored at the top of the window.
		dialog.getWindow().setGravity(Gravity.TOP);
		dialog.show();
	}

	public final void addFileListener(FileSelectedListener listener) {
		Log.v(tag, "adding file listener");
		ListenerNotifier notifier = this.notifier;
		Log.v(notifier.logTag, "add L");
		notifier.listeners.add(listener);
	}

	/**
	 * Static so the OK listener, which holds only the browser, can fire the selection.
	 */
	static void fireFilesSelected(FileBrowserDialog browser, ArrayList files) {
		Log.v(browser.tag,
				(new StringBuilder("fire file selected listener 1: "))
						.append(files.toString()).toString());
		browser.notifier.fireHandler(new ItemsHandler(files));
	}

	public final void setCurrentDir(File dir) {
		currentDir = dir;
	}
}
