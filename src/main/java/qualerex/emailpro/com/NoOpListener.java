/*
 * Button handler that does nothing; pressing it just closes the dialog.
 */
package qualerex.emailpro.com;

import android.content.DialogInterface;

final class NoOpListener implements DialogInterface.OnClickListener
{
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
    }
}
