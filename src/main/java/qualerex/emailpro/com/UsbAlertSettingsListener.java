/*
 * Dialog button handler for the USB alert: it has the activity remove the alert first, then starts
 * the system Settings screen from that same activity.
 */
package qualerex.emailpro.com;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * Removes the USB alert dialog, then opens the system Settings screen.
 */
final class UsbAlertSettingsListener implements DialogInterface.OnClickListener {

	private MessageActivity activity;

	UsbAlertSettingsListener(MessageActivity activity) {

		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		activity.removeUSBAlertDialog();
		// ACTION_SETTINGS opens the top-level Settings screen, not a page for USB alone.
		Intent dialogIntent = new Intent(Settings.ACTION_SETTINGS);
		activity.startActivity(dialogIntent);
	}
}
