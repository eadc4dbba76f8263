/*
 * Runnable that shows an alert with the app name as its title and the given message. The back key
 * cannot close it. Its single OK button has no listener, so pressing it just dismisses the dialog.
 */
package qualerex.emailpro.com;

import android.app.AlertDialog;
import android.content.Context;

final class ErrorDialogRunnable implements Runnable
{
    private final String message;
    private final Context context;

    ErrorDialogRunnable(Context context, String message)
    {
        this.context = context;
        this.message = message;
    }

    @Override
    public void run()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIconAttribute(android.R.attr.alertDialogIcon);
        builder.setTitle(R.string.app_name);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setNeutralButton(R.string.ok, null);
        AlertDialog dialog = builder.show();
        dialog.show();
    }
}
