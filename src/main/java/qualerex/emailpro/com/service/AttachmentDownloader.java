/*
 * Holds the state of one attachment download, filled by one of two constructors and then read and
 * updated by AttachmentDownloadRunnable on its own thread. The Multipart constructor scans each
 * body part by name, while the Message constructor treats the whole message as one part.
 * startDownload builds the notification and starts the thread, so setSaveToDownloads should be
 * called first, because the thread reads that flag while copying.
 */
package qualerex.emailpro.com.service;

import qualerex.emailpro.com.R;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.File;
import java.util.Random;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;

/**
 * Downloads attachments from chosen messages
 */
public final class AttachmentDownloader {
    Context context;
    /**
     * Number of parts the runnable scans; 0 leaves its loop empty.
     */
    int partCount = 0;
    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;
    /**
     * Used both as the notification id and as the request code of the tap intent.
     */
    int notificationId;
    Multipart multipart;
    Message message;
    File saveDir;
    PendingIntent contentIntent;
    /**
     * Overwritten by the runnable with the chosen part's size and used as the denominator of the
     * progress percentage.
     */
    int attachmentSize = 0;
    /**
     * targetFileName is compared with each part's name after that name is decoded and
     * NFC-normalized; attachmentName is rewritten per part.
     */
    String targetFileName, attachmentName;
    boolean isMultipart = false;
    boolean saveToDownloads = false;

    /**
     * Saves a part of mp whose name equals targetName into directory. If getCount
     * fails, partCount stays 0 and nothing is saved.
     */
    public AttachmentDownloader(Context ctx, Multipart mp, String targetName,
                                File directory) {
        isMultipart = true;
        context = ctx;
        multipart = mp;
        try {
            partCount = mp.getCount();
        } catch (MessagingException e) {
            e.printStackTrace();
        }

        targetFileName = targetName;
        saveDir = directory;
        Log.v("DS", "Starting service");
        // nextInt(100) yields an id from 0 to 99.
        notificationId = new Random().nextInt(100);
    }

    public AttachmentDownloader(Context ctx, Message m, String targetName,
                                File directory) {
        context = ctx;
        message = m;
        targetFileName = targetName;
        // A single message is scanned as exactly one part.
        partCount = 1;
        saveDir = directory;
        Log.v("DS", "Starting service");
        notificationId = new Random().nextInt(100);
    }

    /**
     * Builds and launches the notification, creates a thread which downloads
     * the attachment and updates the notification as the download progresses
     */
    public boolean startDownload() {

        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder
                .setContentTitle(targetFileName)
                .setContentText(
                        context.getResources().getString(
                                R.string.downloading))
                .setSmallIcon(R.drawable.ic_launcher);
        // The thread is started only after the builder and manager exist. The method returns true
        // at once, and the outcome appears only in the notification.
        new Thread(new AttachmentDownloadRunnable(this)).start();

        return true;

    }

    /**
     * Chooses whether a second copy is written to the public Downloads directory and opened from
     * there.
     */
    public void setSaveToDownloads(boolean save) {
        saveToDownloads = save;
    }
}
