/*
 * Starts a full decrypt of the shown message when the decrypt control is tapped, unless the
 * activity's current folder is Trash, in which case it shows a centred notice dialog instead.
 */
package qualerex.emailpro.com;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public final class DecryptClickListener implements View.OnClickListener
{
    private MessageActivity activity;
    
    public DecryptClickListener(MessageActivity parentActivity)
    {
        this.activity = parentActivity;
    }
    
    public void onClick(View v) 
    {
        // The folder name is compared ignoring case, so "trash" also blocks decryption.
        if(this.activity.currentFolder.equalsIgnoreCase("Trash"))
        {
            // Build an alert dialog to show the notice
            AlertDialog.Builder build = new AlertDialog.Builder(MessageActivity.appContext);
                                    
            build.setTitle(R.string.notice);
            build.setMessage(R.string.cannot_decrypt_in_trash);
            build.setNeutralButton(R.string.ok, null);
                                    
            AlertDialog alert = build.show();
            // The message view is looked up after show() has built the dialog's views, which is
            // why its gravity is set afterwards.
            TextView messageView = (TextView)alert.findViewById(android.R.id.message);
                                    
            messageView.setGravity(Gravity.CENTER);
        }
        else
        {       
            // Clearing view-only and setting full-decrypt before preparing the message makes
            // DecryptTask save large output under a stored folder and pass FullyDecrypt rather
            // than ViewOnly.
            MessageActivity.isViewOnly = false;
            activity.isFullyDecrypt = true;
            MessageActivity.prepareMessageBeforeDecrypt(this.activity); 
        }
    }
}
