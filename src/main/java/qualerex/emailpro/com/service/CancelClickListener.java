/*
 * Dialog button listener whose only effect is to dismiss the dialog it is attached to.
 */
package qualerex.emailpro.com.service;

import android.content.DialogInterface;

final class CancelClickListener implements android.content.DialogInterface.OnClickListener {

	CancelClickListener() {
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
