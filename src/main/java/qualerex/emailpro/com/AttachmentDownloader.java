/*
 * Copies one stored attachment into a save directory and turns the download notification into a
 * tap-to-open chooser. run builds the source path from the activity's isDecrypted flag, baseDir,
 * folder and the digits of messageNumber. It then checks through resolveInside that the
 * destination stays inside saveDir, and copies the bytes. Next it maps the file extension to a
 * broad MIME type for the open intent. Each caught exception becomes a "file not found" or
 * "download failed" text on the same notification id. The shared state it touches is the
 * activity's isDecrypted, logTag and pendingIntent fields and the static appContext.
 */
package qualerex.emailpro.com;

import qualerex.emailpro.com.cache.MailStorage;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

final class AttachmentDownloader implements Runnable
{
    private final String folder;
    private final String messageNumber;
    private final String fileName;
    private final String baseDir;
    private final File saveDir;
    private final NotificationCompat.Builder notification;
    private final NotificationManager notificationManager;
    /**
     * Serves both as the id passed to notify and as the PendingIntent request code.
     */
    private final int notificationId;

    private MessageActivity activity;

    AttachmentDownloader (final MessageActivity activity,
            final String folder, final String messageNumber, final String name,
            final String baseDir, final File saveDir, final NotificationCompat.Builder notification,
            final NotificationManager notificationManager, final int notificationId)
    {
        this.activity = activity;
        this.folder = folder;
        this.messageNumber = messageNumber;
        this.fileName = name;
        this.baseDir = baseDir;
        this.saveDir = saveDir;
        this.notification = notification;
        this.notificationManager = notificationManager;
        this.notificationId = notificationId;
    }

    @Override
    public final void run()
    {
        try
        {
            File file;

            // Source path by case: "Decrypted/<folder>/<n>", "Sent|Outbox/<folder>/<n>", or
            // "<baseDir>/<n>". Here n is messageNumber with non-digits removed, so "msg-42"
            // becomes "42".
            if (activity.isDecrypted)
            {
                file = new File (MailStorage.getExternalFile(
                    MessageActivity.appContext, "Decrypted" + File.separator +
                    folder + File.separator + messageNumber.replaceAll("[^0-9]", "")), fileName);
            }
            else
            {
                if (baseDir.equalsIgnoreCase("Sent") || baseDir.equalsIgnoreCase("Outbox"))
                {
                    file = new File(MailStorage.getExternalFile(
                        MessageActivity.appContext, baseDir + File.separator + folder +
                        File.separator + messageNumber.replaceAll("[^0-9]","")), fileName);
                }
                else
                {
                    file = new File(MailStorage.getExternalFile(
                        MessageActivity.appContext, baseDir + File.separator + messageNumber.replaceAll("[^0-9]","")), fileName);
                }
            }

            // If fileName climbs out of saveDir, for example "../x.pdf", this throws an
            // IOException. The IOException handler then reports download failed, and neither
            // stream has been opened yet.
            File savedFile = resolveInside(saveDir, fileName);

            Log.i(activity.logTag, fileName + " download at " + baseDir);

            // The copy uses a 1024-byte buffer, and each pass writes only len bytes, so a final
            // partial chunk is not padded.
            byte[] data = new byte[1024];
            int len;

            // The source is opened before the destination, so a missing source throws
            // FileNotFoundException before FileOutputStream creates an empty file in saveDir.
            FileInputStream fis = new FileInputStream(file);
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(savedFile));

            while((len = fis.read(data)) != -1)
            {
                out.write(data, 0, len);
            }

            out.flush();
            out.close();
            fis.close();
            // The extension is the text after the last dot, lowercased. For a name with no dot,
            // lastIndexOf gives -1, so the whole name is looked up, and "README" is looked up as
            // "readme".
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.toLowerCase
                    ().substring(fileName.lastIndexOf(".") + 1));

            if (mimeType == null)
                mimeType = "file/*";
            else if (mimeType.substring(0, mimeType.indexOf("/")).equals("video"))
                mimeType = "video/*";
            else if (mimeType.substring(0, mimeType.indexOf("/")).equals("image"))
                mimeType = "image/*";
            else if (mimeType.substring(0, mimeType.indexOf("/")).equals("text"))
                mimeType = "text/*";
            else if (mimeType.substring(0, mimeType.indexOf("/")).equals("audio"))
                mimeType = "audio/*";

            // Logs the chosen type beside the raw lookup for the same extension.
            Log.i(activity.logTag, "Download " + mimeType + " == " + MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.toLowerCase
                    ().substring(fileName.lastIndexOf(".") + 1)));

            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(savedFile), mimeType);
            // One request code per notification, so a later download leaves this one's action intact.
            activity.pendingIntent = PendingIntent.getActivity(MessageActivity.appContext, notificationId, Intent.createChooser(intent, "Open"), PendingIntent.FLAG_UPDATE_CURRENT);
            notification.setContentIntent(activity.pendingIntent);
            // Auto-cancel removes the notification once it is tapped.
            notification.setAutoCancel(true);
            notification.setContentText(activity.getResources().getString(R.string.download_complete));
            notificationManager.notify(notificationId, notification.build());
        }

        catch (FileNotFoundException e)
        {
            // This handler must stay above the IOException handler, because FileNotFoundException
            // is a subclass and would otherwise be unreachable.
            notification.setContentText(activity.getResources().getString(R.string.file_not_found));
            notificationManager.notify(this.notificationId, notification.build());
            e.printStackTrace();
        }

        catch (IllegalStateException e)
        {
            notification.setContentText(activity.getResources().getString(R.string.download_failed));
            notificationManager.notify(this.notificationId, notification.build());
            e.printStackTrace();
        }

        catch (IOException e)
        {
            notification.setContentText(activity.getResources().getString(R.string.download_failed));
            notificationManager.notify(this.notificationId, notification.build());
            e.printStackTrace();
        }

        catch (NullPointerException e)
        {
            // A NullPointerException anywhere in the copy is reported with the same file-not-found
            // text.
            notification.setContentText(activity.getResources().getString(R.string.file_not_found));
            notificationManager.notify(this.notificationId, notification.build());
            e.printStackTrace();
        }

        catch (Exception e)
        {
            // Any other exception falls through to the generic download-failed text.
            notification.setContentText(activity.getResources().getString(R.string.download_failed));
            notificationManager.notify(this.notificationId, notification.build());
            e.printStackTrace();
        }
    }

    /**
     * Both paths are made canonical, so ".." and symbolic links are resolved before comparing. For
     * example, with dir "/sdcard/Download" and name "../a.txt", the target becomes
     * "/sdcard/a.txt", which does not start with "/sdcard/Download/", so the method throws. The
     * trailing separator keeps a sibling such as "/sdcard/Download2/a.txt" from passing.
     */
    private static File resolveInside(File dir, String name) throws IOException
    {
        File target = new File(dir, name);
        String base = dir.getCanonicalPath();
        // A root path such as "/" already ends with the separator, so none is added.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;

        if (!target.getCanonicalPath().startsWith(prefix))
            throw new IOException("Invalid file name: " + name);

        return target;
    }
}
