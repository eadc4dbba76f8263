package qualerex.emailpro.com.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;

import java.util.ArrayList;

/**
 * Keeps the last delivered list and hands it out again on restart. Subclasses supply loadList(),
 * which runs off the UI thread.
 */
public abstract class CachedListLoader extends AsyncTaskLoader {

	// Data cached in our custom Loader.
	private ArrayList cachedData = null;

	// We hold a reference to the Loader’s cached data, and clear it
	// when the Loader gets reset.
	@SuppressWarnings("rawtypes")
	@Override
	public void deliverResult(Object data) {
		deliverList((ArrayList) data);
	}

	@Override
	public Object loadInBackground() {
		return loadList();
	}

	// The data of a canceled load is no longer needed, so clear it.
	@SuppressWarnings("rawtypes")
	@Override
	public void onCanceled(Object data) {
		ArrayList list = (ArrayList) data;

		// Make sure our data structure isn’t null.
		if (list != null && list.size() > 0) {
			// Clear our data.
			CachedListLoader.clearList(list);
		}
	}

	// Subclasses must implement this method because it will be
	// executed off the UI thread as part of our default
	// implementation of loadInBackground() method.
	protected abstract ArrayList loadList();

	// The single Loader constructor takes a Context.
	public CachedListLoader(Context context) {
		super(context);
	}

	// Perform some sanity checks on the data, then manage the
	// data structures appropriately.
	@SuppressWarnings("rawtypes")
	private void deliverList(ArrayList data) {
		// If the custom Loader has been reset, only discard the data.
		if (isReset()) {

			// Clear our data if necessary.
			CachedListLoader.clearList(data);

			// Otherwise, proceed.
		} else {
			// Update our cache.
			ArrayList oldData = cachedData;
			// The cache is replaced before delivery, so a restart during delivery re-delivers the
			// new list, not the old one.
			cachedData = data;

			// If the newly generated results are currently
			// available to our client, deliver them.
			if (isStarted()) {
				super.deliverResult(data);
			}

			// Clear our old data if necessary.
			if (oldData != null && oldData != data && oldData.size() > 0) {
				// The old list is cleared only after the new one is handed on, and never when both
				// are the same object, since onStartLoading re-delivers cachedData itself.
				CachedListLoader.clearList(oldData);
			}
		}
	}

	@Override
	protected void onStartLoading() {
		// Deliver any previously loaded data immediately.
		if (cachedData != null) {
			deliverList(cachedData);
		}

		// If our content has changed or if we don’t have
		// any cachedData to deliver, force a load.
		if (takeContentChanged() || cachedData == null
				|| cachedData.size() == 0) {
			// An empty cached list also forces a load, so a folder with no messages is queried
			// again on every start.
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		// Attempt to cancel the current “load”
		// if it’s still executing.
		cancelLoad();

		// Note that we leave open, and don’t touch our custom
		// Loader’s cachedData; we’ll be revisiting that when
		// it gets (re)initialized and delivered to the client,
		// and manage its lifespan in onReset().
	}

	@Override
	protected void onReset() {
		super.onReset();

		// Ensure that the Loader is stopped.
		onStopLoading();

		// At this point, we need to manage our
		// cached data as we’re completely reset.
		if (cachedData != null && cachedData.size() > 0) {
			CachedListLoader.clearList(cachedData);
		}
		// Set to null so the next onStartLoading always forces a fresh load.
		cachedData = null;
	}

	/**
	 * Clears the list in place, so any client still holding it sees it empty. Null and empty lists
	 * are left alone.
	 */
	private static void clearList(@SuppressWarnings("rawtypes") ArrayList list) {
		if (list != null && list.size() > 0) {
			list.clear();
		}
	}
}
