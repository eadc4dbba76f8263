/*
 * Run on the UI thread by DecryptTask to start the given MessageActivity intent and then finish
 * the activity that launched the decryption.
 */
package qualerex.emailpro.com;

import android.content.Intent;

final class StartIntentRunnable implements Runnable
{
    private final Intent intent;
    private DecryptTask task;
    
    StartIntentRunnable(DecryptTask task, Intent intent)
    {
        this.task = task;
        this.intent = intent;
    }
    
    public void run() 
    { 
        this.task.activity.startActivity(intent);
        this.task.activity.finish();
    }
}
