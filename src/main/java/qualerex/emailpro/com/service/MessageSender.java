/*
 * Sends one composed message with JavaMail, using the session, message, account settings and
 * notification held in a shared MailSender, and then records the outcome. run() first posts a
 * notification and sends, either over a transport it connects itself or through the static
 * Transport.send. Any exception becomes an error text and a cleared sent flag. The same
 * notification is then pointed at the Outbox or Sent folder, a copy of the message is stored in
 * that folder through the database, and MailStorage and file calls clear the related folder
 * entries and the Compose files.
 */
package qualerex.emailpro.com.service;

import qualerex.emailpro.com.InboxList;
import qualerex.emailpro.com.R;
import qualerex.emailpro.com.cache.ColorPalette;
import qualerex.emailpro.com.cache.MailStorage;
import qualerex.emailpro.com.interfaces.MailAccount;

import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import java.io.File;

import javax.mail.MessagingException;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;

final class MessageSender implements Runnable {

	/**
	 * Shared state: run() reads its settings and message from here and writes errorMessage and
	 * sent back into it.
	 */
	final MailSender sendState;

	MessageSender(MailSender sender) {
		this.sendState = sender;
	}

	@Override
	@SuppressWarnings("resource")
    public final void run() {
        // The notification is posted before any network work; the later notify calls reuse
        // randomId, so they replace it rather than add a second one.
        sendState.notificationManager.notify(sendState.randomId, sendState.notification.build());
        Transport transport = null;
        try {
            Log.v("Sender", "Protocol is " + sendState.protocol + " at port " + sendState.port);
            // A malformed address throws AddressException, which is a MessagingException, so it is
            // handled by the second catch.
            sendState.message.setFrom(new InternetAddress(sendState.email.trim()));
            Log.v("Sender", "Size is: " + sendState.message.getSize());
            // With plainSmtp the transport is connected by hand with host, port and credentials;
            // otherwise Transport.send opens its own connection from the session.
            if (sendState.plainSmtp) {
                transport = sendState.session.getTransport(sendState.protocol);
                Log.v("Sender", "Protocol transport done");

                try {
                    // A non-numeric port makes parseInt throw NumberFormatException, which the
                    // RuntimeException catch reports as, for example, For input string: "abc".
                    transport.connect(sendState.host, Integer.parseInt(sendState.port), sendState.username, sendState.password);
                    // saveChanges has to run before sendMessage so the headers match the content;
                    // the static Transport.send calls it itself.
                    sendState.message.saveChanges();
                    transport.sendMessage(sendState.message, sendState.message.getAllRecipients());
                } finally {
                    // close runs even when sendMessage fails, and a MessagingException thrown by
                    // close is caught like a send failure.
                    transport.close();
                }
            } else Transport.send(sendState.message);
        } catch (RuntimeException rt) {
            // The catches only clear sent and set errorMessage; a RuntimeException with no message
            // gets a generic hint instead.
            if (rt.getMessage() == null)
                sendState.errorMessage = "Check your settings";
            else sendState.errorMessage = rt.getMessage();
            sendState.sent = false;
            rt.printStackTrace();
        } catch (MessagingException me) {
            if (me.getMessage() == null)
                sendState.errorMessage = sendState.context.getString(R.string.check_outgoing_settings);
            else sendState.errorMessage = me.getMessage();
            sendState.sent = false;
            me.printStackTrace();
        } catch (Exception e) {
            // Other checked exceptions keep their message as it is, which may be null, and are not
            // printed.
            sendState.errorMessage = e.getMessage();
            sendState.sent = false;
        }
        // The account's row id minus one picks its color, so row id 3 selects
        // ColorPalette.colors[2]; an index outside the array throws inside the save blocks below.
        int position = sendState.database.getAccountRowId(sendState.email) - 1;
        // sent is read as the send outcome: false takes the Outbox path, true the Sent path.
        if (!sendState.sent) {
            try {
                sendState.notification.setContentText(sendState.errorMessage);
                Intent resultIntent = new Intent(sendState.context, InboxList.class);
                resultIntent.putExtra("FromNotification", sendState.randomId);
                resultIntent.putExtra("FolderFromNotification", "Outbox");
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // FLAG_CANCEL_CURRENT replaces any pending intent with request code 0, so its
                // extras point at this outcome's folder.
                PendingIntent resultPendingIntent = PendingIntent.getActivity(sendState.context, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                sendState.notification.setAutoCancel(true);
                sendState.notification.setContentIntent(resultPendingIntent);

                sendState.notificationManager.notify(sendState.randomId, sendState.notification.build());
                try {
                    // The Outbox copy carries the same fields as the Sent copy below and differs
                    // only in its folder name.
                    MailAccount account = new MailAccount();
                    account.setAccountId(sendState.email);
                    account.setOriginalDate("");
                    account.setAttachmentNames(sendState.attachmentNames.toString());
                    account.setColorTag(ColorPalette.colors[position]);
                    account.setSentDate(sendState.timestamp);
                    account.setSenderAddress(sendState.email);
                    account.setSenderOrRecipients(sendState.recipients);
                    account.setToAddresses(sendState.recipients);
                    account.setCcAddresses(sendState.ccRecipients);
                    account.setFolderName("Outbox");
                    account.setAttachmentFlag(sendState.attachmentFlag);
                    account.setContent(sendState.bodyHtml);
                    account.setContentType("Multipart");
                    account.setSubject(sendState.subject);
                    account.setDisplayName(sendState.username);
                    account.setDecryptedFlag(8);
                    account.setReadFlag(4);
                    if (sendState.rawBody) account.setEncryptedFlag(0);
                    else account.setEncryptedFlag(4);
                    sendState.database.addMessage(account, "Outbox");
                } catch (Exception e1) {
                    // Any failure while building or storing the Outbox copy, a bad color index
                    // included, shows an alert posted to the activity's UI thread, where dialogs
                    // must be shown.
                    sendState.activity.runOnUiThread(new SendFailureDialog(this));
                }
                // This runs whether or not the Outbox insert succeeded, and it targets the Sent
                // folder entry for this message's timestamp.
                MailStorage.deleteFolderDir(sendState.context, "Sent", sendState.email, sendState.timestamp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                Intent resultIntent;
                sendState.notification.setContentText(sendState.context.getResources().getString(R.string.message_sent));
                resultIntent = new Intent(sendState.context, InboxList.class);
                resultIntent.putExtra("FromNotification", sendState.randomId);
                resultIntent.putExtra("FolderFromNotification", "Sent");
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent resultPendingIntent = PendingIntent.getActivity(sendState.context, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                sendState.notification.setAutoCancel(true);
                sendState.notification.setContentIntent(resultPendingIntent);

                sendState.notificationManager.notify(sendState.randomId, sendState.notification.build());
                try {
                    MailAccount account = new MailAccount();
                    account.setAccountId(sendState.email);
                    account.setOriginalDate("");
                    account.setAttachmentNames(sendState.attachmentNames.toString());
                    account.setColorTag(ColorPalette.colors[position]);
                    account.setSentDate(sendState.timestamp);
                    account.setSenderAddress(sendState.email);
                    account.setSenderOrRecipients(sendState.recipients);
                    account.setToAddresses(sendState.recipients);
                    account.setCcAddresses(sendState.ccRecipients);
                    account.setFolderName("Sent");
                    account.setAttachmentFlag(sendState.attachmentFlag);
                    account.setContent(sendState.bodyHtml);
                    account.setContentType("Multipart");
                    account.setSubject(sendState.subject);
                    account.setDisplayName(sendState.username);
                    account.setDecryptedFlag(8);
                    account.setReadFlag(4);
                    if (sendState.rawBody) account.setEncryptedFlag(0);
                    else account.setEncryptedFlag(4);
                    sendState.database.addMessage(account, "Sent");
                    // The Outbox entry for the current timestamp is removed only after the Sent
                    // insert returns; if addMessage throws, that entry is left in place.
                    MailStorage.deleteFolderDir(sendState.context, "Outbox", sendState.email, sendState.timestamp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.v("Sender", "DATE from folder: " + sendState.date);
                // A message resent from the Outbox also has an Outbox entry keyed by its earlier
                // date rather than by timestamp, so that entry is removed separately.
                if (sendState.fromOutbox)
                    MailStorage.deleteFolderDir(sendState.context, "Outbox", sendState.email, sendState.date);
                // Every file in the Compose directory is deleted before deleteItems is called for
                // Compose; any exception here is only printed.
                File[] files = MailStorage.getExternalFile(sendState.context, "Compose").listFiles();
                for (File f : files) f.delete();
                MailStorage.deleteItems(sendState.context, "Compose", "", "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
