/*
 * Click handler that sets the static view-only flag on and the activity's full-decrypt flag off,
 * then asks MessageActivity to prepare the open message.
 */
package qualerex.emailpro.com;

import android.view.View;

/**
 * Decrypts the open message for viewing only: the decrypted parts stay in Temp and the stored
 * message stays encrypted.
 */
final class ViewOnlyClickListener implements View.OnClickListener
{
    private MessageActivity activity;

    ViewOnlyClickListener(MessageActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        MessageActivity.isViewOnly = true;
        activity.isFullyDecrypt = false;
        // Both flags are set before this call, so they are already in place when the preparation
        // runs.
        MessageActivity.prepareMessageBeforeDecrypt(activity);
    }
}
