package qualerex.emailpro.com;

import android.content.DialogInterface;

/**
 * Dialog button that asks FirstActivity whether the pending reports should be deleted.
 */
final class FirstDialogDismissListener implements DialogInterface.OnClickListener
{
    private FirstActivity activity;

    FirstDialogDismissListener(FirstActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        activity.showDeleteReportsDialog();
    }
}
