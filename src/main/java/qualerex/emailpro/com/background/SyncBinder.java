/*
 * Empty Binder subclass that UpdateService returns from onBind; it adds no methods.
 */
package qualerex.emailpro.com.background;

import android.os.Binder;

public final class SyncBinder extends Binder {}
