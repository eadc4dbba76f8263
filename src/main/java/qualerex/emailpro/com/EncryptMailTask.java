/*
 * Encrypts an outgoing message in two stages. On the UI thread onPreExecute shows a progress
 * dialog. The background step writes the message body as an HTML envelope file and hands the
 * password and path to SecureFileManager. onPostExecute then dismisses the dialog and routes the
 * attachments. Entries carrying a File are local files, while null-valued entries name attachments
 * of the original message, which are reused from the local attachment cache or fetched by
 * MailFetchTask before CryptoTask runs; with no attachments it only posts EncryptCallbackRunnable
 * to report completion.
 */
package qualerex.emailpro.com;

import qualerex.emailpro.com.cache.MailStorage;
import qualerex.emailpro.com.interfaces.Account;
import qualerex.emailpro.com.service.CryptoTask;
import qualerex.emailpro.com.service.MailFetchTask;
import qualerex.emailpro.com.service.SecureFileManager;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Map;

final class EncryptMailTask extends AsyncTask {
    /**
     * Created in onPreExecute and dismissed in onPostExecute; both run on the UI thread, so the
     * background step never touches it.
     */
    private ProgressDialog progressDialog;
    /**
     * Owning screen: it supplies the text, password, attachments and account, and its files field
     * is replaced with the list built in onPostExecute.
     */
    ComposeMail composeMail;
    /**
     * Read only in onPostExecute; when false, null-valued attachment entries are collected into
     * folderFiles but never added to files before CryptoTask starts.
     */
    boolean keepFolderFiles;

    @Override
    protected final Object doInBackground(Object... params) {
        // buildEnvelope returns null in every case, so onPostExecute runs its attachment routing
        // whether or not the envelope was written.
        return this.buildEnvelope();
    }

    @Override
    protected final void onPostExecute(Object object) {
        super.onPostExecute(object);
        this.progressDialog.dismiss();
        if (!this.composeMail.attachments.isEmpty()) {
            this.composeMail.attachments.size();
            // clearState is called and files is replaced with a fresh list before collecting, so
            // nothing from an earlier run is carried into this one.
            SecureFileManager.clearState();
            this.composeMail.files = new ArrayList<File>();
            ArrayList<String> folderFiles = new ArrayList<String>();
            for (int i = 0; i < this.composeMail.attachments.size(); ++i) {
                // Each map entry is keyed by file name: a non-null value is a file already on the
                // device and goes straight into files, while a null value names an attachment of
                // the original message and goes into folderFiles.
                for (Map.Entry<String, File> entry : this.composeMail.attachments.get(i).entrySet()) {
                    if (entry.getValue() != null) {
                        Log.i(this.composeMail.logTag, "Local Files: " + entry.getKey());
                        SecureFileManager.writeLog("Local files: " + entry.getValue().getAbsolutePath());
                        this.composeMail.files.add(entry.getValue());
                        continue;
                    }
                    Log.i(this.composeMail.logTag, "Folder Files: " + entry.getKey());
                    SecureFileManager.writeLog("Folder files: " + entry.getKey());
                    folderFiles.add(entry.getKey());
                }
            }
            // Reuse is tried only when keepFolderFiles is set, folder names exist, the message is
            // in Inbox (any letter case) and its star flag is 4; otherwise the regular path below
            // runs.
            if (this.keepFolderFiles && !folderFiles.isEmpty() && this.composeMail.email.getFolderName().equalsIgnoreCase("Inbox") && this.composeMail.email.getStarFlag() == 4) {
                // Reuse attachments already saved locally for this message
                File directory = new File(MailStorage.getExternalFile(ComposeMail.context, "Attachment"), this.composeMail.email.getAccountId() + File.separator + this.composeMail.email.getSentDate().replaceAll("[^0-9]", ""));
                if (directory.exists()) {
                    for (int i = 0; i < folderFiles.size(); ++i) {
                        File file = new File(directory, folderFiles.get(i));
                        // isWithinDirectory skips names that resolve outside the cache directory,
                        // such as ../x, and isFile skips a directory that happens to match the
                        // name.
                        if (isWithinDirectory(directory, file) && file.exists() && file.isFile()) {
                            this.composeMail.files.add(file);
                            SecureFileManager.writeLog("Existing file: " + file.getAbsolutePath());
                            // After index i is removed the next name shifts down into slot i, so
                            // --i makes the loop revisit it; with [a, b] and a found, i goes to
                            // -1, then 0, which now holds b.
                            folderFiles.remove(i);
                            --i;
                        }
                    }
                }
                if (!folderFiles.isEmpty()) {
                    // Fetch the remaining attachments from the server
                    Account account = this.composeMail.emailStore.getAccount(this.composeMail.account);
                    String password = this.composeMail.emailStore.getPassword(this.composeMail.account);
                    MailFetchTask mailFetchTask = new MailFetchTask(this.composeMail, this.composeMail);
                    mailFetchTask.setLogin(account.fullUsername, account.shortUsername, password);
                    mailFetchTask.setFolderName(this.composeMail.email.getFolderName());
                    mailFetchTask.setBoxName(this.composeMail.email.getFolderName());
                    mailFetchTask.setMessageInfo(this.composeMail.email.getSentDate(), this.composeMail.email.getOriginalDate(), this.composeMail.openedAt);
                    mailFetchTask.startEncrypt();
                    mailFetchTask.enableProgress();
                    mailFetchTask.setServer(account.incomingProtocol, account.incomingHost, Integer.toString(account.incomingPort), account.socketFactory);
                    mailFetchTask.setNameList(folderFiles, true);
                    mailFetchTask.execute(2001);
                    return;
                }
                // Every folder file was found in the cache, so encryption starts at once; unlike
                // the regular path, setDecryptParams is not called here.
                CryptoTask cryptoTask = new CryptoTask(this.composeMail, this.composeMail, this.composeMail.attachments.size(), this.composeMail.files);
                cryptoTask.setRefreshOnly(this.composeMail.encryptAttachments);
                cryptoTask.setEncrypting();
                // THREAD_POOL_EXECUTOR lets CryptoTask run in parallel with other AsyncTasks
                // instead of waiting on the default serial executor.
                cryptoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                return;
            }
            SecureFileManager.writeLog("regular encryption");
            // On the regular path files holds only the local files; the account and four empty
            // strings go to setDecryptParams before setEncrypting.
            CryptoTask cryptoTask = new CryptoTask(this.composeMail, this.composeMail, this.composeMail.attachments.size(), this.composeMail.files);
            cryptoTask.setRefreshOnly(this.composeMail.encryptAttachments);
            cryptoTask.setDecryptParams(this.composeMail.account, "", "", "", "");
            cryptoTask.setEncrypting();
            cryptoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            return;
        }
        // With no attachments, completion is reported through EncryptCallbackRunnable on the UI
        // thread.
        this.composeMail.runOnUiThread(new EncryptCallbackRunnable(this));
    }

    EncryptMailTask(ComposeMail composeMail) {
        this.composeMail = composeMail;
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links. A separator is appended to
     * the base so that /data/att does not also match /data/attic/f, and any IOException counts as
     * outside.
     */
    private static boolean isWithinDirectory(File directory, File file) {
        try {
            String base = directory.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        }
        catch (IOException e) {
            return false;
        }
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        // onPostExecute dismisses this dialog without a null check; AsyncTask always runs
        // onPreExecute first, so the dialog exists by then.
        this.progressDialog = new ProgressDialog(ComposeMail.context);
        this.progressDialog.setMessage(this.composeMail.getString(R.string.encrypting));
        this.progressDialog.show();
    }

    private Void buildEnvelope() {
        // Proceeds only when a password was entered and is non-empty; otherwise a toast reports
        // the cancellation and no envelope file is written.
        if (this.composeMail.passwordEntered && !this.composeMail.encryptionPassword.equals("")) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(this.composeMail.messageBox.getText().toString());
            // The signature name goes on its own line, and only when applySignature returns true
            // for the current account.
            if (this.composeMail.applySignature(this.composeMail.account)) {
                stringBuilder.append("\n" + this.composeMail.signatureName);
            }
            this.composeMail.composedText = stringBuilder.toString();
            // The password and the envelope path are set on SecureFileManager before the file is
            // written, and runDeviceSetup is called only once the content is on disk.
            SecureFileManager.setPassword(this.composeMail.encryptionPassword);
            File file = new File(MailStorage.getExternalFile(ComposeMail.context, "Compose"), "Envelope.txt");
            // Any old envelope is deleted first because createNewFile returns false and creates
            // nothing when the file already exists.
            if (file.exists()) {
                file.delete();
            }
            SecureFileManager.setFilePath(file.getPath());
            try {
                file.createNewFile();
                if (file.exists()) {
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    // Drafts append draftBody, while other messages append originalHeader and
                    // body. An empty contentType treats the appended body as plain text and turns
                    // its newlines into <br/>; otherwise the body is kept as is. Example: text
                    // Hi\nBob, not a draft, empty contentType, header From: x, body a\nb gives
                    // Hi<br/>Bob<br/>From: x<br/>a<br/>b.
                    String content = this.composeMail.isDraft ? (this.composeMail.contentType.equals("") ? this.composeMail.composedText.replace("\n", "<br/>") + "<br/>" + this.composeMail.draftBody.replace("\n", "<br/>") : this.composeMail.composedText.replace("\n", "<br/>") + "<br/>" + this.composeMail.draftBody) : (this.composeMail.contentType.equals("") ? this.composeMail.composedText.replace("\n", "<br/>") + "<br/>" + this.composeMail.originalHeader.replace("\n", "<br/>") + "<br/>" + this.composeMail.body.replace("\n", "<br/>") : this.composeMail.composedText.replace("\n", "<br/>") + "<br/>" + this.composeMail.originalHeader.replace("\n", "<br/>") + "<br/>" + this.composeMail.body);
                    this.composeMail.lastComposedText = this.composeMail.composedText;
                    try {
                        // UTF-8 is named explicitly so the bytes do not depend on the platform
                        // default charset; the finally closes the stream even if write or flush
                        // throws.
                        fileOutputStream.write(content.getBytes(Charset.forName("UTF-8")));
                        fileOutputStream.flush();
                    } finally {
                        fileOutputStream.close();
                    }
                    // An empty pending-file list is set before runDeviceSetup; attachments are
                    // handled afterwards through CryptoTask in onPostExecute.
                    SecureFileManager.setPendingFiles(new ArrayList<File>());
                    SecureFileManager.runDeviceSetup();
                }
            }
            catch (IOException e) {
                // I/O failures are only printed; the task still completes, and onPostExecute still
                // routes the attachments.
                e.printStackTrace();
            }
        } else {
            // Toasts have to be shown on the UI thread
            this.composeMail.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ComposeMail.context, R.string.encryption_cancelled, Toast.LENGTH_SHORT).show();
                }
            });
        }
        return null;
    }

}
