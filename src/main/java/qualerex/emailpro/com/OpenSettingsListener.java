/*
 * Closes the activity's USB alert and opens the system Settings screen.
 */
package qualerex.emailpro.com;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class OpenSettingsListener implements DialogInterface.OnClickListener {

	private MessageActivity activity;

	OpenSettingsListener(MessageActivity activity) {

		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		activity.removeUSBAlertDialog();
		// ACTION_SETTINGS opens the top-level settings list, not a specific page.
		Intent restartAuto = new Intent(Settings.ACTION_SETTINGS);
		activity.startActivity(restartAuto);
	}
}
