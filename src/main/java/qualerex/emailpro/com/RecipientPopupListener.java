/*
 * Builds a popup of attachment names on every click, then handles the pick one of three ways,
 * chosen by the message's state. A view-only decrypt starts CopyAndOpenRunnable on the Temp file
 * under a progress dialog. A local copy starts AttachmentDownloader into the public Downloads
 * folder with a notification. Anything else sets up a MailFetchTask from the stored account and
 * runs it with 2001. The activity's fields are read at click time, so changes made after onCreate
 * take effect.
 */
package qualerex.emailpro.com;

import qualerex.emailpro.com.cache.MailStorage;
import qualerex.emailpro.com.interfaces.Account;
import qualerex.emailpro.com.service.MailFetchTask;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import java.io.File;
import java.util.Random;

/**
 * The attachment button: lists the attachment names; a picked one is opened from the local copy
 * (view-only decrypts in Temp, decrypted and sent ones under their folder) or downloaded from the
 * server (MailFetchTask 2001).
 */
final class RecipientPopupListener implements View.OnClickListener, PopupMenu.OnMenuItemClickListener
{
    private MessageActivity activity;

    RecipientPopupListener(MessageActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        PopupMenu popup = new PopupMenu(activity, v);
        // Each item's title is the name itself, so onMenuItemClick recovers the name from the
        // title.
        for (int i = 0; i < activity.attachmentNames.size(); i++)
        {
            popup.getMenu().add((String) activity.attachmentNames.get(i));
        }
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        String name = item.getTitle().toString();
        String folder = activity.envelope.getFolderName();

        // View-only decrypts were written to Temp, so the file is found there by name.
        if (activity.isDecrypted && MessageActivity.isViewOnly)
        {
            ProgressDialog progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.loading));
            new Thread(new CopyAndOpenRunnable(activity, name,
                    new File(MailStorage.getExternalFile(activity, "Temp"), name), progressDialog)).start();
        }
        else if (activity.isDecrypted || folder.equalsIgnoreCase("Sent") || folder.equalsIgnoreCase("Outbox"))
        {
            NotificationCompat.Builder notification = new NotificationCompat.Builder(activity);
            notification.setContentTitle(name)
                    .setContentText(activity.getString(R.string.downloading))
                    .setSmallIcon(R.drawable.ic_launcher);
            NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            // The public Downloads folder is created if it is missing.
            File saveDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            saveDir.mkdirs();
            // new Random().nextInt(100) gives the download an id from 0 to 99.
            new Thread(new AttachmentDownloader(activity, activity.envelope.getAccountId(), activity.envelope.getSentDate(),
                    name, folder, saveDir, notification, notificationManager, new Random().nextInt(100))).start();
        }
        else
        {
            // Login and server come from the message's own account; the password is looked up
            // separately by the full user name.
            Account account = activity.database.getAccount(activity.envelope.getAccountId());
            // The activity is passed twice, as the Context and as the AccountListener it
            // implements, and it is stored in fetchTask.
            activity.fetchTask = new MailFetchTask(activity, activity);
            activity.fetchTask.setLogin(account.fullUsername, account.shortUsername,
                    activity.database.getPassword(account.fullUsername));
            // The port is passed as a string.
            activity.fetchTask.setServer(account.incomingProtocol, account.incomingHost,
                    Integer.toString(account.incomingPort), account.socketFactory);
            activity.fetchTask.setFolderName(folder);
            activity.fetchTask.setMessageInfo(activity.envelope.getSentDate(), activity.envelope.getOriginalDate(), "");
            activity.fetchTask.setAttachment(name, true);
            activity.fetchTask.setActivity(activity);
            activity.fetchTask.enableProgress();
            // 2001 asks for the chosen attachment; enableProgress was set just before.
            activity.fetchTask.execute(2001);
        }
        return true;
    }
}
