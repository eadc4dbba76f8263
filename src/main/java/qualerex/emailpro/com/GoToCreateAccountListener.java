/*
 * Dialog button that starts CreateAccount with a fresh, empty intent and finishes the first
 * activity, leaving it off the back stack.
 */
package qualerex.emailpro.com;

import android.content.DialogInterface;
import android.content.Intent;

final class GoToCreateAccountListener implements DialogInterface.OnClickListener
{
    private FirstActivity activity;

    GoToCreateAccountListener(FirstActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        Intent intent = new Intent();
        intent.setClass(activity.context, CreateAccount.class);

        activity.startActivity(intent);
        activity.finish();
    }
}
