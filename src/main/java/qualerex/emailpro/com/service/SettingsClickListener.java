/*
 * Opens the system Settings screen from the network error dialog that LoginTask shows, starting it
 * with that task's context instead of the dialog's.
 */
package qualerex.emailpro.com.service;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * 'Go to Settings' clickListener for 'Open Network Settings' dialog
 */
final class SettingsClickListener implements
        android.content.DialogInterface.OnClickListener {

    private LoginTask loginTask;

    SettingsClickListener(LoginTask loginTask) {
        this.loginTask = loginTask;
    }

    public final void onClick(DialogInterface dialog, int which) {
        loginTask.context.startActivity(new Intent(
                Settings.ACTION_SETTINGS));
    }
}
