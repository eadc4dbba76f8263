package qualerex.emailpro.com;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the store page of the app CopyAndOpenRunnable opens attachments with.
 */
final class GoToPlayStoreListener implements DialogInterface.OnClickListener
{
    private CopyAndOpenRunnable runnable;

    GoToPlayStoreListener(CopyAndOpenRunnable runnable)
    {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // The dialog and the button index are not used.
        runnable.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=qualerex.pro2.com")));
    }
}
