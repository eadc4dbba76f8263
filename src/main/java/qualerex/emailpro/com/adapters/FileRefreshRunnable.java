/*
 * Redraws the file browser every second through the adapter's handler. Once thumbsLoaded is set
 * and either autoScan is on or the thumbnailPath file exists, it calls cancelRefresh instead of
 * posting itself again.
 */
package qualerex.emailpro.com.adapters;

import java.io.File;

final class FileRefreshRunnable implements Runnable {

	private MyFileBrowserAdapter adapter;

	FileRefreshRunnable(MyFileBrowserAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public final void run() {
		adapter.notifyDataSetChanged();
		if (adapter.thumbsLoaded) {
			File file = new File(adapter.thumbnailPath);
			if (adapter.autoScan)
				adapter.cancelRefresh();
			else if (file.exists())
				adapter.cancelRefresh();
			else
				adapter.handler.postDelayed(this, 1000L);
		} else {
			adapter.handler.postDelayed(this, 1000L);
		}
	}
}
