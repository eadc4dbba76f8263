/*
 * Dialog button listener that does nothing, so a click only closes the dialog.
 */
package qualerex.emailpro.com.service;

import android.content.DialogInterface;

final class NoOpClickListener implements
		android.content.DialogInterface.OnClickListener {

	public final void onClick(DialogInterface dialog, int which) {
	}
}
