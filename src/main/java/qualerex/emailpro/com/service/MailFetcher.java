/*
 * Connects to one IMAPS or POP3 account, reads its Inbox, and turns each message dated after a
 * given cutoff into a MailAccount record that is stored through EmailDatabase and returned in a
 * list. Callers must call setCredentials and setServer before fetchMessages, because fetchMessages
 * reads the protocol, host, port, socket factory and login fields they fill. A static cancelled
 * flag is shared by every instance. cancel() sets it, and the constructor clears it. fetchMessages
 * checks it at several points and returns the records gathered so far. Each fetch also advances
 * the stored recent date for the user name and bumps the shared StringUtil.fetchSequence.
 */
package qualerex.emailpro.com.service;

import qualerex.emailpro.com.StringUtil;
import qualerex.emailpro.com.R;
import qualerex.emailpro.com.cache.ColorPalette;
import qualerex.emailpro.com.cache.MailStorage;
import qualerex.emailpro.com.database.EmailDatabase;
import qualerex.emailpro.com.interfaces.MailAccount;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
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
import javax.mail.Flags.Flag;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Message.RecipientType;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeUtility;

public final class MailFetcher {
	/**
	 * Created anew by each fetchMessages call and closed at its end, along with the folder.
	 */
	private Session session = null;
	private Store store = null;
	private int messageCount = 0;

	/**
	 * Fixed folder that is opened on the server and stamped on every record built.
	 */
	private String folderName = "Inbox";
	private String protocol;
	private String host;
	private String port;
	/**
	 * An empty string selects the branch with no socket factory and no authenticator.
	 */
	private String socketFactoryClass;
	private Context context;

	/**
	 * Copied from the shared sequence at construction. After each fetch the shared value becomes
	 * counter plus one, so two fetchers built with the same sequence write the same value.
	 */
	private int counter = StringUtil.fetchSequence;
	/**
	 * Index into the folder's message array of the first message to import. The import loop runs
	 * it up to messageCount.
	 */
	private int startIndex = -1;

	/**
	 * Static, so one cancel() stops a fetch in any instance, and constructing a new fetcher clears
	 * a pending cancel.
	 */
	private static boolean cancelled=false;

	/**
	 * Time the fetch started. Messages dated after it are skipped and never stored.
	 */
	private Date now;
	private EmailAccountConnector listener = null;

	private EmailDatabase database = null;

	/**
	 * Holds MailAccount records. It is never cleared, so repeated fetches on one instance keep
	 * adding to the same list that is returned.
	 */
	private ArrayList messages = null;

	private String email;
	protected String username;
	protected String password;

	public MailFetcher(Context context) {
		this.context = context;
		database = new EmailDatabase(context);
		messages = new ArrayList();
		cancelled=false;
	}

	/**
	 * Set credentials
	 * 
	 * @param user
	 * @param email
	 * @param password
	 */
	public final void setCredentials(String user, String email, String password) {
		// The user name is tried first as the login and becomes the record's account id. The
		// address is the fallback login and the display name.
		this.username = user;
		this.email = email;
		this.password = password;
	}

	/**
	 * Specifies server for imap or pop3.
	 * 
	 * @param type
	 * @param host
	 * @param port
	 * @param socketClass
	 */
	public final void setServer(String type, String host, String port,
			String socketClass) {
		// Compared case-insensitively with "imaps" and "pop3". Any other value gets a session with
		// empty properties.
		this.protocol = type;
		this.host = host;
		this.port = port;
		this.socketFactoryClass = socketClass;
		
		Log.v("ERC", this.email + " "+host+"  " +port+" "+socketFactoryClass);
	}
	/**
	 * Fetches the new messages of the inbox.
	 * 
	 * @param index
	 * @param lastDate
	 * 
	 * @return
	 */
	public final ArrayList fetchMessages(int index, Date lastDate) throws Exception {
		// The index chooses the record colour from ColorPalette.colors, and lastDate is the
		// cutoff. Most failures are logged and the list gathered so far is returned. Only the
		// web-browser login message is rethrown, and errors raised before the try block, such as a
		// null protocol, also propagate.
		Log.v("ERC", "Reading " + username);
		// Registers content handlers on the process-wide default command map, so getContent can
		// return Strings and Multipart objects for text and multipart messages.
		MailcapCommandMap mc = (MailcapCommandMap) CommandMap
				.getDefaultCommandMap();

		mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
		mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
		mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
		mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
		mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");

		CommandMap.setDefaultCommandMap(mc);

		Properties properties = new Properties();

		// With a socket factory the session gets an authenticator holding this fetcher. Without
		// one, IMAPS authentication is disabled in the properties.
		if(protocol.equalsIgnoreCase("imaps")){
			properties.setProperty("mail.store.protocol", protocol);
			properties.setProperty("mail.mime.decodetext.strict", "false");
			properties.setProperty("mail.mime.parameters.strict", "false");
	
			properties.setProperty("mail.imaps.host", host);
			properties.setProperty("mail.imaps.port", port);
			properties.setProperty("mail.imaps.socketFactory.fallback", "false");
	
			properties.setProperty("mail.imaps.connectiontimeout", "10000");
			properties.setProperty("mail.imaps.timeout", "10000");
			properties.setProperty("mail.imaps.starttls.enable", "true");
	
			if (!socketFactoryClass.equals("")) {
				properties.setProperty("mail.imaps.socketFactory.class",
						socketFactoryClass);
				ImapFetcherAuthenticator authenticator = new ImapFetcherAuthenticator(this);
				session = Session.getInstance(properties, authenticator);
			} else {
				properties.setProperty("mail.imaps.auth.disable", "true");
				session = Session.getInstance(properties);
			}
			Log.v("ERC", "The host user: " + host+username);
		} else if(protocol.equalsIgnoreCase("pop3")){
			properties.setProperty("mail.pop3.host", host);
			properties.setProperty("mail.pop3.port", port);
			
			properties.setProperty("mail.pop3.timeout", "10000");
			properties.setProperty("mail.pop3.connectiontimeout", "10000");
			
			
			properties.setProperty("mail.pop3.forgettopheaders", "true");
			properties.setProperty("mail.pop3.starttls.enable", "true");
			properties.setProperty("mail.mime.decodetext.strict", "false");
			properties.setProperty("mail.mime.parameters.strict", "false");
			    
			if (!socketFactoryClass.equals("")) {
				properties.setProperty("mail.pop3.ssl.socketFactory.class",socketFactoryClass);
	            properties.setProperty("mail.pop3.ssl.trust", host);
	            properties.setProperty("mail.pop3.ssl.enable","true");
				MailFetcherPop3Authenticator authenticator = new MailFetcherPop3Authenticator(this);
				session = Session.getInstance(properties, authenticator);
			} else {
				session = Session.getInstance(properties);
			}
			Log.v("ERC", "The host user: " + host+email);
		} else{
			Properties props = new Properties();
			session = Session.getInstance(props); 
		}

		// Stays null if anything fails before the folder opens. The close at the end then throws,
		// and that is caught.
		Folder folder = null;
		
		try {
			Log.v("ERC", "The host:" + protocol);

			if(cancelled){
				Log.v("ERC", "1 stopping...");
		            return messages;
			}
			store = session.getStore(protocol);
			
			try {
				// Some servers log in with the user name and others with the full address, so both
				// are tried. If both fail, the second failure goes to the catches below, and the
				// method returns the list collected so far.
				store.connect(host, username, password);
			} catch (Exception ex) {
				try {
					store.connect(host, email, password);
				} catch (Exception ex2) {
					throw ex2;
				}
			}
			
			// A null folder becomes an exception that the generic catch logs, ending the fetch
			// with the list unchanged.
			folder = StringUtil.openFolder(store, folderName);
			if (folder == null) {
				throw new Exception("Invalid folder/s");
			}
			
			// With zero messages, the lookup of msgs[messageCount - 1] throws an index exception.
			// It is caught as a RuntimeException and logged as a lost connection.
			messageCount = folder.getMessageCount();

			Log.v("ERC", "Total " + messageCount + " messages");

			Message[] msgs = folder.getMessages();

			// Every date is formatted with this pattern and parsed back, which drops milliseconds,
			// so all comparisons below work at whole-second precision.
			DateFormat fr = new SimpleDateFormat(
					"EEE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);
			Calendar cal;
			// retrieve the time zone from the Calendar object
			cal = Calendar.getInstance();
			fr.setTimeZone(cal.getTimeZone());
			
			now = new Date();
			long timeNowInMillis = now.getTime();

			now.setTime(timeNowInMillis);

			startIndex = messageCount;

			String latestDate = fr.format(lastDate);
			String newsDate = "";

			// The last message in the folder is taken as the newest. Its sent date is used, with
			// the received date as the fallback.
			if (msgs[messageCount - 1].getSentDate() != null)
				newsDate = fr.format(msgs[messageCount - 1].getSentDate());
			else
				newsDate = fr
						.format(msgs[messageCount - 1].getReceivedDate());

			Log.i("ERC", "Date now " + now);
			Log.i("ERC", "Newest date from env" + newsDate);
			
			// Only when the newest message is later than the cutoff does the scan run backwards to
			// the boundary. For example, with 10 messages where msgs[6] is the first at or before
			// the cutoff, startIndex becomes 7 and messages 7, 8 and 9 are imported. If none is
			// older, startIndex stays 0 and all are imported.
			if (fr.parse(newsDate).compareTo(fr.parse(latestDate)) > 0) {
				startIndex = 0;
				for (int i = messageCount - 1; i>= 0; i--) {
					if(cancelled){
						Log.v("ERC", "2 stopping...");
			            return messages;
					}
					Message msg = msgs[i];
					String fromDate = "";
					
					if (msg.getSentDate() != null)
						fromDate = fr.format(msg.getSentDate());
					else
						fromDate = fr.format(msg
								.getReceivedDate());
					Date messageDate = fr.parse(fromDate);
					Date previousDate = fr.parse(latestDate);

					Log.i("ERC", "Comparing " + messageDate);
					Log.v("ERC", "With " + previousDate);

					if (messageDate.compareTo(previousDate) <= 0) {
						startIndex = i+1;
						Log.v("ERC", "Subject found:" + msg.getSubject());
						break;
					}
				}
			} else {
				// Setting startIndex to messageCount makes the import loop below run zero times.
				startIndex = messageCount;
				Log.i("ERC", "no need to update " + username);
			}
			
			for (; startIndex < messageCount; startIndex++) {
				if(cancelled){
					Log.v("ERC", "3 stopping...");
			            return messages;
				}
				// Collects attachment file names, each followed by ";".
				StringBuilder attachments = new StringBuilder("");
				Message msg = msgs[startIndex];
				String fromDate;
				if (msg.getSentDate() != null)
					fromDate = fr.format(msg.getSentDate());
				else
					fromDate = fr.format(msg.getReceivedDate());

				String subject = msg.getSubject();
				if (subject == null)
					subject = context.getString(R.string.no_subject);

				MailAccount message = new MailAccount();
				// An index outside the palette throws, which ends the whole fetch through the
				// RuntimeException catch.
				message.setColorTag(ColorPalette.colors[index]);
				message.setAccountId(username);
				message.setDisplayName(email);
				
				message.setFolderName(folderName);
				message.setSubject(subject);

				Date messageDate = fr.parse(fromDate);
				// Messages dated after the start time are skipped before any flags or content are
				// read.
				if (messageDate.after(now)) {
					Log.v("ERC", "Skipping "+ messageDate);
					continue;
				}
				
				try {
					Flags flag = msg.getFlags();
					// A seen message gets read flag 4 and an unseen one gets 0. If reading the
					// flags fails, the message counts as unseen.
					if (flag.contains(Flag.SEEN)) {						
							message.setReadFlag(4);
							Log.v("ERC", "Mail read");
					} else {						
						message.setReadFlag(0);
					}
				} catch (Exception exc) {
					message.setReadFlag(0);
				}
				try {
					// Each sender is split on angle brackets, so "Name <a@b>" gives the name "Name
					// " and the address "a@b". A bare "a@b" becomes the name, with an empty
					// address. With several senders, the last one wins. Names in MIME encoded-word
					// form, starting with "=?", are decoded.
					Address[] ads = msg.getFrom();
					if (ads != null) {
						String from = "";
						for (int y = 0; y < ads.length; y++) {
							from = ads[y].toString();
							
							StringTokenizer stringTokenizer = new StringTokenizer(from,"<>");

							// process each token in the StringTokenizer
							while (stringTokenizer.hasMoreTokens()) {
								// sender name
								message.setSenderOrRecipients(stringTokenizer.nextToken());
								// determine if there are more tokens
								if (stringTokenizer.hasMoreTokens()) {
									// sender address
									message.setSenderAddress(stringTokenizer.nextToken());
									
									if(message.getSenderOrRecipients().startsWith("=?")){
										String decodedText = MimeUtility.decodeText(message.getSenderOrRecipients());
										message.setSenderOrRecipients(decodedText);
									}
								}
								else
									message.setSenderAddress("");
							} // end while
						}

					} else
						message.setSenderOrRecipients("Unknown sender");
				} catch (Exception ex) {
					message.setSenderOrRecipients("Unknown sender");
				}
				
				try {
					// Keeps the last token of each recipient, which is the address when a name is
					// present. Entries equal to the user name, ignoring case, are dropped. The
					// rest are joined with ", " and cut at the last comma, so "A <a@x>" and "b@y"
					// give "a@x, b@y".
					Address[] recs = msg.getRecipients(RecipientType.TO);
					if (recs != null) {
						String toRecipients = "";
						StringBuilder sb = new StringBuilder();
						for (int y = 0; y < recs.length; y++) {
							String to = recs[y].toString();							
							StringTokenizer stringTokenizer = new StringTokenizer(to,"<>");

							while (stringTokenizer.hasMoreTokens()) {
								toRecipients = stringTokenizer.nextToken();
								// determine if there are more tokens
								if (stringTokenizer.hasMoreTokens()) {
									toRecipients = stringTokenizer.nextToken();
								}
							} // end while
							if (!toRecipients.equalsIgnoreCase(username)){
								sb.append(toRecipients+", ");// To address								
							}
						}
						message.setToAddresses(sb.toString().substring(0,sb.toString().lastIndexOf(",")));
					} else {
						message.setToAddresses("");// To address
					}
				} catch (Exception ex) {
					message.setToAddresses("");// To address
				}
							
				try {
					// Built the same way as the To list, except that dropping the user's own entry
					// here is case-sensitive.
					Address[] recs = msg.getRecipients(RecipientType.CC);
					if (recs != null) {
						String ccRecipients = "";
						StringBuilder sb = new StringBuilder();
						for (int y = 0; y < recs.length; y++) {
							String cc = recs[y].toString();							
							StringTokenizer stringTokenizer = new StringTokenizer(cc,"<>");

							while (stringTokenizer.hasMoreTokens()) {
								ccRecipients = stringTokenizer.nextToken();
								// determine if there are more tokens
								if (stringTokenizer.hasMoreTokens()) {
									ccRecipients = stringTokenizer.nextToken();
								}
							} // end while
							if (!ccRecipients.equals(username)){
								sb.append(ccRecipients+", ");// Cc address								
							}
						}
						if(sb.toString() !=null)
							message.setCcAddresses(sb.toString().substring(0,sb.toString().lastIndexOf(",")));
						else
							message.setCcAddresses("");// Cc address
					} else
						message.setCcAddresses("");// Cc address
				} catch (Exception ex) {
					message.setCcAddresses("");// Cc address
				}

				// Builds a zero-padded "yyyy-MM-dd HH:mm:ss" string in the default time zone.
				// MONTH is zero-based, so the "< 9" test pads months 0 to 8: MONTH 2 gives "03"
				// and MONTH 9 gives "10".
				Calendar prevCal = Calendar.getInstance();
				prevCal.setTime(messageDate);

				String smonth = "";
				if (prevCal.get(Calendar.MONTH) < 9)
					smonth = "0" + (prevCal.get(Calendar.MONTH) + 1);
				else
					smonth = "" + (prevCal.get(Calendar.MONTH) + 1);

				String sday = "";
				if (prevCal.get(Calendar.DAY_OF_MONTH) < 10)
					sday = "0" + (prevCal.get(Calendar.DAY_OF_MONTH));
				else
					sday = "" + (prevCal.get(Calendar.DAY_OF_MONTH));
				
				String shour = "";
				if (prevCal.get(Calendar.HOUR_OF_DAY) < 10)
					shour = "0" + (prevCal.get(Calendar.HOUR_OF_DAY));
				else
					shour = "" + (prevCal.get(Calendar.HOUR_OF_DAY));
				
				String sminute = "";
				if (prevCal.get(Calendar.MINUTE) < 10)
					sminute = "0" + (prevCal.get(Calendar.MINUTE));
				else
					sminute = "" + (prevCal.get(Calendar.MINUTE));

				String ssecond = "";
				if (prevCal.get(Calendar.SECOND) < 10)
					ssecond = "0" + (prevCal.get(Calendar.SECOND));
				else
					ssecond = "" + (prevCal.get(Calendar.SECOND));

				String stringDate = prevCal.get(Calendar.YEAR) + "-" + smonth
						+ "-" + sday + " " + shour + ":"+ sminute +":"+ ssecond;

				Log.v("ERC", "Short date: " + stringDate);

				message.setSentDate(stringDate);

				// The original date keeps the parse pattern, so it can be parsed again when
				// compared with the stored recent date.
				message.setOriginalDate(fromDate);

				// Defaults that the attachment and envelope checks below lower to 0 when they find
				// something. The content placeholder stays only if body extraction is skipped.
				message.setAttachmentFlag(4);
				message.setEncryptedFlag(4);
				message.setContent(context.getString(R.string.message_cannot_be_displayed));
				message.setContentType("");
				
				//attachment disposition
				String disposition = msg.getFileName();
				// A null disposition throws here, and the catch skips the whole check. Otherwise a
				// message marked as an attachment, or carrying a file name other than
				// "Envelope.txt.secpro", has its decoded, NFC-normalized name recorded.
				try {
					if (msg.getDisposition().equalsIgnoreCase("Attachment")
							|| (disposition != null && !disposition.equals("Envelope.txt.secpro"))) {

						disposition = msg.getFileName();
						
						if (disposition != null) {
							disposition = MimeUtility.decodeText(disposition);
							disposition = Normalizer.normalize(disposition, Normalizer.Form.NFC);
							
							attachments.append(disposition);
							attachments.append(";");
							message.setAttachmentFlag(0);
						}
					}

				} catch (Exception ex) {
					// ignored
				}

				try{					
					String messageContentIsText;
					// message type
					if (msg.isMimeType("text/*")) {
						if (msg.isMimeType("text/html")) {
							message.setContentType("Multipart");
						}
						Object content = msg.getContent();
						messageContentIsText = content.toString();
					} else {
						messageContentIsText = StringUtil.getTextContent(msg, message);
					}
					
					// Measures the body in bytes of the default charset, in MiB. 1,048,576 bytes
					// gives exactly 1.0, which counts as too large and gets the fixed text.
					double size = (double)messageContentIsText.getBytes().length/(1024*1024);
					if(size<1){//less than 1MB
						message.setTooLarge(false);
						message.setContent(messageContentIsText);
					} else {
						message.setTooLarge(true);
						message.setContent("***This is a fixed message for large data.*** \n\nCopyright@MailDev");
					}
				} catch(java.io.IOException ioe){
					message.setTooLarge(true);										
					message.setContentType("Multipart");
					message.setContent(context.getString(R.string.message_cannot_be_displayed)+"<br>IOException:<br>"+ioe.getMessage());
					ioe.printStackTrace();
				} catch(Exception ioe){
					message.setTooLarge(true);										
					message.setContentType("Multipart");
					message.setContent(context.getString(R.string.message_cannot_be_displayed)+"<br>Exception:<br>"+ioe.getMessage());
					ioe.printStackTrace();
				} catch(OutOfMemoryError ioe){
					message.setTooLarge(true);										
					message.setContentType("Multipart");
					message.setContent(context.getString(R.string.message_is_too_large)+"<br>Report:<br>"+ioe.getMessage());
									}

				try {
					// Only top-level parts are examined. A part counts as an attachment when its
					// disposition is attachment or inline, or when it has any file name.
					if (msg.isMimeType("multipart/*")) {
						Multipart multipart = (Multipart) msg
								.getContent();
						
						for (int j = 0; j < multipart.getCount(); j++) {
							MimeBodyPart part = (MimeBodyPart) multipart.getBodyPart(j);
							disposition = part.getDisposition();
							String partFileName = part.getFileName();
							if ((disposition != null && (disposition.equals(Part.ATTACHMENT) 
									|| disposition.equals(Part.INLINE) 
									|| disposition.equals("ATTACHMENT"))) 
									|| partFileName != null) {
								try{
									Log.v("ERC", "file name:"+part.getFileName());
									Log.v("ERC", "Content type:"+part.getContentType());
									
									String fileName = MimeUtility.decodeText(part.getFileName());
									fileName = Normalizer.normalize(fileName, Normalizer.Form.NFC);
									
									// Files ending in ".secpro" are saved under Encrypted/<user
									// name>/<digits of the short date>. A file named
									// "Envelope.txt.secpro" also sets the encrypted flag to 0.
									if (fileName.endsWith(".secpro")){
										if(fileName.equals("Envelope.txt.secpro")){
											message.setEncryptedFlag(0);
										}

										if(cancelled){
											Log.v("ERC", "4 stopping...");
								            return messages;
										}
										try {
											File dir = new File(MailStorage.getExternalFile(context,"Encrypted"),username);
											//make folder if not existing
											if (!dir.exists() || !dir.isDirectory()) {
												if (!dir.isDirectory())
													dir.delete();
												dir.mkdirs();
											}
											//make sub folder if not existing
											dir = new File(dir,stringDate.replaceAll("[^0-9]", ""));
											if (!dir.exists())
												dir.mkdirs();
											
											// keep only the last path element so the file stays inside the folder
											part.saveFile(new File(dir, new File(fileName).getName()));
										} catch (java.io.IOException e) {
											e.printStackTrace();
										} catch (MessagingException e) {
											e.printStackTrace();
										} catch(Exception e){
											e.printStackTrace();
										}
									}
									// Every matched name is listed, whether or not it was saved to
									// disk.
									attachments.append(fileName);
									attachments.append(";");
								}catch(NullPointerException npe){npe.printStackTrace();}
								catch(Exception npe){npe.printStackTrace();}
							}
						}
					}
				} catch (OutOfMemoryError ex) {
					ex.printStackTrace();
					Toast.makeText(context,
							"Out of memory!", Toast.LENGTH_SHORT).show();
				}catch(NullPointerException npe){npe.printStackTrace();
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				// Any collected name marks the record as having attachments, including names from
				// the top-level check above.
				if (attachments.toString() != null
						&& !attachments.toString().trim().equals("")) {
					message.setAttachmentFlag(0);
				}
				
				message.setAttachmentNames(attachments.toString());
				
				message.setDecryptedFlag(8);
				message.setStarFlag(4);
				
				boolean newSinceLastUpdate = false;
				
				// Later dates were already skipped, so this is false only when the message date
				// equals the start time to the millisecond.
				newSinceLastUpdate = messageDate.before(now);
				try {
					// The stored recent date moves forward only to a later message date. It is set
					// without comparison when none is stored or the lookup or parse fails.
					// Messages run oldest to newest, so it ends at the newest imported date.
					String currentLatest = database.getRecentDate(username);
					Log.v("ERC", "Current latest: "+currentLatest);
					Log.v("ERC", "dateNow: "+now);
					Log.v("ERC", "Message date: "+fromDate);

					if (!currentLatest.equalsIgnoreCase("")) {//if latest already set
						Date prevDate = fr.parse(currentLatest);
						if (messageDate.after(prevDate) && newSinceLastUpdate)
							database.setRecentDate(username, fromDate);
					} else {//if latest not set yet
						if (newSinceLastUpdate)
							database.setRecentDate(username, fromDate);
					}
				} catch (Exception ex) {
					if (newSinceLastUpdate)
						database.setRecentDate(username, fromDate);
				}
				
				boolean addMessage = false;
				
				if (newSinceLastUpdate) {
					// Only records the database accepts go into the returned list. Their content
					// is cleared after storing, so the list carries metadata only.
					addMessage = database.addMessage(message, "Inbox");
				}
				message.setContent("");
				if (newSinceLastUpdate && addMessage) {
					messages.add(message);
				}
				
				// Signals progress once per processed message. Skipped future-dated messages do
				// not trigger it.
				if(listener!=null){
					listener.onStatusChanged(1, "", 0);
				}
			}
			Log.v("ERC", "Starting index vs total"+startIndex + " vs "+messageCount);

			if(startIndex >= messageCount){
			}

		} catch (TimeoutException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		} catch (MessagingException e) {
			e.printStackTrace();
			Log.v("ERC", "MessageActivity failure: " + e.getMessage() +e.getCause()+e.getLocalizedMessage() +e.getNextException());
			// The web-browser login failure is the only error passed to the caller, so it can show
			// that text.
			if(e.getMessage() != null && e.getMessage().contains("Please log in via your web browser")){
				throw new Exception("Please log in via your web browser");
			}
		} catch (RuntimeException e) {
			Log.d("ERC", "Net lost");
			e.printStackTrace();
		} catch (Exception ex) {
			Log.v("ERC", "Failure Exception: " + ex.getMessage());
			ex.printStackTrace();
		}
		Log.v("ERC", "Finished reading");
		Log.v("ERC", "New Message: " + messages.size());
		// Pre-increment, so the shared sequence becomes the value captured at construction plus
		// one.
		StringUtil.fetchSequence = ++counter;
		
		try {
			// The folder is closed without expunging. A null folder throws, and the catch absorbs
			// it.
			folder.close(false);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			store.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return messages;
	}
	
	public static void cancel(){
		// Takes effect at the next check inside a running fetch. It has no effect once that fetch
		// has passed its last check.
		cancelled=true;
		Log.v("ERC", "Cancel received");

	}
    /**
     * Sets the listener that is notified about the progress of the fetch.
     *   
     * @param listener
     */
    public final void setListener(EmailAccountConnector listener) {
    	// Optional. When null, no progress is reported.
    	this.listener = listener;
    }
}
