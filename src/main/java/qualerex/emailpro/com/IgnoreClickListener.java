/*
 * Dialog button handler with an empty body, so the press only closes the dialog.
 */
package qualerex.emailpro.com;

import android.content.DialogInterface;

final class IgnoreClickListener implements DialogInterface.OnClickListener
{

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
    }
}
