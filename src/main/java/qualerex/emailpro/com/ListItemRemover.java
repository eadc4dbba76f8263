/*
 * Removes one name from the activity's attachment names and updates the shared attachment button
 * to match. While names remain, the button stays enabled, tinted blue, with a fresh
 * RecipientPopupListener. Once the list is empty, it is hidden and disabled. Exceptions are only
 * printed.
 */
package qualerex.emailpro.com;

import android.graphics.Color;
import android.util.Log;
import android.view.View;

final class ListItemRemover implements Runnable
{
    private final String item;
    private MessageActivity activity;

    ListItemRemover(MessageActivity activity, String item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        try
        {
            // If the name is not present, the count is unchanged, and the button is still
            // refreshed from the current size.
            activity.attachmentNames.remove(item);

            if (activity.attachmentNames.size() > 0)
            {
                Log.i(activity.logTag, "List size is: " + activity.attachmentNames.size());

                MessageActivity.attachmentButton.setEnabled(true);
                MessageActivity.attachmentButton.setColorFilter(Color.BLUE);
                MessageActivity.attachmentButton.setOnClickListener(new RecipientPopupListener(activity));
            }

            else
            {
                MessageActivity.attachmentButton.setVisibility(View.GONE);
                MessageActivity.attachmentButton.setEnabled(false);
            }
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
