package qualerex.emailpro.com.interfaces;

import java.util.ArrayList;

/**
 * Callbacks for items being loaded or removed, a download starting and status changes.
 */
public interface AccountListener {
	public void onItemsLoaded(ArrayList results);
	public void onItemsRemoved(ArrayList results);
	public void onDownloadStarted();
	public void onStatusChanged(int statusCode, String message, int leftCount);
}
