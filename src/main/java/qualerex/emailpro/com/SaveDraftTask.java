/*
 * Saves the compose screen as a draft off the UI thread. onPreExecute shows a progress dialog,
 * then doInBackground runs saveDraft. saveDraft checks attachment sizes, copies each attachment
 * file into a Drafts folder named after the digits of a new timestamp, and then has storeEnvelope
 * build a MailAccount record and pass it to emailStore.saveDraft. onPostExecute reads the outcome
 * flags left on ComposeMail to pick a message, refreshes the inbox loader and may finish the
 * screen. setOptions must be called before execute, because the two flags it sets are read only in
 * onPostExecute.
 */
package qualerex.emailpro.com;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import qualerex.emailpro.com.interfaces.MailAccount;
import qualerex.emailpro.com.cache.ColorPalette;
import qualerex.emailpro.com.cache.MailStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Map;

final class SaveDraftTask extends AsyncTask
{
    /**
     * Created in onPreExecute and dismissed in onPostExecute.
     */
    private ProgressDialog progressDialog;
    /**
     * When true, failures appear in an alert dialog and success is silent. When false, failures
     * and success appear as centered toasts.
     */
    boolean showAlert;
    /**
     * When true, the compose screen is finished after reporting, whether or not the save
     * succeeded.
     */
    boolean finishAfter;
    private ComposeMail mail;
    
    /**
     * Runs saveDraft on a worker thread; its Boolean result is passed on to onPostExecute.
     */
    @Override
    protected final Object doInBackground(final Object... params) {
        return this.saveDraft();
    }
    
    @Override
    protected final void onPostExecute(final Object result) {
        final Boolean resultObj = (Boolean)result;
        super.onPostExecute(resultObj);
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(ComposeMail.context);
        builder.setNeutralButton(R.string.ok, null);
        // The message is chosen by precedence: copy failure first, then oversized attachments,
        // then an oversized body, then a general message. A save refused for unmounted storage
        // sets none of these flags itself, so it gets the general message unless one of them is
        // already set.
        if (!resultObj) {
            String message = "";
            if (this.mail.attachmentCopyFailed) {
                message = this.mail.getString(R.string.file_not_found);
                builder.setMessage(message);
                Log.v(this.mail.logTag, "File not found");
            }
            else if (this.mail.attachmentsTooLarge) {
                message = this.mail.getString(R.string.attachment_too_large);
                builder.setMessage(message);
                Log.v(this.mail.logTag, "Attachment too large");
            }
            else if (this.mail.bodyTooLarge) {
                message = this.mail.getString(R.string.message_is_too_large);
                builder.setMessage(message);
                Log.v(this.mail.logTag, "Body too large");
            }
            else {
                message = this.mail.getString(R.string.message_cannot_be_saved_to_drafts);
                builder.setMessage(message);
                Log.v(this.mail.logTag, "has problem default");
            }
            if (this.showAlert) {
                builder.show();
            }
            else {
                final Toast toast = Toast.makeText(ComposeMail.context, message, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
        else if (this.mail.attachmentCopyFailed) {
            Log.v(this.mail.logTag, "File not found");
            if (this.showAlert) {
                builder.setMessage(R.string.file_not_found);
                builder.show();
            }
        }
        else {
            Log.v(this.mail.logTag, "Has no problem");
            if (!this.showAlert) {
                final Toast toast2 = Toast.makeText(ComposeMail.context, R.string.message_saved_to_drafts, Toast.LENGTH_LONG);
                toast2.setGravity(Gravity.CENTER, 0, 0);
                toast2.show();
            }
        }
        // Runs after every save, successful or not.
        InboxList.envelopeLoader.onContentChanged();
        // needsRefresh is set only when the screen's current folder is Drafts, compared
        // case-insensitively.
        if (this.mail.currentFolder.equalsIgnoreCase("Drafts")) {
            InboxList.needsRefresh = true;
        }
        if (this.finishAfter) {
            this.mail.finish();
        }
    }
    
    SaveDraftTask(final ComposeMail mail) {
        super();
        this.mail = mail;
    }
    
    /**
     * A save on pause keeps the compose screen open; any other save closes it when done.
     */
    final void setOptions(final boolean isPause, final boolean showDialog) {
        this.finishAfter = !isPause;
        this.showAlert = showDialog;
    }
    
    /**
     * Runs on the UI thread before doInBackground, so the progress dialog is showing during the
     * copy and store.
     */
    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        (this.progressDialog = new ProgressDialog(ComposeMail.context)).setMessage(this.mail.getString(R.string.saving));
        this.progressDialog.show();
    }
    
    /**
     * Returns true when the draft record was stored. It returns false when the attachments exceed
     * the limit, storage is not mounted or storeEnvelope refuses the body. A failed copy of a
     * single attachment does not make it fail; it goes through onAttachmentCopyFailed instead.
     */
    private Boolean saveDraft() {
        File path = null;
        // Set only when an existing draft's folder is found. The old folder is then a fallback
        // source for copies and is removed after a successful store.
        boolean deleteOldFiles = false;
        // The current time becomes the new draft id. Only its digits name the folder, and
        // storeEnvelope later stores it as envelopeDate.
        this.mail.pendingText = MailStorage.formatNow();
        // A refusal of an earlier save no longer holds for this one.
        this.mail.attachmentsTooLarge = false;
        if (!this.mail.attachments.isEmpty()) {
            // totalSize is reset, then summed in bytes over all attachments. The check runs after
            // each file, so it stops at the first file that pushes the total over the limit.
            this.mail.totalSize = 0.0;
            for (int i = 0; i < this.mail.attachments.size(); ++i) {
                for (final Map.Entry<String, File> pairs : this.mail.attachments.get(i).entrySet()) {
                    if (pairs.getValue() != null) {
                        this.mail.totalSize += pairs.getValue().length();
                        // Locale.US keeps the decimal separator a dot, so Float.parseFloat can
                        // read the formatted text in any locale.
                        final DecimalFormat df = new DecimalFormat("##.00", new DecimalFormatSymbols(Locale.US));
                        Log.i(this.mail.logTag, "Size is " + this.mail.totalSize);
                        // The MB value is rounded to two decimals before the comparison. For
                        // example, 5,247,000 bytes is 5.0039 MB, formats as 5.00 and passes;
                        // 5,250,000 bytes is 5.0068 MB, formats as 5.01 and is refused.
                        if (this.mail.totalSize > 1048576.0) {
                            Log.i(this.mail.logTag, "Size in MB is: " + Float.parseFloat(df.format(this.mail.totalSize / 1048576.0)));
                            // Attachments larger than 5 MB in total are refused
                            if (Float.parseFloat(df.format(this.mail.totalSize / 1048576.0)) > 5.0) {
                                this.mail.attachmentsTooLarge = true;
                                return false;
                            }
                        }
                        else {
                            Log.i(this.mail.logTag, "Size in KB is: " + df.format(this.mail.totalSize / 1024.0));
                            this.mail.attachmentsTooLarge = false;
                        }
                    }
                }
            }
            // Without mounted external storage nothing is copied and the save fails; storageMounted
            // records this.
            if (!"mounted".equals(Environment.getExternalStorageState())) {
                Log.v(this.mail.logTag, "Not saved");
                return this.mail.storageMounted = false;
            }
            this.mail.storageMounted = true;
            // For an existing draft whose folder is still there, the attachments go into a new
            // folder and the old one is kept until the store succeeds. Both branches build the
            // same new path; only deleteOldFiles differs.
            if (this.mail.isDraft) {
                if (new File(MailStorage.getExternalFile(ComposeMail.context, "Drafts"), this.mail.envelopeDate.replaceAll("[^0-9]", "")).exists()) {
                    deleteOldFiles = true;
                    path = new File(MailStorage.getExternalFile(ComposeMail.context, "Drafts"), this.mail.pendingText.replaceAll("[^0-9]", ""));
                    path.mkdirs();
                }
                else {
                    Log.v(this.mail.logTag, "Creating folder");
                    path = new File(MailStorage.getExternalFile(ComposeMail.context, "Drafts"), this.mail.pendingText.replaceAll("[^0-9]", ""));
                    path.mkdirs();
                }
            }
            else {
                Log.v(this.mail.logTag, "Creating new folder " + this.mail.pendingText);
                path = new File(MailStorage.getExternalFile(ComposeMail.context, "Drafts"), this.mail.pendingText.replaceAll("[^0-9]", ""));
                if (!path.exists()) {
                    path.mkdirs();
                }
            }
            for (int i = 0; i < this.mail.attachments.size(); ++i) {
                for (final Map.Entry<String, File> pairs : this.mail.attachments.get(i).entrySet()) {
                    // Each entry has its own try, so a failed copy calls onAttachmentCopyFailed
                    // and the loop goes on to the remaining attachments.
                    try {
                        if (pairs.getValue() != null) {
                            FileInputStream in;
                            try {
                                in = new FileInputStream(pairs.getValue());
                            }
                            catch (FileNotFoundException e) {
                                // On a new draft, a missing source file ends that entry. On an
                                // existing draft, the same name is read instead from the old draft
                                // folder, where an earlier save copied it.
                                if (!deleteOldFiles) {
                                    this.mail.attachments.remove(pairs.getKey());
                                    throw new FileNotFoundException();
                                }
                                final File newFile = new File(MailStorage.getExternalFile(ComposeMail.context, "Drafts"), this.mail.envelopeDate.replaceAll("[^0-9]", "") + File.separator + pairs.getKey());
                                in = new FileInputStream(newFile);
                            }
                            // Each file is copied under its key name into the new folder in
                            // 1024-byte chunks, until read returns -1.
                            final FileOutputStream out = new FileOutputStream(new File(path, pairs.getKey()));
                            final byte[] buf = new byte[1024];
                            int len;
                            while ((len = in.read(buf)) != -1) {
                                out.write(buf, 0, len);
                            }
                            out.flush();
                            out.close();
                            in.close();
                        }
                    }
                    catch (FileNotFoundException e2) {
                        this.mail.onAttachmentCopyFailed();
                        e2.printStackTrace();
                    }
                    catch (IOException e3) {
                        this.mail.onAttachmentCopyFailed();
                        e3.printStackTrace();
                    }
                    catch (Exception e4) {
                        this.mail.onAttachmentCopyFailed();
                        e4.printStackTrace();
                    }
                }
            }
            if (this.mail.attachments.size() > 0) {
                Log.i(this.mail.logTag, "Attachments done ");
            }
            else {
                Log.i(this.mail.logTag, "No Attachments done ");
            }
        }
        else if (this.mail.isDraft) {
            // When there are no attachments, an existing draft's old attachment folder is removed.
            path = new File(MailStorage.getExternalFile(ComposeMail.context, "Drafts"), this.mail.envelopeDate.replaceAll("[^0-9]", ""));
            if (path.exists()) {
                path.delete();
            }
        }
        if (this.mail.attachmentsTooLarge && !this.mail.storageMounted) {
            try {
                path.delete();
            }
            catch (Exception ex) {}
            return true;
        }
        // Taken before storeEnvelope, which replaces envelopeDate with pendingText on success; the
        // old id is still needed to delete the old folder.
        final String oldDraft = this.mail.envelopeDate;
        if (this.storeEnvelope()) {
            // The old folder is deleted only once the new draft is stored, and after every copy
            // has been tried, because the fallback reads from it.
            if (deleteOldFiles) {
                MailStorage.deleteFolderDir(ComposeMail.context, "Drafts", this.mail.account, oldDraft);
            }
            return true;
        }
        return false;
    }
    
    /**
     * Builds the draft record from the compose fields and passes it to emailStore.saveDraft unless
     * either body text exceeds 1 MB. Returns whether the record was stored.
     */
    private boolean storeEnvelope() {
        boolean result = false;
        final MailAccount created = new MailAccount();
        created.setAccountId(this.mail.account);
        created.setSentDate(this.mail.pendingText);
        // Picks the palette entry at accountId, so accountId must be a valid index into
        // ColorPalette.colors.
        created.setColorTag(ColorPalette.colors[this.mail.accountId]);
        created.setSenderAddress("");
        // The sender-or-recipients field and the To list both come from the To box; the sender
        // address is left empty.
        created.setSenderOrRecipients(ComposeMail.getRecipients(this.mail.toBox));
        created.setToAddresses(ComposeMail.getRecipients(this.mail.toBox));
        created.setCcAddresses(ComposeMail.getRecipients(this.mail.ccBox));
        created.setFolderName("Drafts");
        // Content depends on how the screen was opened. A new mail stores only its body, taking
        // composedText when encrypted, and has an empty original body.
        if (this.mail.isCompose) {
            if (this.mail.encrypted) {
                created.setContent(this.mail.composedText);
            }
            else {
                created.setContent(this.mail.messageBox.getText().toString());
            }
            created.setOriginalBody("");
        }
        else if (this.mail.isDraft) {
            // An edited draft keeps the forwarded text shown on screen when the loaded mail had no
            // original body, and draftBody otherwise. Its content is the body followed by
            // originalHeader.
            if (this.mail.email.getOriginalBody().equals("")) {
                created.setOriginalBody(this.mail.forwardedContent.getText().toString());
            }
            else {
                created.setOriginalBody(this.mail.draftBody);
            }
            if (this.mail.encrypted) {
                created.setContent(this.mail.composedText + this.mail.originalHeader);
            }
            else {
                created.setContent(this.mail.messageBox.getText().toString() + this.mail.originalHeader);
            }
        }
        else {
            // Replies and forwards store the body plus originalHeader and keep mail.body as the
            // original body. The plain-text case starts with a newline; the encrypted case does
            // not.
            if (this.mail.encrypted) {
                created.setContent(this.mail.composedText + this.mail.originalHeader);
            }
            else {
                String body = "\n" + this.mail.messageBox.getText().toString();
                body = body.concat(this.mail.originalHeader);
                created.setContent(body);
            }
            created.setOriginalBody(this.mail.body);
        }
        created.setContentType(this.mail.contentType);
        created.setSubject(this.mail.subjectBox.getText().toString());
        created.setDisplayName(this.mail.uid);
        created.setDecryptedFlag(8);
        created.setReadFlag(4);
        created.setEncryptedFlag(4);
        created.setOriginalDate("");
        // Each attachment name is followed by a semicolon; for example, a.pdf and b.jpg give
        // a.pdf;b.jpg;. Attachment flag 0 goes with names, and 4 with none.
        if (this.mail.attachments.size() > 0 || !this.mail.attachments.isEmpty()) {
            created.setAttachmentFlag(0);
            Log.v(this.mail.logTag, "has attachment: " + this.mail.attachments.size());
            final StringBuilder attachmentNames = new StringBuilder();
            for (int i = 0; i < this.mail.attachments.size(); ++i) {
                for (final Map.Entry<String, File> pairs : this.mail.attachments.get(i).entrySet()) {
                    attachmentNames.append(pairs.getKey() + ";");
                }
            }
            created.setAttachmentNames(attachmentNames.toString());
        }
        else {
            created.setAttachmentFlag(4);
            created.setAttachmentNames("");
        }
        Log.v(this.mail.logTag, this.mail.isDraft + " Replacing " + this.mail.envelopeDate);
        Log.v(this.mail.logTag, "with " + this.mail.pendingText);
        // Bodies larger than 1 MB are not stored
        if (created.getContent().getBytes().length / 1048576.0 > 1.0 || created.getOriginalBody().getBytes().length / 1048576.0 > 1.0) {
            // Sizes count bytes in the platform default charset. bodyTooLarge makes onPostExecute
            // show the body-too-large message.
            this.mail.bodyTooLarge = true;
            created.setTooLarge(true);
        }
        else {
            // The limit is strict: a body of exactly 1,048,576 bytes gives 1.0 and is stored, and
            // one byte more is refused.
            created.setTooLarge(false);
            this.mail.bodyTooLarge = false;
            // The record is passed together with isDraft and the old envelopeDate; the log lines
            // above call this replacing the old draft.
            this.mail.emailStore.saveDraft(created, this.mail.isDraft, this.mail.envelopeDate);
            result = true;
        }
        // These steps run only when the draft was stored, so envelopeDate stays on the stored draft
        // otherwise.
        if (result) {
            this.mail.afterSaveDraft();
            MyApplicationReport.setReportRecipient(this.mail.pendingText);
            // From here on, the next save treats this draft's folder, named from pendingText, as
            // the old one.
            this.mail.envelopeDate = this.mail.pendingText;
        }
        Log.i(this.mail.logTag, "Envelope done");
        return result;
    }
}
