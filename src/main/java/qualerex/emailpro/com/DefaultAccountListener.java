/*
 * Dialog list handler that makes the chosen account the default in the database and restarts the
 * inbox activity so it shows that account.
 */
package qualerex.emailpro.com;

import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

final class DefaultAccountListener implements DialogInterface.OnClickListener
{
    private InboxList list;
    private final String[] accounts;

    DefaultAccountListener(InboxList list, String[] accounts)
    {
        this.list = list;
        this.accounts = accounts;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // which is the index of the tapped item, so the dialog's items must be listed in the same
        // order as accounts.
        list.database.setDefaultAccount(accounts[which]);

        Log.i("InboxList", accounts[which] + " is new default");

        Intent intent = new Intent();
        intent.setClass(list.context, InboxList.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        list.startActivity(intent);
        list.finish();
    }
}
