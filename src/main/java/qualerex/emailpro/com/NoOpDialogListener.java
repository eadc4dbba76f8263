/*
 * Button handler that does nothing; the AlertDialog still closes after the click.
 */
package qualerex.emailpro.com;

import android.content.DialogInterface;

final class NoOpDialogListener implements DialogInterface.OnClickListener {

    public final void onClick(DialogInterface dialog, int whichButton) {
    }
}
