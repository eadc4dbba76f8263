/*
 * Connects to an IMAPS or POP3 mail store and imports Inbox messages dated before the oldest date
 * already stored for the account, saving each one to a local database. Callers set credentials and
 * server settings first, then call fetchMessages, which builds a Session, logs in, and scans
 * backwards for the first older message. From there it converts up to insertLimit messages into
 * MailAccount records and writes encrypted ".secpro" parts to external storage. The instance
 * fields mailList, insertedCount and notifyThreshold carry over between calls on the same
 * instance. Progress is reported through the shared StringUtil.fetchSequence counter and an
 * "isReadAll" preference.
 */
package qualerex.emailpro.com.service;

import qualerex.emailpro.com.StringUtil;
import qualerex.emailpro.com.R;
import qualerex.emailpro.com.cache.ColorPalette;
import qualerex.emailpro.com.cache.MailStorage;
import qualerex.emailpro.com.database.EmailDatabase;
import qualerex.emailpro.com.interfaces.AccountListener;
import qualerex.emailpro.com.interfaces.MailAccount;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.TimeoutException;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeUtility;

/**
 * Not thread-safe in use: fetchMessages mutates many instance fields and the shared
 * StringUtil.fetchSequence static.
 */
public final class MailReader
{
   /**
    * Supplies and updates the account's oldest stored date and receives every converted message.
    */
   private EmailDatabase database;
   /**
    * Rebuilt on every fetchMessages call from the protocol-specific properties.
    */
   private Session session = null;
   /**
    * Connected near the start of fetchMessages and closed at its end; it is not kept open between
    * calls.
    */
   private Store store;
   /**
    * All four are dereferenced in fetchMessages, so setServer must run first; an empty
    * socketFactoryClass selects the branches without an authenticator.
    */
   private String protocol,host,port,socketFactoryClass;
   /**
    * account is the first login name tried; password is used for both login attempts.
    */
   protected String account,password;
   /**
    * Fallback login name, and the display name written into each imported record.
    */
   private String email;
   private int messageCount = 0;
   /**
    * Holds the MailAccount records that the database accepted; it is returned and keeps growing
    * across calls on one instance.
    */
   private ArrayList mailList = new ArrayList();
   private Context context;
   private AccountListener listener;
   /**
    * The only folder opened; the records themselves always hard-code "Inbox".
    */
   private String folderName = "Inbox";
   /**
    * Seeded from the shared counter when the object is created, and written back after each fetch.
    */
   private int sequence = StringUtil.fetchSequence;
   /**
    * Parsed with the same "EEE MMM dd HH:mm:ss z yyyy" pattern used to store dates.
    */
   private String lastReadDate = "";
   private String logTag = "EORC";
   /**
    * Counts every message processed, including those that addMessage rejects.
    */
   private int insertedCount = 0;
   private int insertLimit = 20;
   /**
    * The listener is notified each time insertedCount reaches this value, which then grows by 5.
    */
   private int notifyThreshold = 5;
   private boolean allRead = false;
   /**
    * Index of the next message to import; -1 means none was found or the scan reached index 0.
    */
   private int startingIndex = -1;
   /**
    * Set by any caught connection or read failure, which forces allRead to false.
    */
   private boolean failed = false;
   
   /**
    * Creates the database helper and its tables up front, so the first fetch can query the oldest
    * date.
    */
   public MailReader(Context context, AccountListener listener)
   {
      this.context = context;
      this.listener = listener;
      this.database = new EmailDatabase(context);
      this.database.createTables();
   }

   public final void setCredentials(String account, String email, String password)
   {
      this.account = account;
      this.email = email;
      this.password = password;
   }
   
   /**
    * A null protocol or socketFactoryClass makes fetchMessages throw NullPointerException, which
    * the outer catch passes on to the caller.
    */
   public final void setServer(String protocol, String host, String port, String socketFactoryClass)
   {
      this.protocol = protocol;
      this.host = host;
      this.port = port;
      this.socketFactoryClass = socketFactoryClass;
      Log.v(logTag, email + " " + host + "  " + port + " " + socketFactoryClass);
   }

   /**
    * startAt indexes ColorPalette.colors for the records' colour tag, so an out-of-range value
    * throws inside the loop and sets failed. Returns the accumulated mailList.
    */
   public final ArrayList fetchMessages(int startAt)
   {
      try
      {
         // Registers handlers for text, multipart and rfc822 types on the default command map, so
         // getContent can resolve them to handler classes.
         MailcapCommandMap mc = (MailcapCommandMap)CommandMap.getDefaultCommandMap();
         mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
         mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
         mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
         mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
         mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");

         CommandMap.setDefaultCommandMap(mc);
         Properties p = new Properties();
         if (protocol.equalsIgnoreCase("imaps"))
         {
            p.setProperty("mail.store.protocol", protocol);
            p.setProperty("mail.mime.decodetext.strict", "false");
            p.setProperty("mail.mime.parameters.strict", "false");
            p.setProperty("mail.imaps.host", host);
            p.setProperty("mail.imaps.port", port);
            p.setProperty("mail.imaps.socketFactory.fallback", "false");
            // Both the connect and read timeouts are 10000 milliseconds.
            p.setProperty("mail.imaps.connectiontimeout", "10000");
            p.setProperty("mail.imaps.timeout", "10000");
            p.setProperty("mail.imaps.starttls.enable", "true");

            // A non-empty factory class turns on the authenticator; an empty one disables IMAP
            // authentication and creates the session without an authenticator.
            if (!this.socketFactoryClass.equals(""))
            {
               p.setProperty("mail.imaps.socketFactory.class", this.socketFactoryClass);
               session = Session.getInstance(p, new MailAuthenticator(this));
            }
            else
            {
               p.setProperty("mail.imaps.auth.disable", "true");
               session = Session.getInstance(p);
            }
            Log.v("ERC","The host user: "+host+account);	
         }
         else if (protocol.equalsIgnoreCase("pop3"))
         {
            p.setProperty("mail.pop3.host", host);
            p.setProperty("mail.pop3.port", port);
            p.setProperty("mail.pop3.timeout", "10000");
            p.setProperty("mail.pop3.connectiontimeout", "10000");
            p.setProperty("mail.pop3.forgettopheaders","true");
            p.setProperty("mail.pop3.starttls.enable","true");
            p.setProperty("mail.mime.decodetext.strict", "false");
            p.setProperty("mail.mime.parameters.strict", "false");

            // A non-empty factory class enables SSL, trusts the configured host and attaches the
            // POP3 authenticator.
            if (!this.socketFactoryClass.equals(""))
            {
               p.setProperty("mail.pop3.ssl.socketFactory.class", this.socketFactoryClass);
               p.setProperty("mail.pop3.ssl.trust", host);
               p.setProperty("mail.pop3.ssl.enable", "true");

               session = Session.getInstance(p, new MailReaderPop3Authenticator(this));
            }
            else
            {
               session = Session.getInstance(p);
            }
            Log.v("ERC","The host user: "+host+email);
         }
         else
         {
            // Any other protocol gets empty properties; if getStore cannot find a provider for it,
            // NoSuchProviderException is caught below and failed is set.
            session = Session.getInstance(new java.util.Properties());
         }

         Folder folder = null;
         Log.v(logTag, "Connecting...........");

         try
         {
            this.store = session.getStore(protocol);
            try
            {
               // If login with the account fails, one retry uses the email. The second failure is
               // rethrown as it is, typed as Exception for the catches below, which set failed.
               this.store.connect(host, this.account, password);
            }
            catch (Exception e)
            {
               try
               {
                  this.store.connect(host, this.email, password);
               }
               catch (Exception retryError)
               {
                  throw (Exception) retryError;
               }
            }

            // If the store cannot open the folder, the exception skips the rest and sets failed;
            // folder then stays null, and its close below fails inside its own catch.
            folder = StringUtil.openFolder(store, this.folderName);
            Date storedDate;
            this.messageCount = folder.getMessageCount();
            Message[] messages = folder.getMessages();
            int i;
            // stays true when no message older than the stored date is found
            boolean noOlderMessage = true;
            Log.v(logTag, "Reading " + messageCount + " messages");
            // Matches the Date.toString layout with English names, so parsing does not depend on
            // the device locale.
            DateFormat df = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);
            Calendar cal = Calendar.getInstance();
            lastReadDate = this.database.getOldestDate(this.account);
            
            // An unparsable stored date throws here; the general catch sets failed and nothing is
            // imported.
            storedDate = df.parse(this.lastReadDate);
            for (i = messageCount - 1; i >= 0; i--)
            {
               // Prefers the sent date and falls back to the received date. Formatting and
               // re-parsing drops milliseconds, so the comparison uses whole seconds. If both
               // dates are null, the NullPointerException lands in the RuntimeException catch.
               Date liveDate = df.parse(messages[i].getSentDate() != null ? df.format(messages[i].getSentDate()) : df.format(messages[i].getReceivedDate()));
               Log.v(logTag, "Current oldest: " + storedDate);
               Log.v(logTag,"Message date: " + liveDate);
               // Example: with 50 messages, where indexes 49 down to 31 are not before the stored
               // date but index 30 is, the scan stops with startingIndex 30.
               if(liveDate.before(storedDate))
               {
                  startingIndex = i;
                  noOlderMessage = false;
                  break;
               }
            }

            // The update expression sets startingIndex to the decremented i, so the two stay
            // equal; after index 0 both become -1. The loop is skipped entirely when no older
            // message was found.
            for (i = startingIndex; i >= 0 && !noOlderMessage; startingIndex = --i)
            {
               Log.v(logTag,"Inserting " + messages[startingIndex].getSentDate());
               if (insertedCount >= this.insertLimit)
               {
                  // limit reached: the index stays on the message not imported yet
                  break;
               }
               MailAccount acc=new  MailAccount();
               Message msg=messages[startingIndex];
               String sentDate=(msg.getSentDate()!=null) ?df.format(msg.getSentDate()) : df.format(msg.getReceivedDate());
               // The colour is the same for every message in one call.
               acc.setColorTag(ColorPalette.colors[startAt]);
               acc.setAccountId(this.account);
               acc.setDisplayName(this.email);
               acc.setFolderName("Inbox");
               String subject = msg.getSubject();
               if (subject == null)
               {
                  subject = context.getString(R.string.no_subject);
               }

               acc.setSubject(subject);
               try
               {
                  if (messages[startingIndex].getFlags().contains(Flags.Flag.SEEN))
                  {
                     // SEEN maps to read flag 4, and unseen maps to 0; if the flags cannot be
                     // read, the catch also uses 0.
                     acc.setReadFlag(4);
                     Log.v("EORC", "Mail read");
                  }
                  else
                  {
                     acc.setReadFlag(0);
                  }
               }
               catch (Exception flagError)
               {
                  acc.setReadFlag(0);
               }
               try
               {
                  Address from[] = msg.getFrom();
                  if (from != null)
                  {
                     String lit = ""; 
                     for (int x = 0; x < from.length; x++)
                     {
                        lit = from[x].toString();
                        StringTokenizer fs = new StringTokenizer(lit, "<>");
                        while (fs.hasMoreTokens())
                        {
                           acc.setSenderOrRecipients(fs.nextToken());
                           if (fs.hasMoreTokens())
                           {
                              acc.setSenderAddress(fs.nextToken());
                              if (acc.getSenderOrRecipients().startsWith("=?"))
                              {
                                 acc.setSenderOrRecipients(MimeUtility.decodeText(acc.getSenderOrRecipients()));
                              }
                           }
                           else
                           {
                              acc.setSenderAddress("");
                           }
                        }
                     }
                  }
                  else
                  {
                     acc.setSenderOrRecipients("Unknown sender");
                  }
               }
               catch (Exception senderError)
               {
                  acc.setSenderOrRecipients("Unknown sender");
               }

               Address[] to;
               try
               {
                  to = msg.getRecipients(Message.RecipientType.TO);
                  if (to != null)
                  {
                     String lit = "";
                     StringBuilder sb = new StringBuilder();
                     String recipient = "";
                     for (int x = 0; x < to.length; x++)
                     {
                        lit = to[x].toString();
                        // Keeps the last token of each address, which is the bracketed address or
                        // the whole text. Addresses equal to account, compared without case, are
                        // left out.
                        StringTokenizer fs = new StringTokenizer(lit, "<>");
                        while (fs.hasMoreTokens())
                        {
                           recipient = fs.nextToken();
                           if (fs.hasMoreTokens())
                           {
                              recipient = fs.nextToken();
                           }
                        }

                        if (!recipient.equalsIgnoreCase(this.account))
                        {
                           sb.append(recipient + ", ");
                        }
                     }
                     // Drops the trailing ", ". If every recipient was left out, lastIndexOf
                     // returns -1 and substring throws; the catch then stores an empty string.
                     acc.setToAddresses(sb.toString().substring(0, sb.toString().lastIndexOf(",")));
                  }
                  else
                  {
                     acc.setToAddresses("");
                  }
               }
               catch (Exception to1)
               {
                  to1.printStackTrace();
                  acc.setToAddresses("");
               }

               Address[] receivers;
               StringBuilder ids;
               String mail;
               try
               {
                  receivers = msg.getRecipients(Message.RecipientType.CC);
                  if (receivers != null)
                  {
                     mail = "";
                     ids =new StringBuilder();
                     String ccMails="";
                     StringTokenizer tokenz;
                     for (int mails = 0; mails <receivers.length; ++mails)
                     {
                        mail=receivers[mails].toString();
                        // Same token scheme as the To list, but the comparison with account is
                        // case-sensitive here.
                        tokenz=new StringTokenizer(mail, "<>");
                        while (tokenz.hasMoreTokens())
                        {
                           ccMails=tokenz.nextToken();
                           if(tokenz.hasMoreTokens()){
                              ccMails=tokenz.nextToken();
                           }
                        }

                        if(!ccMails.equals(this.account))
                           ids.append(ccMails+", ");
                     }
                     if(ids.toString()!=null)
                     {
                        acc.setCcAddresses(ids.toString().substring(0,ids.toString().lastIndexOf(',')));
                     }
                     else
                     {
                        acc.setCcAddresses("");
                     }
                  }
                  else
                  {
                     acc.setCcAddresses("");
                  }
               }
               catch(Exception cce)
               {
                  acc.setCcAddresses("");
                  cce.printStackTrace();
               }
               Date d;

               // Re-parses the formatted sent date so the Calendar fields match the stored string.
               d = df.parse(sentDate);
               cal.setTime(d);
               String month = "";
               String date="";
               String hr="";
               String min = "";
               String sec = "";

               // Builds "yyyy-MM-dd HH:mm:ss" in the default time zone. Calendar months start at
               // 0: month index 2 gives "03", and hour 7 gives "07".
               month=(cal.get(cal.MONTH) < 9) ? "0" + (cal.get(cal.MONTH) + 1) : "" + (cal.get(cal.MONTH) + 1);
               date=(cal.get(cal.DATE) < 10) ? "0" + cal.get(cal.DATE) : "" + cal.get(cal.DATE);
               hr= (cal.get(cal.HOUR_OF_DAY) < 10) ? "0" + cal.get(cal.HOUR_OF_DAY) : "" + cal.get(cal.HOUR_OF_DAY);
               min = (cal.get(cal.MINUTE) < 10) ? "0" + cal.get(cal.MINUTE) : "" + cal.get(cal.MINUTE);
               sec = (cal.get(cal.SECOND) < 10) ? "0" + cal.get(cal.SECOND) : "" + cal.get(cal.SECOND);
               String formattedDate = cal.get(cal.YEAR) + "-" + month + "-" + date +" "+hr + ":" + min + ":" + sec;
               acc.setSentDate(formattedDate);
               // The untouched df string is also what setOldestDate receives below.
               acc.setOriginalDate(sentDate);
               // Both flags start at 4 and are switched to 0 only when an attachment or the
               // encrypted envelope part is found.
               acc.setAttachmentFlag(4);
               acc.setEncryptedFlag(4);

               // A placeholder that stays in place only if content extraction fails before
               // setContent is reached.
               acc.setContent(context.getString(R.string.message_cannot_be_displayed));
               acc.setContentType("");
               String fileName = msg.getFileName();
               StringBuilder attachmentNames = new StringBuilder();
               try
               {
                  // A message-level file name other than Envelope.txt.secpro counts as an
                  // attachment; it is MIME-decoded, NFC-normalized and followed by ';'.
                  if (msg.getDisposition().equalsIgnoreCase("Attachment") || (fileName != null && !fileName.equals("Envelope.txt.secpro")))
                  {
                     mail = msg.getFileName();

                     if (mail != null)
                     {
                        attachmentNames.append(Normalizer.normalize(MimeUtility.decodeText(mail), Normalizer.Form.NFC));
                        attachmentNames.append(";");
                        acc.setAttachmentFlag(0);
                     }
                  }
               }
               catch (Exception dispositionError)
               {
                  dispositionError.printStackTrace();
               }

               try
               {
                  String content="";
                  if (msg.isMimeType("text/*"))
                  {
                     // HTML bodies are tagged with the content type "Multipart", the same value
                     // the error branches use.
                     if(msg.isMimeType("text/html")){
                        acc.setContentType("Multipart");
                     }
                     content = msg.getContent().toString();
                  }
                  else
                  {
                     content = StringUtil.getTextContent(msg, acc);
                  }
                  // Size is measured in bytes of the platform default charset. For example,
                  // 600,000 bytes is about 0.57 MB and is stored, while 2,000,000 bytes is about
                  // 1.91 MB and is replaced by fixed text.
                  long messageSize = content.getBytes().length;
                  double sizeInMb = (messageSize / 1024.0) / 1024.0;
                  if (sizeInMb < 1)
                  {
                     // content under 1 MB is stored with the message
                     acc.setTooLarge(false);
                     acc.setContent(content);
                  }
                  else
                  {
                     acc.setTooLarge(true);
                     acc.setContent("***This is a fixed message for large data.*** \n\nCopyright@MailDev");
                  }
               }
               catch (IOException ioe)
               {
                  acc.setTooLarge(true);
                  acc.setContentType("Multipart");
                  acc.setContent(context.getString(R.string.message_cannot_be_displayed) + "<br>IOException:<br>" + ioe.getMessage());
                  ioe.printStackTrace();
               }
               catch (Exception oe)
               {
                  acc.setTooLarge(true);
                  acc.setContentType("Multipart");
                  acc.setContent(context.getString(R.string.message_cannot_be_displayed) + "<br>Exception:<br>" + oe.getMessage());
                  oe.printStackTrace();
               }
               catch(OutOfMemoryError oom){
                  acc.setTooLarge(true);
                  acc.setContentType("Multipart");
                  acc.setContent(context.getString(R.string.message_is_too_large)+"<br>Report:<br>"+oom.getMessage());
               }

               try
               {
                  if (msg.isMimeType("multipart/*"))
                  {
                     Multipart multipart = (Multipart)msg.getContent();
                     // Second pass over the parts, collecting names of parts that are marked
                     // attachment or inline, or that carry a file name.
                     for (int j = 0; j < multipart.getCount(); j++)
                     {
                        MimeBodyPart bodyPart = (MimeBodyPart)multipart.getBodyPart(j);
                        String disposition = bodyPart.getDisposition();
                        String attached = bodyPart.getFileName();
                        Log.i("EORC", "disposition= " + disposition);
                        Log.i("EORC", "attached= " + attached);
                        if (disposition != null && ((disposition.equals("attachment")) || (disposition.equals("inline")) || (disposition.equals("ATTACHMENT"))))
                        {
                           // attachment or inline part: handled below
                        }
                        else if (attached == null)
                        {
                           continue;
                        }
                        try
                        {
                           String partName = MimeUtility.decodeText(bodyPart.getFileName());
                           Log.v("EORC", "file name:" + bodyPart.getFileName());
                           partName = Normalizer.normalize(partName, Normalizer.Form.NFC);
                           if (partName.endsWith(".secpro"))
                           {
                              // Only the envelope part switches the encrypted flag; every
                              // ".secpro" part is saved to disk.
                              if (partName.equals("Envelope.txt.secpro"))
                              {
                                 acc.setEncryptedFlag(0);
                              }

                              try
                              {
                                 File baseDir = new File(MailStorage.getExternalFile(context, "Encrypted"), this.account);
                                 // A plain file sitting at the account path is deleted so the
                                 // directory can be created.
                                 if (!(baseDir.exists() && baseDir.isDirectory()))
                                 {
                                    if (!baseDir.isDirectory())
                                       baseDir.delete();
                                    baseDir.mkdirs();
                                 }
                                 // The directory name is the 14 digits of formattedDate,
                                 // yyyyMMddHHmmss, so messages sent within the same second share a
                                 // directory.
                                 File mailDir = new File(baseDir, formattedDate.replaceAll("[^0-9]", ""));
                                 if (!mailDir.exists())
                                    mailDir.mkdir();
                                 File target = new File(mailDir, partName);
                                 // Rejects names that resolve outside mailDir, such as names with
                                 // "../". The catch below only prints the error, so the name is
                                 // still listed.
                                 if (!target.getCanonicalPath().startsWith(mailDir.getCanonicalPath() + File.separator))
                                 {
                                    throw new IOException("Invalid attachment name: " + partName);
                                 }
                                 bodyPart.saveFile(target);
                              }
                              catch (IOException ioe)
                              {
                                 ioe.printStackTrace();
                              }
                              catch (MessagingException me)
                              {
                                 me.printStackTrace();
                              }
                           }
                           attachmentNames.append(partName);
                           attachmentNames.append(";");
                        }
                        catch (NullPointerException np)
                        {
                           np.printStackTrace();
                        }
                        catch (Exception e)
                        {
                           e.printStackTrace();
                        }
                     }
                  }
               }
               catch (OutOfMemoryError outOfMemError)
               {
                  Toast.makeText(context, "Out of memory!", Toast.LENGTH_SHORT).show();
               }
               catch (NullPointerException np)
               {
                  np.printStackTrace();
               }
               catch (Exception e)
               {
                  e.printStackTrace();
               }
               // Any collected name marks the message as having attachments, including a name
               // added by the first check.
               if (attachmentNames.toString() != null && !attachmentNames.toString().trim().equals(""))
               {
                  acc.setAttachmentFlag(0);
               }
               acc.setAttachmentNames(attachmentNames.toString());
               acc.setDecryptedFlag(8);
               acc.setStarFlag(4);
               try
               {
                  // Lowers the stored oldest date when this message is earlier. An unreadable
                  // stored date is simply overwritten.
                  if (d.before(df.parse(database.getOldestDate(this.account))))
                  {
                     this.database.setOldestDate(this.account, sentDate);
                  }
               }
               catch (Exception fx)
               {
                  this.database.setOldestDate(this.account, sentDate);
               }
               // Content is cleared after saving, so the returned records carry no body text.
               boolean res = database.addMessage(acc, "Inbox");
               acc.setContent("");
               if (res)
                  mailList.add(acc);
               insertedCount++;
               // With the default threshold, notifications fire at 5, 10, 15 and 20 processed
               // messages.
               if (insertedCount == notifyThreshold)
               {
                  listener.onStatusChanged(1, null, 0);
                  notifyThreshold += 5;
               }
            }
         }
         catch (TimeoutException e)
         {
            e.printStackTrace();
            failed = true;
         }
         catch (NoSuchProviderException el)
         {
            el.printStackTrace();
            failed = true;
         }
         catch (MessagingException ea)
         {
            ea.printStackTrace();
            Log.v(logTag, "MessageActivity failure: " + ea.getMessage() + ea.getCause() + ea.getLocalizedMessage() + ea.getNextException());
            // Authentication-style messages are only logged; these and the other messaging errors
            // all set failed.
            if (ea.getMessage() == null || ea.getMessage().contains("AUTHENTICATIONFAILED") || ea.getMessage().contains("Invalid credentials") || ea.getMessage().contains("failed") || ea.getMessage().contains("Validator"))
            {
               Log.v(logTag, "LoginActivity Failed");
            }
            else if (ea.getMessage().contains("Please log in via your web browser"))
            {
               // Escapes to the outer catch and reaches the caller, which skips the sequence
               // update, the preference write and the closing of the folder and store.
               throw new Exception("Please log in via your web browser");
            }
            failed = true;
         }
         catch (RuntimeException re)
         {
            Log.d(logTag, "Net lost");
            re.printStackTrace();
            failed = true;
         }
         catch (Exception fail)
         {
            Log.v(logTag, "Failure Exception: " + fail.getMessage());
            fail.printStackTrace();
            failed = true;
         }

         Log.v(logTag, "Finished reading");
         Log.v(logTag, "New Message: " + mailList.size());
         this.sequence++;
         // Each call advances the shared StringUtil.fetchSequence by one.
         StringUtil.fetchSequence = this.sequence;
         // With startingIndex at 30 and a limit of 20, the loop stops at 10, so allRead stays false
         // and the next call continues. A finished scan leaves -1, so allRead becomes true unless
         // failed is set.
         if ((startingIndex >= 0 && mailList.size() > 0) || failed)
         {
            allRead = false;
         }
         else
         {
            allRead = true;
         }
         Log.v(logTag, "startingIndex " + startingIndex);
         Log.v(logTag, "isRead? " + allRead);
         // Stores the flag in a private preferences file named after the account; commit writes it
         // synchronously.
         context.getSharedPreferences(this.account, 0).edit().putBoolean("isReadAll", this.allRead).commit();
         try
         {
            // false leaves messages marked deleted in place instead of expunging them.
            folder.close(false);
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
         try
         {
            this.store.close();
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
         return mailList;
      }
      catch (Exception thrown)
      {
         // passes checked exceptions on to the caller unchanged
         throw MailReader.<RuntimeException>rethrow(thrown);
      }
   }

   /**
    * Generic trick: erasure makes the cast to T unchecked, so the original Throwable propagates
    * unchanged, even when checked, while the declared return type lets callers write "throw
    * rethrow(...)". It never returns normally.
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
   {
      throw (T) thrown;
   }
}
