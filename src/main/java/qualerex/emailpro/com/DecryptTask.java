/*
 * Decrypts the current secure file off the UI thread, reads the resulting Envelope.txt from the
 * folder field, and hands the message text onward. onPreExecute shows a non-cancelable progress
 * dialog, doInBackground runs decryptAndLoad, and onPostExecute dismisses it and reports failures.
 * With attachments, the text goes to a CryptoTask started on the UI thread; without them, a new
 * MessageActivity is started with the text and envelope details as extras and the current one
 * finishes. Callers set folder and attachments before execute, and the Boolean argument chooses
 * whether decryption runs or only the load.
 */
package qualerex.emailpro.com;

import qualerex.emailpro.com.service.CryptoTask;
import qualerex.emailpro.com.service.SecureFileManager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

final class DecryptTask extends AsyncTask<Boolean,Integer,Boolean>
{
    private ProgressDialog progressDialog;
    /**
     * Separates decryption failures, which get an error dialog, from load failures (IO or out of
     * memory), which get the retry option.
     */
    private boolean hasError = false;
    private String errorMessage = "";
    MessageActivity activity;
    /**
     * Attachments handed to CryptoTask; it must be non-null because decryptAndLoad calls isEmpty
     * on it.
     */
    ArrayList attachments;
    /**
     * Directory holding the decrypted Envelope.txt.
     */
    String folder;
    
    DecryptTask(MessageActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    protected Boolean doInBackground(Boolean... arg0) {
        return decryptAndLoad(arg0);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);        
        progressDialog.dismiss();
        
        // A true result means a follow-up task or activity was already scheduled, so nothing more
        // happens here.
        if(!result.booleanValue())
        {
            if(this.hasError)
            {            
                // Build an alert dialog to show errors
                AlertDialog.Builder build = new AlertDialog.Builder(MessageActivity.appContext);
                
                build.setIconAttribute(android.R.attr.alertDialogIcon);
                build.setTitle(errorMessage);
                build.setNeutralButton(R.string.ok, null);
                
                build.show();
            }
            else  // show large mail options
            {
                // For a failed load, the encrypted notice and the decrypt and view buttons are
                // hidden, the loading-failed text is sent to the handler for display, and a retry
                // option is wired up.
                activity.encryptedNotification.setVisibility(View.GONE);
                MessageActivity.decryptButton.setVisibility(View.GONE);
                MessageActivity.viewButton.setVisibility(View.GONE);
                activity.originalMessage = MessageActivity.appContext.getString(R.string.loading_failed);
                
                // Send the original message to the handler
                Message msg = activity.handler.obtainMessage();
                Bundle b = new Bundle();
                b.putString("message", activity.originalMessage);
                msg.setData(b);
                activity.handler.sendMessage(msg);
                
                Log.v(activity.logTag, "OOME: decrypted message");
                
                activity.largeMailOption.setVisibility(View.VISIBLE);
                activity.largeMailOption.setText(R.string.tap_here_to_retry);
                // The retry listener keeps this task so it can copy folder and attachments into a
                // new DecryptTask.
                activity.largeMailOption.setOnClickListener(new RetryDecryptClickListener(this));
            }
        }
    }
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(MessageActivity.appContext);
        progressDialog.setMessage(activity.getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
    
    private Boolean decryptAndLoad(Boolean... params)
    {        
        // True decrypts first; the retry path passes false so it only rereads the already
        // decrypted Envelope.txt.
        if(params[0])
        {
            // Decrypt the message and attachments
            try {
                SecureFileManager.decryptCurrentFile();
            } catch (Exception e) {                
                SecureFileManager.writeLog("MA: " + e.getMessage());
                                
                // The exception message picks the error text: one containing ENOENT means file not
                // found, exactly "Password error" in any case means wrong password, and anything
                // else, including a null message, gives the generic decryption error.
                if(e.getMessage() != null && e.getMessage().contains("ENOENT"))
                    this.errorMessage = activity.getString(R.string.file_not_found);
                else if(e.getMessage() != null && e.getMessage().equalsIgnoreCase("Password error"))
                    this.errorMessage = activity.getString(R.string.password_error);
                else
                    this.errorMessage = activity.getString(R.string.decryption_error);
                
                this.hasError = true;
                return false;
            }
        }
                
        // Load the message after it's decrypted
        String path = this.folder + File.separator + "Envelope.txt";        

        try
        {
            // Load message from file
            BufferedReader reader = new BufferedReader(new FileReader(path));            
            String line_in = "";
            String stringline_in = "";
            StringBuffer sbuf = new StringBuffer();
            
            String message = "";
            
            try
            {
                while ((line_in = reader.readLine()) != null) 
                {
                    // Each line gets a newline appended, so non-empty text always ends in a
                    // newline, and stringline_in stays empty for an empty file.
                    stringline_in = sbuf.append(line_in).append("\n").toString();
                }
            }
            finally
            {
                reader.close();
            }
            
            try
            {
                message = stringline_in;
                
                // The size is the byte length in the default charset divided by 1,048,576; for
                // example 1,572,864 bytes gives 1.5 and takes the large path, while exactly
                // 1,048,576 bytes gives 1.0 and does not.
                double length_in_mb = (message.getBytes().length/(1024*1024.0));
                
                // if length is greater than 1MB, save to the Temp, Decrypted or current folder
                // and use the fixed message to call the view screen
                
                if(length_in_mb > 1)
                {
                    // Large text is saved to Temp when view-only, or, when fully decrypting, under
                    // Decrypted for Inbox mail and the envelope's own folder otherwise; when
                    // neither flag is set nothing is saved, and in every case the text passed on
                    // becomes the LARGE_CONTENT marker.
                    if(MessageActivity.isViewOnly)
                        MessageActivity.saveFile("Temp", "", "", message.getBytes());
                    else if(this.activity.isFullyDecrypt)
                    {
                        if(this.activity.envelope.getFolderName().equals("Inbox"))
                            MessageActivity.saveFile("Decrypted", this.activity.envelope.getAccountId(), 
                                                     this.activity.envelope.getSentDate(), message.getBytes());
                        else
                            MessageActivity.saveFile(this.activity.envelope.getFolderName(), this.activity.envelope.getAccountId(), 
                                                     this.activity.envelope.getSentDate(), message.getBytes());                    
                    }
                     
                    message = MessageActivity.LARGE_CONTENT;
                }
            }
            catch(Exception e)
            {
                // A failure while measuring or saving replaces the text with the
                // cannot-be-displayed string instead of failing the task.
                message = activity.getString(R.string.message_cannot_be_displayed);
            }
     
            // The decrypted envelope file is deleted once its text has been read, so the plaintext
            // is not left in the folder.
            File file = new File(this.folder, "Envelope.txt");
            
            if(file.exists())
                file.delete();
            
            if(!attachments.isEmpty())
            {
                // SecureFileManager state is reset before the attachment CryptoTask is built,
                // which takes attachments.size() as its count.
                SecureFileManager.clearState();
                
                CryptoTask sendTask = new CryptoTask(this.activity, this.activity, this.attachments.size(), this.attachments);
                String userName = "";
                
                // The name passed to CryptoTask is the envelope's sender-or-recipients value,
                // falling back to the sender address when that is null or empty.
                if(this.activity.envelope.getSenderOrRecipients() != null && !this.activity.envelope.getSenderOrRecipients().equals(""))
                    userName = this.activity.envelope.getSenderOrRecipients();
                else                        
                    userName = this.activity.envelope.getSenderAddress();
            
                sendTask.setDecryptParams(this.activity.envelope.getAccountId(), this.activity.envelope.getFolderName(), 
                                          this.activity.envelope.getSubject(), this.activity.envelope.getSentDate(), userName);
                sendTask.setRowidList(this.activity.rowidList, this.activity.rowid);
                sendTask.setOriginalMessage(message);
                sendTask.setFolderInfo(this.activity.currentFolder, this.activity.filteredAccount, this.activity.sortType);
                sendTask.setViewOnly(MessageActivity.isViewOnly);
               
                // AsyncTask.execute must be called on the UI thread and this method runs in the
                // background, so the start is posted through runOnUiThread.
                this.activity.runOnUiThread(new SendTaskRunnable(sendTask));
            }            
            else
            {            
                Intent intent = new Intent(MessageActivity.appContext, MessageActivity.class);
         
                // IsDecrypted, ViewOnly, FullyDecrypt and Attachments are put with empty-string
                // values, so only the presence of each key distinguishes them.
                intent.putExtra("IsDecrypted", "");
                
                if(MessageActivity.isViewOnly)
                    intent.putExtra("ViewOnly", "");
                else if(activity.isFullyDecrypt)
                    intent.putExtra("FullyDecrypt", "");
                
                intent.putExtra("FolderName", this.activity.envelope.getFolderName());
                intent.putExtra("UserName", this.activity.envelope.getAccountId());
                intent.putExtra("EnvelopeDate", this.activity.envelope.getSentDate());
                intent.putExtra("Subject", this.activity.envelope.getSubject());
                intent.putExtra("CurrentFolder", this.activity.currentFolder);
                intent.putExtra("OriginalMessage", message);
                intent.putExtra("Rowid", this.activity.rowid);
                intent.putExtra("Sender", this.activity.sender);
                intent.putExtra("Attachments", "");
                intent.putExtra("FilteredAccount", this.activity.filteredAccount);
                intent.putExtra("SortType", this.activity.sortType);
                intent.putExtra("RowidList", this.activity.rowidList);
                
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                
                // Clear the temp directory
                MessageActivity.clearTempDirectory(this.activity);
                
                // Starting the new activity and finishing this one are posted to the UI thread
                // through StartIntentRunnable.
                this.activity.runOnUiThread(new StartIntentRunnable(this, intent));
            }
        }
        catch (IOException e) 
        {
            // An IOException, such as a missing Envelope.txt, returns false with hasError unset,
            // so onPostExecute shows the retry option rather than an error dialog.
            e.printStackTrace();
            return false;
        }
        catch(OutOfMemoryError e)
        {
            // Running out of memory while reading or building the text takes the same retry path.
            return false;
        }
        
        return true;
    }
    
}
