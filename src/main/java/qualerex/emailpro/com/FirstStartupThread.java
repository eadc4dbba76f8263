/*
 * Background thread that waits for the splash screen and then hands off from the first activity to
 * account creation. It polls the activity's splashPending flag every 100 ms and stops after 5000
 * ms of counted waiting, then inspects the launch intent. Share intents with a MIME type and
 * SENDTO intents with a scheme are forwarded as copies, so their data and extras reach
 * CreateAccount. Any other launch starts CreateAccount plain, and every path finishes the first
 * activity.
 */
package qualerex.emailpro.com;

import android.content.Intent;
import android.util.Log;

final class FirstStartupThread extends Thread
{
    private FirstActivity activity;

    FirstStartupThread(FirstActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        try
        {
            // waiting for splash screen to end ;
            int splashTime = 0;
            while (activity.splashPending && splashTime < 5000)
            {
                sleep(100);
                if(activity.splashPending)
                {
                    // Time is counted only while the flag is still set, so the loop ends after at
                    // most 50 counted polls, or on the first check after the flag clears.
                    splashTime += 100;
                }
            }
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The hand-off sits in finally, so the next screen is started even when the wait is
            // interrupted.
            Intent intent;
            intent = activity.getIntent();
            String action = intent.getAction();
            String type = intent.getType();
            String scheme = intent.getScheme();

            Log.i("First", "Intent: " + action);
            Log.i("First", "Intent: " + type);
            Log.i("First", "Intent: " + scheme);

            // Send and SENDTO intents are copied whole so their extras and data reach
            // CreateAccount. Normal starts get a fresh intent without them.
            if ((Intent.ACTION_SEND_MULTIPLE.equals(action)||Intent.ACTION_SEND.equals(action)) && type != null)
            {
                // multiple email attachment file
                intent = new Intent(intent);
                intent.setClass(activity.context, CreateAccount.class);

                activity.startActivity(intent);
                Log.v("First", "Multiple");
                activity.finish();
            }
            else if (Intent.ACTION_SENDTO.equals(action) && scheme != null)
            {
                // intent from mail address
                intent = new Intent(intent);
                intent.setClass(activity.context, CreateAccount.class);

                activity.startActivity(intent);
                Log.v("First", "Sendto");
                activity.finish();
            }
            else
            {
                // normal startup
                intent = new Intent();
                intent.setClass(activity.context, CreateAccount.class);

                activity.startActivity(intent);
                Log.v("First", "Normal");
                activity.finish();
            }
        }
    }
}
