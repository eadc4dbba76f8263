/*
 * Applies an ItemsHandler to each object in the public listeners list and logs each call.
 */
package qualerex.emailpro.com.service;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

final class ListenerNotifier {

	public ListenerNotifier() {
		logTag = getClass().getSimpleName();
	}

	public final void fireHandler(ItemsHandler handler) {
		Log.v(logTag, "fireHandler");
		// Iterating over a copy lets callbacks add or remove listeners without a
		// ConcurrentModificationException.
		for (Object obj : new ArrayList<Object>(listeners)) {
			Log.v(logTag, "fireHandler For " + obj.toString());
			handler.handle(obj);
		}

	}

	public List listeners = new ArrayList();
	String logTag;

}
