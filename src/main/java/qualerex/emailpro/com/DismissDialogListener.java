/*
 * Button handler with nothing to do; AlertDialog dismisses itself after any button click.
 */
package qualerex.emailpro.com;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener {

    /**
     *  Dismiss alert dialog
     */
    public final void onClick(DialogInterface dialog, int whichButton) {

    }
}
