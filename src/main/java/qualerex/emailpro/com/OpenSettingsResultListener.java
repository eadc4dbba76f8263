/*
 * Dialog button that opens the system Settings screen for a result with request code 1, so the
 * first activity is called back when the user returns.
 */
package qualerex.emailpro.com;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class OpenSettingsResultListener implements DialogInterface.OnClickListener
{
    private FirstActivity activity;

    OpenSettingsResultListener(FirstActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        activity.startActivityForResult(intent, 1);
    }
}
