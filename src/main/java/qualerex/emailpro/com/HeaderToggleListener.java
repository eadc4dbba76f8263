/*
 * Shows or hides the message header area on each tap, rotating the collapse button to match and
 * recording the collapsed state in a static flag on MessageActivity.
 */
package qualerex.emailpro.com;

import android.util.Log;
import android.view.View;

public final class HeaderToggleListener implements View.OnClickListener
{
    private MessageActivity activity;
    
    public HeaderToggleListener(MessageActivity parentActivity)
    {
        this.activity = parentActivity;
    }
    
    public void onClick(View v) 
    {   
        Log.v(activity.logTag, "is shown? " + 
              activity.findViewById(R.id.message_header_layout).isShown());
        // If it is not shown, show it
        if (!activity.findViewById(R.id.message_header_layout).isShown()) {
            activity.findViewById(R.id.message_header_layout).
                    setVisibility(View.VISIBLE);
            // Rotation 360 draws the button as at 0 degrees, while 180 turns it upside down for
            // the collapsed state.
            activity.collapseButton.setRotation(360);
            MessageActivity.collapseOnResume = false;
        } else {
            activity.findViewById(R.id.message_header_layout).
                    setVisibility(View.GONE);
            activity.collapseButton.setRotation(180);
            // Kept in a static field, so the choice outlives this activity instance.
            MessageActivity.collapseOnResume = true;
        }
    }
}
