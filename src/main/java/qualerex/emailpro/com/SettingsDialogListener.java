/*
 * Dialog listener that removes the activity's current index and opens the system Settings screen.
 * The button argument is ignored, so every button it is attached to acts the same.
 */
package qualerex.emailpro.com;

import android.content.DialogInterface;
import android.content.Intent;

final class SettingsDialogListener implements DialogInterface.OnClickListener
{
    private MessageActivity activity;

    SettingsDialogListener (MessageActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton)
    {
        activity.removeIndex();
        activity.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
    }
}
