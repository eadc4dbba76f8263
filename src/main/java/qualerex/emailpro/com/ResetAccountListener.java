/*
 * Dialog button that deletes the error reporter's pending send files, then starts CreateAccount
 * with a fresh intent and finishes the first activity.
 */
package qualerex.emailpro.com;

import android.content.DialogInterface;
import android.content.Intent;

final class ResetAccountListener implements DialogInterface.OnClickListener
{
    private FirstActivity activity;

    ResetAccountListener(FirstActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        activity.errorReporter.deleteSendFiles();

        // move to account creation activity
        Intent intent = new Intent();
        intent.setClass(activity.context, CreateAccount.class);

        activity.startActivity(intent);
        activity.finish();
    }
}
