/*
 * Dialog button that deletes the stored items of the "Temp" folder, closes the secure file device
 * and then finishes the inbox activity.
 */
package qualerex.emailpro.com;

import qualerex.emailpro.com.cache.MailStorage;
import qualerex.emailpro.com.service.SecureFileManager;

import android.content.DialogInterface;

final class ClearTempDataListener implements DialogInterface.OnClickListener
{
    private InboxList list;

    ClearTempDataListener(InboxList list)
    {
        this.list = list;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        MailStorage.deleteItems(list.context, "Temp", "", "");
        SecureFileManager.closeDevice();

        list.finish();
    }
}
