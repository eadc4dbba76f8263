/*
 * Retries loading a message body that ran out of memory: it interrupts the activity's
 * decryptThread, requests garbage collection, hides the retry option and starts a new
 * LoadContentTask with the failed task's folder, date and row id.
 */
package qualerex.emailpro.com;

import android.view.View;

final class RetryLoadClickListener implements View.OnClickListener
{
    private LoadContentTask task;
    
    RetryLoadClickListener(LoadContentTask task)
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
        
        task.activity.largeMailOption.setVisibility(View.GONE);
        
        LoadContentTask instance = new LoadContentTask(task.activity);
        instance.folder = task.folder;
        instance.envelopeDate = task.envelopeDate;
        instance.rowId = task.rowId;
        
        // A new instance is needed because an AsyncTask can be executed once.
        instance.execute();
    }
}
