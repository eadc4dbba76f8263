/*
 * Dialog button that opens the system Settings screen on top of the inbox; the inbox is not
 * finished and no result is awaited.
 */
package qualerex.emailpro.com;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class OpenSettingsDialogListener implements DialogInterface.OnClickListener
{
    private InboxList list;

    OpenSettingsDialogListener(InboxList list)
    {
        this.list = list;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        list.startActivity(intent);
    }
}
