package qualerex.emailpro.com;

import android.content.DialogInterface;

final class FirstDialogRetryListener implements android.content.DialogInterface.OnClickListener
{
    private FirstActivity activity;

    FirstDialogRetryListener(FirstActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // With a usable network the reports are mailed; otherwise network settings are offered.
        if (activity.errorReporter.isConnectedNotRoaming())
        {
            activity.sendErrorReports();
        }
        else
        {
            activity.showNetworkErrorDialog();
        }
    }
}
