/*
 * Reads a stored message body from its external content file, picking the text encoding from an
 * HTML meta charset near the top, and delivers the text to the activity's handler. onPreExecute
 * shows a non-cancelable progress dialog, doInBackground runs loadContent, and onPostExecute
 * closes the readers, fills in an error text and option on failure, then sends
 * activity.originalMessage to the handler on success and failure alike. Callers set folder,
 * envelopeDate and rowId before execute; the readers are fields so onPostExecute can close
 * whichever is still open.
 */
package qualerex.emailpro.com;

import qualerex.emailpro.com.cache.MailStorage;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

final class LoadContentTask extends AsyncTask<Void,Integer,Boolean>
{
    /**
     * Storage folder name; "Temp" in any case reads a single shared content file, while other
     * names select a per-message subfolder.
     */
    String folder;
    String envelopeDate;
    String rowId;
    MessageActivity activity;
    private BufferedReader reader = null;
    private InputStreamReader streamReader = null;
    private ProgressDialog progressDialog;
    /**
     * 0 for a generic failure, 1 for a missing content file and 2 for running out of memory;
     * onPostExecute switches on it.
     */
    private int errorType = 0;
    
    LoadContentTask(MessageActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    protected Boolean doInBackground(Void... arg0) {
        return loadContent();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        progressDialog.dismiss();
        
        if(reader != null)
        {
            try {
                reader.close();
            } catch (IOException ioe) {
            }
        }
        
        if(streamReader != null)
        {
            try { 
                streamReader.close(); 
            }catch ( IOException ioe ){}
        }
                
        if(!result.booleanValue())
        {
            switch(this.errorType)
            {
                // Missing file: a download option is offered for Inbox messages, wired to
                // DownloadConfirmClickListener, which fetches the message from the server again.
                case 1:
                    Log.v(activity.logTag, "File not  found " + activity.envelope.getSentDate());
                    activity.originalMessage = MessageActivity.appContext.getString(R.string.message_cannot_be_displayed);
                    // Only show the option if the message is in the Inbox
                    if(activity.envelope.getFolderName().equalsIgnoreCase("Inbox"))
                    {
                        activity.largeMailOption.setVisibility(View.VISIBLE);
                        activity.largeMailOption.setText(R.string.download_orig_content);
                        activity.largeMailOption.setOnClickListener(new DownloadConfirmClickListener(this));
                    }
                    break;
                    
                // Out of memory: the retry option starts a fresh LoadContentTask with the same
                // folder, date and row id.
                case 2:
                    activity.originalMessage = MessageActivity.appContext.getString(R.string.loading_failed);
                    Log.v(activity.logTag, "OOME: Large message");
                    activity.largeMailOption.setVisibility(View.VISIBLE);
                    activity.largeMailOption.setText(R.string.tap_here_to_retry);
                    activity.largeMailOption.setOnClickListener(new RetryLoadClickListener(this));
                    break;
                    
                default:
                    activity.originalMessage = MessageActivity.appContext.getString(R.string.message_cannot_be_displayed);
                    break;
            }
        }
            
        // Send the original message to the handler
        Message msg = activity.handler.obtainMessage();
        // originalMessage is set on every path, either by loadContent or by the switch above, so
        // the handler always receives a text under the "message" key.
        Bundle b = new Bundle();
        b.putString("message", activity.originalMessage);
        msg.setData(b);
        activity.handler.sendMessage(msg);
    }
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(MessageActivity.appContext);
        progressDialog.setMessage(activity.getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
    } 
    
    private Boolean loadContent()
    {      
        File htmlFolder;
        File emailContentFile;      
       
        // Locate the content file of the message
        if(folder.equalsIgnoreCase("Temp"))       
        {
            htmlFolder = MailStorage.getExternalFile(MessageActivity.appContext, folder);
            emailContentFile = new File(htmlFolder, "email_pro_content");     
        }
        else
        {
            // Other folders use the lowercased folder name, then envelopeDate, then the row id
            // stripped of every non-digit character; for example rowId "id-42" with date D gives
            // <folder>/D/42/email_pro_content.
            htmlFolder = new File(MailStorage.getExternalFile(MessageActivity.appContext, folder.toLowerCase()), 
                           envelopeDate + File.separator + rowId.replaceAll("[^0-9]", ""));
            emailContentFile = new File(htmlFolder, "email_pro_content");
        }
            
        try
        {            
            streamReader = new InputStreamReader(new FileInputStream(emailContentFile));
            reader = new BufferedReader(streamReader);
            String line_in = "";
            String stringline_in = "";
            StringBuffer sbuf = new StringBuffer();
            int lineCount = 0;
            
            //Read the first lines to determine encoding
            while ((line_in = reader.readLine()) != null) {
                // The first ten lines at most are gathered for the charset search, so a meta tag
                // on line eleven or later is not seen and UTF-8 is used.
                if (lineCount < 10) {
                    stringline_in = sbuf.append(line_in).append("\n").toString();
                    lineCount++;
                } else {
                    break;
                }
            }
            
            String encoding = "UTF-8";
            
            // Attempt to determine the file encoding
            if(stringline_in.contains("<meta") && 
               stringline_in.contains("charset="))
            {
                // Splitting on '=', '"', ';' and space makes "charset" its own token with the
                // encoding name next; for example content="text/html; charset=ISO-8859-1" yields
                // the tokens charset and ISO-8859-1, so that name is used.
                StringTokenizer tokenizer = new StringTokenizer(stringline_in, "=\"; ");
                while (tokenizer.hasMoreTokens())
                {
                    if (tokenizer.nextToken().equals("charset")){
                        encoding = tokenizer.nextToken();
                        break;
                    }
                }
            }
            
            // Close the reading stream and set it up again
            // using the detected character encoding            
            if(reader != null)
                reader.close();
            
            if(streamReader != null)
                streamReader.close();
                
            try
            {
                streamReader = new InputStreamReader(new FileInputStream(emailContentFile), encoding);
            }
            catch(UnsupportedEncodingException e)
            {
                // A charset name the platform does not support falls back to the default charset
                // instead of failing.
                streamReader= new InputStreamReader(new FileInputStream(emailContentFile));
            }
            
            sbuf = new StringBuffer();                
            reader = new BufferedReader(streamReader);            
            
            //Read one line at a time until null
            while ((line_in = reader.readLine()) != null) 
            {
                // The whole file is read again from the start, so the text covers every line, each
                // with a newline appended.
                stringline_in = sbuf.append(line_in).append("\n").toString();
            }            
            
            try
            {
                activity.originalMessage = stringline_in;
                
                // setContent also stores the text on the envelope; an exception here replaces
                // originalMessage with the cannot-be-displayed text, yet the task still returns
                // true.
                activity.envelope.setContent(activity.originalMessage);                
            }catch(Exception e)
            {
                activity.originalMessage = MessageActivity.appContext.getString(R.string.message_cannot_be_displayed);
            }
        }
        catch (FileNotFoundException e) {
            this.errorType = 1;
            return false;
        }
        catch(OutOfMemoryError e)
        {
            this.errorType = 2;
            return false;
        }
        catch (IOException e) {
            // Any other IOException leaves errorType at 0, which shows the generic
            // cannot-be-displayed text with no option.
            Log.v(activity.logTag,"IOException");
            return false;
        }
        
        return true;
    }
}
