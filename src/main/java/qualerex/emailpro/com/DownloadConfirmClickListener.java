/*
 * Asks the user to confirm downloading the original content of a message that could not be loaded;
 * confirming hands control to DownloadConfirmDialogListener, which reaches the activity through
 * the LoadContentTask kept here.
 */
package qualerex.emailpro.com;

import android.app.AlertDialog;
import android.view.View;

final class DownloadConfirmClickListener implements View.OnClickListener
{
    LoadContentTask task;
    
    DownloadConfirmClickListener(LoadContentTask task)
    {
        this.task = task;
    }
    
    public void onClick(View v) 
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(MessageActivity.appContext);
        builder.setMessage(MessageActivity.appContext.getString(R.string.download_orig_content) + "?");
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, new DownloadConfirmDialogListener(this));
        builder.show();
    }
}
