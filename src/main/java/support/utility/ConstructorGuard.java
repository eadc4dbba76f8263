/*
 * Each subclass construction creates and discards an AccessToken and a SessionGuard.
 */
package support.utility;

import android.annotation.SuppressLint;

@SuppressLint("DefaultLocale")
public abstract class ConstructorGuard {

	public ConstructorGuard() {
		new AccessToken((byte) 0);
		new SessionGuard();
	}
}
