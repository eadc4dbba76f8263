package qualerex.emailpro.com.interfaces;

import java.util.ArrayList;

/**
 * Callbacks for items being loaded or removed, refreshes and status changes.
 */
public interface AccountListener {
	public void onItemsLoaded(ArrayList results);
	public void onItemsRemoved(ArrayList results);
	public void onRefresh2();
	public void onStatusChanged(int statusCode, String message, int leftCount);
}
