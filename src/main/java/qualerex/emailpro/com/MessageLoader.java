/*
 * Loads a stored message body on a background thread for ComposeMail and hands the text back
 * through its handler. It finds the content file under the external storage folder, reads the
 * first lines once to find an HTML charset declaration, then rereads the whole file with that
 * charset. Whatever the outcome, the result is written into draftBody or body, whether it is the
 * body or an error text, and the handler is sent message 0.
 */
package qualerex.emailpro.com;

import qualerex.emailpro.com.cache.MailStorage;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

/**
 * Runnable used to load a stored message body, using the charset declared in its HTML meta tag
 */
final class MessageLoader implements Runnable {

    private ComposeMail mail;
    private final String folderName;
    private final String accountName;
    private final String messageId;

    MessageLoader(ComposeMail composeMail, String messageId, String folderName, String accountName) {
        this.mail = composeMail;
        this.messageId = messageId;
        this.folderName = folderName;
        this.accountName = accountName;
    }

    @Override
    public final void run() {
        BufferedReader bufferedReader = null;

        Log.v(mail.logTag, "Date Large: " + messageId);
        File messagePath;

        // Drafts are stored without an account directory, while other folders nest the account
        // name first. Only the digits of messageId form the directory name, so an id of "a12-34"
        // maps to "1234".
        if(folderName.equalsIgnoreCase("Drafts")){
            messagePath = new File(MailStorage.getExternalFile(ComposeMail.context,
                    folderName.toLowerCase()),
                    messageId.replaceAll("[^0-9]", ""));
        }else {
            messagePath = new File(MailStorage.getExternalFile(ComposeMail.context,
                    folderName.toLowerCase()),
                    accountName + File.separator + messageId.replaceAll("[^0-9]", ""));
        }
        String mFileName = "email_pro_content";

        File messageContent = new File(messagePath, mFileName);

        String selectedMessage = mail.getString(R.string.message_cannot_be_displayed);

        InputStreamReader streamReader = null;

        try {
            streamReader = new InputStreamReader(new FileInputStream(messageContent));

            bufferedReader = new BufferedReader(streamReader);

            String mLine;
            StringBuilder headLines = new StringBuilder();
            // At most ten lines are collected for the charset search, decoded with the platform
            // default charset. UTF-8 is assumed when no charset is declared.
            int mCounter = 0;
            String htmlCharset = "UTF-8";

            while((mLine = bufferedReader.readLine()) != null && mCounter <10){
                headLines.append(mLine).append("\n");
                mCounter++;
            }

            if(headLines.toString().contains("<meta")) {
                if (headLines.toString().contains("charset=")) {
                    // Splitting on '=', '"', ';' and space makes the value the token right after
                    // "charset", so both charset=ISO-8859-1" and charset="utf-8" yield the bare
                    // name.
                    StringTokenizer tokenizer = new StringTokenizer(headLines.toString(), "=\"; ");

                    while (tokenizer.hasMoreTokens()) {
                        String currentToken = tokenizer.nextToken();
                        Log.v(mail.logTag, "Next token is " + currentToken);
                        if (currentToken.equals("charset")) {
                            Log.v(mail.logTag, "Stopped " + currentToken);
                            htmlCharset = tokenizer.nextToken();
                            Log.v(mail.logTag, "Found " + htmlCharset);
                            break;
                        }
                    }
                }
            }

            // The first reader has consumed the start of the file, so both readers are closed and
            // the file is opened again from the beginning.
            bufferedReader.close();
            streamReader.close();

            try{
                streamReader = new InputStreamReader(new FileInputStream(messageContent), htmlCharset);
            }catch(UnsupportedEncodingException uee){
                // A charset name that Java does not support falls back to the platform default
                // rather than failing the load.
                streamReader = new InputStreamReader(new FileInputStream(messageContent));
            }


            StringBuilder mStringBuilder = new StringBuilder();
            bufferedReader = new BufferedReader(streamReader);

            // readLine drops line endings, so each line is rejoined with "\n". Original CRLF
            // endings come back as plain LF.
            while((mLine = bufferedReader.readLine()) != null){
                mStringBuilder.append(mLine).append("\n");
            }

            try {
                selectedMessage = mStringBuilder.toString();

            } catch (Exception e) {

                selectedMessage = "Exception: " + ComposeMail.context.getString(R.string.message_cannot_be_displayed);
            }

        } catch (OutOfMemoryError outOfMemoryError) {

            // A body too large for memory counts as a failed load: loaderThread is interrupted and a
            // failure notification is posted for this message.
            selectedMessage = "Loading failed: " + ComposeMail.context.getString(R.string.message_is_too_large);

            try {
                mail.loaderThread.interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            }

            mail.createFailedNotification(folderName, accountName, messageId);

        } catch (IOException e) {

            e.printStackTrace();

            // A missing content file also lands here, since FileNotFoundException is an
            // IOException.
            selectedMessage = "IOException: " + ComposeMail.context.getString(R.string.message_cannot_be_displayed);

        } finally {
            // This block runs on every path out of the try, so ComposeMail receives a value and a
            // handler message even after a failure.
            if (mail.isDraft) {
                mail.draftBody = selectedMessage;
            } else {
                mail.body = selectedMessage;
            }

            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception e) {
                }
            }
            if (streamReader != null) {
                try {
                    streamReader.close();
                } catch (Exception e) {
                }
            }
            // The empty message 0 is the only signal ComposeMail gets that the load has finished.
            mail.handler.sendEmptyMessage(0);
        }
    }
}
