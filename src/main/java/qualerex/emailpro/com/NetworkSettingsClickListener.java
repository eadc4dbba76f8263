/*
 * From the network-error dialog built by RefreshClickListener, opens the system settings screen
 * through that listener's activity.
 */
package qualerex.emailpro.com;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class NetworkSettingsClickListener implements DialogInterface.OnClickListener {

	private RefreshClickListener clickListener;
	
	NetworkSettingsClickListener(RefreshClickListener clickListener) {
		this.clickListener = clickListener;	
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// ACTION_SETTINGS opens the main settings screen rather than a specific network page.
		Intent wifiSettings = new Intent(Settings.ACTION_SETTINGS);
		clickListener.inboxList.startActivity(wifiSettings);
	}
}
