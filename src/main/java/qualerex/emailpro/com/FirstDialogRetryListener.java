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
        // A recorded error takes precedence: it is reported instead of retrying startup.
        if (activity.errorReporter.hasError())
        {
            activity.reportError();
        }
        else
        {
            activity.retryStartup();
        }
    }
}
