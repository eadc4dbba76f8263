/*
 * Retries a failed post-decryption load by interrupting the activity's decryptThread, requesting
 * garbage collection, and running a new DecryptTask that copies the old task's attachments and
 * folder.
 */
package qualerex.emailpro.com;

import android.view.View;

final class RetryDecryptClickListener implements View.OnClickListener
{
    private DecryptTask task;
    
    RetryDecryptClickListener(DecryptTask task)
    {
        this.task = task;
    }
    
    public void onClick(View v) 
    {
        try
        {
            task.activity.decryptThread.interrupt();
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        
        Runtime.getRuntime().gc();
        
        DecryptTask instance = new DecryptTask(task.activity);
        instance.attachments = task.attachments;
        instance.folder = task.folder;
        
        // false skips decryption and only rereads the decrypted envelope file.
        instance.execute(false);
    }
}
