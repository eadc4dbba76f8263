/*
 * Downloads one named attachment on a background thread, reading its inputs from a shared
 * AttachmentDownloader and writing attachmentName and attachmentSize back into it. The loop walks
 * the parts in order and takes the first whose decoded, NFC-normalized file name equals
 * targetFileName. It copies that part's stream into saveDir and, when saveToDownloads is set, into
 * the public Downloads directory in the same pass, updating the notification's progress bar after
 * each buffer. Afterwards it reports completion or failure, and on success attaches a chooser that
 * opens the saved file. notificationBuilder and notificationManager must exist before run starts;
 * startDownload sets both before creating the thread.
 */
package qualerex.emailpro.com.service;

import qualerex.emailpro.com.R;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.Normalizer;

import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeUtility;

final class AttachmentDownloadRunnable implements Runnable {

    AttachmentDownloader downloader;

    AttachmentDownloadRunnable(AttachmentDownloader attachmentDownloader) {
        downloader = attachmentDownloader;
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved before the prefix test.
     * The separator is appended so that a base of "/a/att" becomes "/a/att/" and does not match
     * "/a/attic/x". A null base falls back to the canonical current directory.
     */
    private static boolean isWithin(File baseDir, File file) throws IOException {
        String basePath = (baseDir == null ? new File("") : baseDir)
                .getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    public final void run() {

        // Shows a determinate bar at 0 of 100 before any bytes are read.
        downloader.notificationBuilder.setProgress(100, 0, false);
        downloader.notificationManager.notify(downloader.notificationId, downloader.notificationBuilder.build());

        InputStream is = null;
        boolean saved = false;
        try {
            // In message mode partCount is 1, so this runs once over the message itself; with
            // partCount 0 nothing is scanned and the failure notice follows.
            for (int i = 0; i < downloader.partCount; i++) {
                String disposition;
                if (downloader.isMultipart) {
                    MimeBodyPart mbp = (MimeBodyPart) downloader.multipart
                            .getBodyPart(i);
                    is = mbp.getInputStream();
                    disposition = mbp.getDisposition();
                    downloader.attachmentName = mbp.getFileName();
                    downloader.attachmentSize = mbp.getSize();
                } else {
                    is = downloader.message.getInputStream();
                    disposition = downloader.message.getDisposition();
                    downloader.attachmentName = downloader.message.getFileName();
                    downloader.attachmentSize = downloader.message.getSize();
                }

                // A part qualifies if its disposition is attachment or inline, or if it has a file
                // name at all, whatever its disposition.
                if ((disposition != null)
                        && (disposition.equals(Part.ATTACHMENT) || disposition
                        .equals(Part.INLINE) || disposition
                        .equals("ATTACHMENT"))
                        || (downloader.attachmentName != null)) {

                    // A part without a file name can't be the requested attachment
                    if (downloader.attachmentName == null) {
                        continue;
                    }
                    // decodeText turns MIME encoded-word names into plain text. NFC joins an "e"
                    // followed by a combining accent into one code point, so such a name can
                    // compare equal to targetFileName.
                    String decodedName = MimeUtility
                            .decodeText(downloader.attachmentName);
                    downloader.attachmentName = Normalizer.normalize(
                            decodedName, Normalizer.Form.NFC);
                    // targetFileName must not be null. Parts with other names are skipped, so only
                    // the first exact match is written.
                    if (!downloader.targetFileName
                            .equals(downloader.attachmentName)) {
                        continue;
                    }

                    // Rejects names that would resolve outside saveDir, such as "../x". The
                    // IOException is caught below, so the notification reports failure.
                    File saveFile = new File(downloader.saveDir,
                            downloader.attachmentName);
                    if (!isWithin(downloader.saveDir, saveFile)) {
                        throw new IOException("Invalid attachment file name: "
                                + downloader.attachmentName);
                    }
                    File duplicate = null;
                    // Both target paths are checked before either file is opened, so a rejected
                    // name creates no file in either place.
                    if (downloader.saveToDownloads) {
                        File downloadsDir = Environment
                                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        duplicate = new File(downloadsDir,
                                downloader.attachmentName);
                        if (!isWithin(downloadsDir, duplicate)) {
                            throw new IOException("Invalid attachment file name: "
                                    + downloader.attachmentName);
                        }
                    }
                    // Opening the stream truncates any existing file of the same name.
                    FileOutputStream writer = new FileOutputStream(saveFile);
                    FileOutputStream duplicateWriter = null;
                    if (downloader.saveToDownloads) {
                        duplicateWriter = new FileOutputStream(duplicate);
                    }
                    // Each chunk goes to both outputs, so the part's stream is read only once.
                    byte[] buff = new byte[4096];
                    int data = 0;
                    long read = 0;
                    while ((data = is.read(buff)) != -1) {
                        writer.write(buff, 0, data);
                        if (downloader.saveToDownloads
                                && duplicateWriter != null) {
                            duplicateWriter.write(buff, 0, data);
                        }
                        read += data;
                        // The percentage is worked out in long arithmetic: 8192 bytes read of
                        // 20000 gives 819200 / 20000 = 40. The notification is reposted after
                        // every chunk.
                        downloader.notificationBuilder.setProgress(100, (int) (read * 100 / downloader.attachmentSize), false);
                        downloader.notificationManager.notify(downloader.notificationId, downloader.notificationBuilder.build());
                    }
                    writer.close();
                    if (downloader.saveToDownloads
                            && duplicateWriter != null) {
                        duplicateWriter.close();
                    }
                    // Marking success and breaking keeps later parts with the same name from
                    // overwriting the file.
                    saved = true;
                    break;
                }
            }

        } catch (MessagingException e) {
            // Every failure, including a rejected path, only prints a stack trace; saved stays
            // false, so the code below reports failure.
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Says whether the save succeeded; setProgress(0, 0, false) removes the bar. A failed save
        // offers no file to open.
        downloader.notificationBuilder.setContentText(
                downloader.context.getResources().getString(
                        saved ? R.string.download_complete : R.string.download_failed)).setProgress(0, 0,
                false);
        downloader.notificationManager.notify(downloader.notificationId, downloader.notificationBuilder.build());
        // A failed download keeps the failure text and gets no tap action.
        if (!saved) {
            return;
        }
        // This holds the MIME type for the text after the last "." (for example,
        // "Report.PDF" gives "pdf", which gives "application/pdf"). With no dot, the whole
        // lowercased name is looked up.
        String extensionMimeType = MimeTypeMap
                .getSingleton()
                .getMimeTypeFromExtension(
                        (downloader.targetFileName.toLowerCase()
                                .substring(downloader.targetFileName
                                        .lastIndexOf(".") + 1)));
        Log.v("DS", "Extension = " + extensionMimeType);
        String mimeType;
        // The Downloads copy is preferred when both were written. targetFileName equals the name
        // that was saved, because only a matching part gets this far.
        File file = downloader.saveToDownloads ? new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS),
                downloader.targetFileName)
                : new File(downloader.saveDir, downloader.targetFileName);
        if (extensionMimeType == null)
            mimeType = "file/*";
        else if (extensionMimeType.substring(0,
                extensionMimeType.indexOf("/")).equals("video")) {
            mimeType = "video/*";
        } else if (extensionMimeType.substring(0,
                extensionMimeType.indexOf("/")).equals("image")) {
            mimeType = "image/*";
        } else if (extensionMimeType.substring(0,
                extensionMimeType.indexOf("/")).equals("text")) {
            mimeType = "text/*";
        } else if (extensionMimeType.substring(0,
                extensionMimeType.indexOf("/")).equals("audio")) {
            mimeType = "audio/*";
        } else {
            mimeType = extensionMimeType;
        }
        Log.v("DS", "Download " + mimeType + " == " + extensionMimeType);
        Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.setDataAndType(Uri.fromFile(file),
                mimeType);
        // One request code per notification, so a later download leaves this one's action intact.
        downloader.contentIntent = PendingIntent.getActivity(downloader.context, downloader.notificationId,
                Intent.createChooser(notificationIntent, "Open"),
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Auto-cancel removes the notification when it is tapped; the final notify publishes the
        // tap action.
        downloader.notificationBuilder.setAutoCancel(true);
        downloader.notificationBuilder.setContentIntent(downloader.contentIntent);
        downloader.notificationManager.notify(downloader.notificationId, downloader.notificationBuilder.build());
    }
}
