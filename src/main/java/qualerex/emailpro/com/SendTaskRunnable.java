/*
 * Starts a prepared CryptoTask when run; DecryptTask posts it to the UI thread so execute is
 * called there.
 */
package qualerex.emailpro.com;

import qualerex.emailpro.com.service.CryptoTask;

final class SendTaskRunnable implements Runnable
{
    private final CryptoTask sender;
    
    SendTaskRunnable(CryptoTask sender)
    {
        this.sender = sender;
    }

    public void run() 
    { 
        this.sender.execute();
    }
}
