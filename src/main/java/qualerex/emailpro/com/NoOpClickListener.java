/*
 * A dialog button listener that does nothing, so its button only closes the dialog.
 */
package qualerex.emailpro.com;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener {
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {

	}
}
