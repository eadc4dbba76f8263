/*
 * Builds an HTML email with optional file attachments on a JavaMail session and hands it to a
 * background sender. The expected order is setSmtpSettings and setCredentials, then configure to
 * build the session, then optional attachment setup, then send to assemble the message, and
 * finally startSending. Errors are kept in errorMessage instead of being thrown, and a failure in
 * send posts a notice to the UI thread. The authenticators and runnables are given this instance;
 * SmtpAuthenticator reads username and password from it.
 */
package qualerex.emailpro.com.service;

import qualerex.emailpro.com.R;
import qualerex.emailpro.com.cache.MailStorage;
import qualerex.emailpro.com.database.EmailDatabase;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.security.Security;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

public final class MailSender
{
	Activity activity;
	Context context;
	EmailDatabase database;
	Session session = null;
	private String body = "";
	String host;
	String port;
    String protocol;
    Boolean plainSmtp = true;
    private String socketFactoryClass;
    String recipients;
    String ccRecipients;
    String subject;
    String timestamp;
    String errorMessage;
    String username;
    String password;
    String email;
    String date;
    StringBuilder attachmentNames;
    private String header;
    private String footer;
    MimeMessage message;
    /**
     * Starts empty; setAttachments replaces the list, and addAttachmentsFromFolder appends to
     * whichever list is current.
     */
    private List attachments = new ArrayList();
    boolean sent = true;
    private boolean isPlainPort = false;
    NotificationCompat.Builder notification;
    NotificationManager notificationManager;
    int randomId;
    /**
     * send sets this to 0 when there are attachments; otherwise it stays 8.
     */
    int attachmentFlag = 8;
    String bodyHtml = "";
    boolean fromOutbox = false;
    boolean rawBody = false;
    /**
     * Chooses the Temp folder layout in addAttachmentsFromFolder.
     */
    private boolean tempFolder = false;
    /**
     * Set by send on any error; startSending does nothing while it is true, and nothing shown here
     * sets it back.
     */
    private boolean failed = false;

    /**
     * Registers a JSSEProvider once, when the class loads, before any session is built.
     */
    static
    {
        Security.addProvider(new JSSEProvider());
    }
    
    public MailSender(Activity activity)
    {        
        this.context = activity;
        this.activity = activity;
        database = new EmailDatabase(context);
    }
    
    public final void setCredentials(String email, String username)
    {
    	this.email = email;
    	this.username = username;
    }
    
    /**
     * setSmtpSettings must come first, because protocol, host and port are read here. A null port
     * or protocol throws inside the try, leaving the session unbuilt and errorMessage set.
     */
    public final void configure(String password, String recipients, String ccRecipients, String subject, String header, String body, String footer)
    {
        this.password = password;
        this.recipients = recipients;
        this.ccRecipients = ccRecipients;
        this.subject = subject;
        this.header = header;
        this.body = body;
        this.footer = footer;
        
        // A value from 0 to 99.
        randomId = new Random().nextInt(100);
        // The mailcap entries link MIME types to JavaMail's content handlers and are set on the
        // process-wide default command map.
        final MailcapCommandMap mailcapCommandMap = (MailcapCommandMap)CommandMap.getDefaultCommandMap();
        mailcapCommandMap.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
        mailcapCommandMap.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
        mailcapCommandMap.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
        mailcapCommandMap.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
        mailcapCommandMap.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
        CommandMap.setDefaultCommandMap(mailcapCommandMap);
        final Properties props = new Properties();
        try
        {
        	props.setProperty("mail.transport.protocol", this.protocol);
            props.put("mail.smtp.starttls.enable","true");
            
            // Ports 465 and 587 get authenticated SMTP with a socket factory port; any other
            // string, including " 465" with a space, takes the plain branch.
            if(port.equals("465") || port.equals("587"))
            {
            	Log.v("Sender", "Port is: " + port);
            	
        		props.put("mail.smtp.port", port);
        		props.setProperty("mail.smtp.host", host);
	            props.put("mail.smtp.auth", "true");
	            props.setProperty("mail.smtp.quitwait", "false");
	            /* Secure/SSL port, SSL package */
	            props.put("mail.smtp.socketFactory.port", port);
	            // Only 465 uses the caller's socket factory class; 587 relies on STARTTLS, which
	            // is enabled above for every port.
	            if(port.equals("465")) //SSL
	            {
	            	props.put("mail.smtp.socketFactory.class", socketFactoryClass);
	            	/* No fallback to a plain socket */
	            	props.put("mail.smtp.socketFactory.fallback", "false");
	            }
	            else //TLS
	            {
	            	/* Fallback to plain TCP port communication */
	            	props.put("mail.smtp.socketFactory.fallback", "true");
	            }
	            
	            isPlainPort = false;
	            plainSmtp = false;
            }
            else //Default.
            {
	            /* No security, plain TCP/IP port */
            	Log.v("Sender", "Port is: " + port);
            	
            	props.put("mail.smtp.port", port);
        		props.setProperty("mail.smtp.host", host);
	            props.setProperty("mail.smtp.auth", "true");
	            
	            isPlainPort = true;
            }
            
            // Plain ports authenticate through SmtpAuthenticator, which supplies username and
            // password.
            if(isPlainPort)
            {
            	/* Using plain TCP */
	            session = Session.getInstance(props, new SmtpAuthenticator(this));
	            Log.v("Sender", "GenSettings from EmailSender: " + username + host + port + protocol);
            }
            else
            {
            	/* Using SSL/TLS, authenticating with the email address */
            	session = Session.getInstance(props, new SmtpEmailAuthenticator(this));
            	Log.v("Sender", "GenSettings from EmailSender full: " + email + host + port + protocol);
            }
        }
        catch(Exception e)
        {
            // String.valueOf turns a null message into "null", which is replaced by a general
            // hint.
            if (String.valueOf(e.getMessage()).equals("null"))
            	errorMessage = "Check your settings";
            else
            	errorMessage = e.getMessage();
            
            e.printStackTrace();
        }
    }
    
    /**
     * Needs the session from configure. Every exception during assembly sets failed and
     * errorMessage instead of propagating.
     */
    public final void send() 
    {
        message = new MimeMessage(session);
        try 
        {
            message.setSentDate(new Date());
            // "B" selects Base64 encoded-words, so a subject in non-ASCII text fits in the header.
            final String encodedSubject = MimeUtility.encodeText(subject, "UTF-8", "B");
            message.setSubject(encodedSubject);
            Log.v("Sender", "The sendMail details is " + subject + " " + header + " " + username + " " + this.recipients);
            
            /* Allows for different delimiters for multiple recipients */
            if (recipients.contains(";"))
            {
            	recipients = recipients.replace(";", ",");
            }
            if (ccRecipients.contains(";"))
            {
            	ccRecipients = ccRecipients.replace(";", ",");
            }
            
            if (recipients.indexOf(',') > 0)
            {
                message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
            }
            else
            {
                message.setRecipient(Message.RecipientType.TO, new InternetAddress(recipients));
            }
            // A CC parsing error is swallowed, so assembly carries on with only the TO recipients.
            try
            {
            	if (ccRecipients.indexOf(',') > 0)
            	{
            		message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(ccRecipients));
            	}
            	else
            	{
            		message.setRecipient(Message.RecipientType.CC, new InternetAddress(ccRecipients));
            	}
            }
            catch(Exception ccError)
            {
            	//CC recipient is blank
            }
            
            // This content is replaced when setContent installs the multipart below.
            message.setText(body , "utf-8", "html");
            
            final MimeBodyPart messageBodyPart = new MimeBodyPart();
            // Example: header "H", footer "F", body "B" gives "H<br/><br/>F<br/>B"; an empty
            // header gives "F<br/>B"; in raw mode only the header text is sent.
            if (rawBody)
            {
            	bodyHtml = new String(header);
            }
            else if (header.equals("") && footer.equals(""))
            {
            	/* No header or footer */
            	bodyHtml = body;
            }
            else if (header.equals(""))
            {
            	/* No header */
            	bodyHtml = new String(footer + "<br/>" + body);
            }
            else
            {
            	bodyHtml = new String(header + "<br/>" + "<br/>" + footer + "<br/>" + body);
            }
        	
            messageBodyPart.setText(bodyHtml, "utf-8", "html");
            final Multipart multipart = new MimeMultipart();
            multipart.addBodyPart(messageBodyPart);
            Log.v("Sender", "Body is attached!");
            Calendar cal = Calendar.getInstance();
            String month;
            String day;
            String hour;
            String minute;
            String second;
            // MONTH counts from 0, so values below 9 are months 1 to 9; for example MONTH 2 gives
            // "03", and MINUTE 5 below gives "05".
            if (cal.get(Calendar.MONTH) < 9)
            {
            	//+1 as Calendar.MONTH is 0 instead of a 1.
            	month = "0" + (cal.get(Calendar.MONTH) + 1);
            }
            else
            {
            	month = "" + (cal.get(Calendar.MONTH) + 1);
            }
            if (cal.get(Calendar.DAY_OF_MONTH) < 10)
            {
            	day = "0" + cal.get(Calendar.DAY_OF_MONTH);
            }
            else
            {
            	day = "" + cal.get(Calendar.DAY_OF_MONTH);
            }
            if (cal.get(Calendar.HOUR_OF_DAY) < 10)
            {
            	hour = "0" + cal.get(Calendar.HOUR_OF_DAY);
            }
            else
            {
            	hour = "" + cal.get(Calendar.HOUR_OF_DAY);
            }
            if (cal.get(Calendar.MINUTE) < 10)
            {
            	minute = "0" + cal.get(Calendar.MINUTE);
            }
            else
            {
            	minute = "" + cal.get(Calendar.MINUTE);
            }
            if (cal.get(Calendar.SECOND) < 10)
            {
            	second = "0" + cal.get(Calendar.SECOND);
            }
            else
            {
            	second = "" + cal.get(Calendar.SECOND);
            }
            // Forms yyyy-MM-dd HH:mm:ss in the device's default time zone.
            timestamp = cal.get(Calendar.YEAR) + "-" + month +"-"+ day + " " + hour + ":" + minute +":"+ second;
			attachmentNames = new StringBuilder();
            
            // Each file is attached, copied on its own thread, and its encoded name is added to
            // attachmentNames followed by ";".
            if (!this.attachments.isEmpty())
            {
            	Log.v("Sender", "All files: " + attachments.toString());
            	attachmentFlag = 0;
            	for (int i = 0; i < attachments.size(); i++)
            	{
	        		final MimeBodyPart part = new MimeBodyPart(); //part
	        		part.attachFile((File) attachments.get(i));
	        		String attachmentName = ((File) attachments.get(i)).getName();
					// encodeText leaves plain ASCII names unchanged and encodes any others as RFC
					// 2047 words.
					String attachmentFileName = MimeUtility.encodeText(((File) attachments.get(i)).getName());
					part.setFileName(attachmentFileName);
					File fileToCopy = (File) attachments.get(i);
					Log.v("Sender", "File is: " + fileToCopy.getAbsolutePath());
					Log.v("Sender", "File name:" + attachmentFileName);
					// The copies run alongside the rest of assembly, and send does not wait for
					// them.
					new Thread(new MailCopyRunnable(this ,fileToCopy, attachmentName)).start();
					multipart.addBodyPart(part);
					attachmentNames.append(part.getFileName() + ";");
					Log.v("Sender", "" + attachmentName + " attached!");
            	}
            }
            Log.v("Sender", "Content type is: " + multipart);
            
            message.setContent(multipart);
        } catch (final AddressException e) 
        {
        	errorMessage = e.getMessage();
        	failed = true;
            e.printStackTrace();
        } catch (final MessagingException e) 
        {
        	errorMessage = e.getMessage();
        	failed = true;
            e.printStackTrace();
        } catch (final IOException e1) 
        {
            e1.printStackTrace();
            errorMessage = e1.getMessage();
            failed = true;
        }
        catch(Exception error)
        {
        	error.printStackTrace();
        	errorMessage = error.getMessage();
        	failed = true;
        }
        
        // failed stays set, so a later startSending on this instance does nothing.
        if (failed)
        {
        	activity.runOnUiThread(new ShowNoticeRunnable(this));
        }
    }
    
    /**
     * Builds the "sending" notification with the subject, then passes this instance to a
     * MessageSender thread.
     */
    public final void startSending()
    {
    	if (!failed)
    	{
	        notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	        
	        notification = new NotificationCompat.Builder(context);
	        notification.setContentTitle(context.getString(R.string.subject) + ": " + subject)
					.setContentText(context.getString(R.string.status) + ": " + context.getString(R.string.sending))
					.setAutoCancel(true)
					.setSmallIcon(R.drawable.ic_launcher);
	        
	        new Thread(new MessageSender(this)).start();
    	}
    }
    
    public final boolean hasFailed()
    {
    	return failed;
    }
    
    /**
     * Replaces the list, dropping files added earlier by addAttachmentsFromFolder, so call this
     * before that method.
     */
    public final void setAttachments(List attachments)
    {
        this.attachments = attachments;
    }

    public final void setSmtpSettings(String protocol, String host, String port, String socketFactoryClass)
    {
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.socketFactoryClass = socketFactoryClass;
    }
    
    /**
     * Resolves cached file names to files under external storage and appends those whose folder
     * exists; non-digits are stripped from date to form the subfolder, so "ab-12:34" gives "1234".
     */
    public final void addAttachmentsFromFolder(ArrayList fileNames, String date, String folderType)
    {
        this.date = date;
        if(folderType.equalsIgnoreCase("Outbox"))
        {
        	// The Outbox flag is recorded even when there are no file names.
        	fromOutbox = true;
        }

        /* Grab cached files */
        if(fileNames != null && !fileNames.isEmpty())
        { 
        	Log.v("Sender", "File names from folder: " + fileNames);
        	Log.v("Sender", "Folder name: " + folderType);
        	Log.v("Sender", "with date: " + date);
        	
			// Inbox files are looked up in the attachment folder.
			if(folderType.equalsIgnoreCase("Inbox"))
			{
				folderType = "Attachment";
			}

	        for (int i = 0; i < fileNames.size(); i++)
	        {
	        	String fileName = (String) fileNames.get(i);
	
	        	File cacheFolder;
				/* These folders keep their files under the account's email address. */
	        	if(folderType.equalsIgnoreCase("Sent")
						|| folderType.equalsIgnoreCase("Outbox")
						|| folderType.equalsIgnoreCase("Encrypted")
						|| folderType.equalsIgnoreCase("Decrypted")
						|| folderType.equalsIgnoreCase("Attachment"))
				{
	        		cacheFolder = new File((MailStorage.getExternalFile(context,
							folderType.toLowerCase() + File.separator + email)),
							date.replaceAll("[^0-9]", ""));
				}
				else if (folderType.equalsIgnoreCase("Temp") && !tempFolder)
				{
					// Temp without enableTempFolder uses the folder itself, with no date
					// subfolder.
					cacheFolder = MailStorage.getExternalFile(context, folderType.toLowerCase());
				}
				else
				{
					//Other folders, or Temp when the temp folder is enabled.
					cacheFolder = new File((MailStorage.getExternalFile(context,
							folderType.toLowerCase())), date.replaceAll("[^0-9]", ""));
				}
	        	
	        	// Only the folder's existence is checked, not each file's.
	        	if(cacheFolder.exists())
				{
					final File fileToAttach = new File(cacheFolder, fileName);
		        	attachments.add(fileToAttach);
				}
				else
				{
					Log.v("Sender", "Not created");
				}
	        }
        }
    }
    
    public final void setDate(String date)
    {
    	this.date = date;
    }
    
    /**
     * In raw mode send uses the header text as the whole HTML body.
     */
    public final void setRawBody(boolean rawBody)
    {
    	this.rawBody = rawBody;
    }
    
    /**
     * Makes Temp files resolve under a date subfolder, as the other folders do.
     */
    public final void enableTempFolder()
    {
    	tempFolder = true;
    }
}
