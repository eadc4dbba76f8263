/*
 * Starts a fresh mail-loading task for one account and keeps it in the inbox's mailService field,
 * where other code can reach it and cancel it. The folder, store and credentials are set before
 * execute. Any exception during that setup is logged and ends loading through finishLoading.
 */
package qualerex.emailpro.com;

import qualerex.emailpro.com.interfaces.Account;
import qualerex.emailpro.com.service.CancellableTask;

import android.util.Log;

final class AccountLoaderRunnable implements Runnable
{
    private InboxList list;
    private final Account account;

    AccountLoaderRunnable(InboxList list, Account account)
    {
        this.list = list;
        this.account = account;
    }

    @Override
    public void run()
    {
        list.mailService = new CancellableTask(list, list);
        try
        {
            list.mailService.setFolder(InboxList.currentFolder);
            list.mailService.setStore(InboxList.mailStore);
            // Only the account's full and short usernames are passed; the task gets no other
            // account field here.
            list.mailService.setCredentials(account.fullUsername, account.shortUsername);
            list.mailService.execute();
        }
        catch (Exception e)
        {
            Log.v("InboxList", "ELoader failed");
            e.printStackTrace();
            list.mailService.finishLoading();
        }
    }
}
