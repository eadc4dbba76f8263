/*
 * Background thread that makes thumbnails for the image files in the adapter's paths list.
 * MediaConfig.active stays true while it runs. A thumbnail is created only where resolveThumbnail
 * returns true, and thumbsLoaded is then set. The loop stops early once refreshing is set, and the
 * thread always ends with cancelRefresh.
 */
package qualerex.emailpro.com.adapters;

import qualerex.emailpro.com.cache.MediaConfig;

final class FileScanThread extends Thread {
	
	private MyFileBrowserAdapter adapter;

	FileScanThread(MyFileBrowserAdapter adapter){
		this.adapter = adapter;
	}

	public final void run() {
		MediaConfig.active = true;
		for (int i = 0; i < adapter.paths.size(); i++) {
			if (MyFileBrowserAdapter.isImageFile(adapter.paths.get(i).toString())) {
				if (adapter.resolveThumbnail(adapter.paths.get(i).toString(), false)) {
					adapter.createThumbnail(adapter.paths.get(i).toString());
					adapter.thumbsLoaded = true;
				}
			}
			if (adapter.refreshing)
				break;
		}
		adapter.cancelRefresh();
		MediaConfig.active = false;
	}
}
