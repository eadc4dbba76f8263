/*
 * Dialog button handler that does nothing itself, so a press only closes the dialog.
 */
package qualerex.emailpro.com;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener
{

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // dismisses the dialog
    }
}
