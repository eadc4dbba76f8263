/*
 * Fetches the newest batch of messages from a mail folder in the background, turns each into a
 * MailAccount record, stores it in EmailDatabase, then closes the folder and store and tells the
 * user how it went. Callers must call setFolder, setStore and setCredentials before executing,
 * because fetchMessages reads pendingFolder and username and finishLoading closes store.
 * doInBackground runs fetchMessages. Afterwards onPostExecute or onCancelled clears the InboxList
 * fetching flag and closes the connection. Progress goes to the AccountListener as numbered status
 * calls, and failures are kept in errorMessage and failed for the dialog posted on the UI thread.
 */
package qualerex.emailpro.com.service;

import qualerex.emailpro.com.StringUtil;
import qualerex.emailpro.com.InboxList;
import qualerex.emailpro.com.R;
import qualerex.emailpro.com.cache.ColorPalette;
import qualerex.emailpro.com.cache.MailStorage;
import qualerex.emailpro.com.database.EmailDatabase;
import qualerex.emailpro.com.interfaces.AccountListener;
import qualerex.emailpro.com.interfaces.MailAccount;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Store;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeUtility;

public final class CancellableTask
extends AsyncTask
{
	/**
	 * Total messages in the folder; written to the database as the account total even when the
	 * fetch fails.
	 */
	private int messageCount = 0;
	private String folderName = "Inbox";
	/**
	 * Copied from the shared StringUtil.fetchSequence at construction; finishLoading writes it
	 * back incremented, so the next task starts one higher.
	 */
	private int nextSequence = StringUtil.fetchSequence;
	/**
	 * Counts messages that passed the future-date check; it drives the cancellation milestones.
	 */
	private int savedCount = 0;
	/**
	 * The loop stops once this reaches batchSize, so a run stores at most batchSize messages.
	 */
	private int processedCount = 0;
	private int batchSize = 20;
	/**
	 * Persisted by finishLoading under "isReadAll" in the preferences named after the username.
	 */
	private boolean readAll = false;
	/**
	 * Index into the fetched array, walked downward from newest to oldest; -1 means nothing to
	 * read.
	 */
	private int currentIndex = -1;
	private Folder pendingFolder;
	/**
	 * Set from pendingFolder when the fetch starts; it is the folder finishLoading and onCancelled
	 * close.
	 */
	private Folder activeFolder;
	private Store store;
	private String username;
	private String shortUsername;
	/**
	 * Package-visible so ErrorDialogRunner and LoadingFinishedRunner can reach the activity and
	 * the error text.
	 */
	Activity activity;
	String errorMessage;
	private AccountListener listener;
	private EmailDatabase database;
	private Boolean failed = Boolean.valueOf(false);
	/**
	 * Taken just before the loop; messages dated after it are skipped.
	 */
	private Date startTime;
	/**
	 * Picks the color tag as colorIndex modulo the palette length, so each fetch sequence cycles
	 * to the next color.
	 */
	private int colorIndex;

	@Override
	protected final Object doInBackground(Object[] params)
	{
		return fetchMessages();
	}

	@Override
	protected final void onPostExecute(Object result)
	{
		super.onPostExecute(result);
		InboxList.setFetching(false);
		finishLoading();
	}

	/**
	 * A cancelled fetch skips onPostExecute: the fetching flag is cleared and the folder and
	 * store are closed here, without the finished or error notice.
	 */
	@Override
	protected final void onCancelled(Object result)
	{
		InboxList.setFetching(false);
		try
		{
			this.activeFolder.close(false);
		}
		catch (Exception folderCloseException)
		{
			folderCloseException.printStackTrace();
		}
		try
		{
			this.store.close();
		}
		catch (Exception storeCloseException)
		{
			storeCloseException.printStackTrace();
		}
	}

	public CancellableTask(Activity activity, AccountListener listener)
	{
		this.activity = activity;
		this.listener = listener;
		// Tables are created here, before any fetch writes to them.
		this.database = new EmailDatabase(activity.getApplicationContext());
		this.database.createTables();
	}

	@Override
	protected final void onPreExecute()
	{
		super.onPreExecute();
		InboxList.setFetching(true);
	}

	public final void setCredentials(String username, String shortUsername)
	{
		this.username = username;
		this.shortUsername = shortUsername;
	}

	public final void setStore(Store store)
	{
		this.store = store;
	}

	public final void finishLoading()
	{
		try
		{
			// Each close has its own try, so a failing folder close still lets the store close and
			// the notices run.
			this.activeFolder.close(false);
		}
		catch (Exception folderCloseException)
		{
			folderCloseException.printStackTrace();
		}
		try
		{
			this.store.close();
		}
		catch (Exception storeCloseException)
		{
			storeCloseException.printStackTrace();
		}
		// Pre-increment stores nextSequence + 1 both locally and in the shared counter.
		StringUtil.fetchSequence = ++this.nextSequence;
		Log.v("EL", "On post execute done: " + StringUtil.fetchSequence);
		Log.v("EL", "Is read all? " + this.readAll);
		// commit writes synchronously, so the flag is saved before the status calls and notice
		// that follow.
		this.activity.getSharedPreferences(this.username, Context.MODE_PRIVATE).edit().putBoolean("isReadAll", this.readAll).commit();
		this.listener.onStatusChanged(3, "", 0);
		this.listener.onStatusChanged(4, "", 0);
		// failed is set only by the catch blocks in fetchMessages, which choose the error dialog
		// over the finished toast.
		if (this.failed.booleanValue())
			this.activity.runOnUiThread(new ErrorDialogRunner(this));
		else
			this.activity.runOnUiThread(new LoadingFinishedRunner(this));
	}

	public final void setFolder(Folder folder)
	{
		this.pendingFolder = folder;
	}

	private Integer fetchMessages()
	{
		// Registering these handlers lets getContent return Strings for text parts and Multipart
		// objects for multipart ones, which the casts below depend on.
		MailcapCommandMap mailcapcommandmap = (MailcapCommandMap)CommandMap.getDefaultCommandMap();
		
		mailcapcommandmap.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
		mailcapcommandmap.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
		mailcapcommandmap.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
		mailcapcommandmap.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
		mailcapcommandmap.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
		CommandMap.setDefaultCommandMap(mailcapcommandmap);
		try
		{
			this.activeFolder = this.pendingFolder;
			this.messageCount = this.pendingFolder.getMessageCount();
			Log.v("EL", "Total " + this.messageCount + " messages");
			// With 50 messages and a batch of 20, firstIndex is 30, so getMessages returns the 21
			// messages 30 through 50. With 12 messages it is 1 and returns all 12.
			int firstIndex;
			if (this.messageCount <= this.batchSize)
				firstIndex = 1;
			else
				firstIndex = this.messageCount - this.batchSize;
			Log.v("EL", "Ending index at " + firstIndex);
			Message[] folderMessages = this.pendingFolder.getMessages(firstIndex, this.messageCount);
			Log.v("EL", "Reading " + folderMessages.length + " messages");
			this.colorIndex = StringUtil.fetchSequence;
			int milestoneStep = 5;
			int milestoneMultiplier = 2;
			if (this.messageCount > this.batchSize)
				this.listener.onStatusChanged(0, this.username, this.batchSize);
			else
				this.listener.onStatusChanged(0, this.username, this.messageCount);
			DateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);
			Calendar dateCalendar = Calendar.getInstance();
			this.startTime = new Date();
			Date oldestReadDate = null;
			Date firstMessageDate;
			// An empty folder sets the recent date to the start time and leaves currentIndex at
			// -1, so the loop is skipped.
			if (this.messageCount <= 0)
			{
				this.database.setRecentDate(this.username, dateFormat.format(this.startTime));
				firstMessageDate = null;
			}
			else
			{
				// In the 50-message example currentIndex is 20, the last array slot (message 50).
				// With 12 messages it is 11. Only 20 are read, so slot 0 stays unread.
				if (this.messageCount <= this.batchSize)
					this.currentIndex = (-1 + this.messageCount);
				else
					this.currentIndex = this.batchSize;
				// Message 1 is the first in folder order; its date is compared at the end to
				// decide whether everything has been read.
				Message firstMessage = this.pendingFolder.getMessage(1);
				if (firstMessage.getSentDate() != null)
					firstMessageDate = firstMessage.getSentDate();
				else
					firstMessageDate = firstMessage.getReceivedDate();
			}
			Log.v("EL", "Starting index at " + this.currentIndex);
			// Skipped future-dated messages do not count toward processedCount, so the loop keeps
			// moving down until the batch is full or the array runs out.
			while ((this.currentIndex >= 0) && (this.processedCount < this.batchSize))
			{
				Log.v("EL", "Starting message....");
				if (isCancelled())
				{
					// A cancel seen here calls deleteAccount for the user before leaving the loop.
					this.database.deleteAccount(this.username);
					break;
				}
				Message localMessage = folderMessages[this.currentIndex];
				
				String sentDate;
				if (localMessage.getSentDate() != null)
					sentDate = dateFormat.format(localMessage.getSentDate());
				else
					sentDate = dateFormat.format(localMessage.getReceivedDate());
				Log.v("EL", "Date is " + sentDate);
				String subject = localMessage.getSubject();
				if (subject == null)
					subject = this.activity.getString(R.string.no_subject);
				Log.v("EL", "Subject: " + subject);
				// Formatting and then parsing back truncates the date to whole seconds, matching
				// the strings stored in the database.
				Date messageDate = dateFormat.parse(sentDate);
				if (messageDate.after(this.startTime))
					Log.v("EL", "Skipping " + messageDate);
				else
				{
					this.savedCount = (1 + this.savedCount);
					MailAccount mailAccount = new MailAccount();
					mailAccount.setColorTag(ColorPalette.colors[this.colorIndex % ColorPalette.colors.length]);
					mailAccount.setAccountId(this.username);
					mailAccount.setDisplayName(this.shortUsername);
					mailAccount.setFolderName(this.folderName);
					mailAccount.setSubject(subject);
					try
					{
						// The read flag is 0 for unseen messages or when flags cannot be read, and
						// 4 for seen ones.
						if (!localMessage.getFlags().contains(Flags.Flag.SEEN))
						{
							mailAccount.setReadFlag(0);
						}
						else
						{
							mailAccount.setReadFlag(4);
						}
					}
					catch (Exception flagException)
					{
						mailAccount.setReadFlag(0);
					}
					try
					{
						Address[] senderArray = localMessage.getFrom();
						if (senderArray != null)
						{
							for (int senderIndex = 0; senderIndex < senderArray.length; senderIndex++)
							{
								String sender = senderArray[senderIndex].toString();
								
								StringTokenizer senderTokens = new StringTokenizer(sender, "<>");
								while (senderTokens.hasMoreTokens())
								{
									String senderName = senderTokens.nextToken();
									mailAccount.setSenderOrRecipients(senderName);
									if (senderTokens.hasMoreTokens())
									{
										String senderAddress = senderTokens.nextToken();
										mailAccount.setSenderAddress(senderAddress);
										if (mailAccount.getSenderOrRecipients().startsWith("=?"))
											mailAccount.setSenderOrRecipients(MimeUtility.decodeText(mailAccount.getSenderOrRecipients()));
									}
									else
										mailAccount.setSenderAddress("");
								}
							}
						}
						else
						{
							mailAccount.setSenderOrRecipients("Unknown sender");
						}
					}
					catch (Exception senderException)
					{
						mailAccount.setSenderOrRecipients("Unknown sender");
					}
					try
					{
						Address[] toAddresses = localMessage.getRecipients(Message.RecipientType.TO);
						if (toAddresses != null)
						{
							StringBuilder toRecipients = new StringBuilder();
							String primaryRecipient = "";
							for (int recipientIndex = 0; recipientIndex < toAddresses.length; recipientIndex++)
							{
								String recipientText = toAddresses[recipientIndex].toString();
								StringTokenizer recipientTokens = new StringTokenizer(recipientText, "<>");
								while (recipientTokens.hasMoreTokens())
								{
									primaryRecipient = recipientTokens.nextToken();
									if (recipientTokens.hasMoreTokens())
										primaryRecipient = recipientTokens.nextToken();
								}
								if (!primaryRecipient.equalsIgnoreCase(this.username))
									if (primaryRecipient.contains("."))
									{
										toRecipients.append(String.valueOf(primaryRecipient) + ", ");
									}
							}
							// Throws when nothing was collected, which falls back to an empty list
							mailAccount.setToAddresses(toRecipients.toString().substring(0, toRecipients.toString().lastIndexOf(",")));
						}
						else
						{
							mailAccount.setToAddresses("");
						}
					}
					catch (Exception recipientException)
					{
						mailAccount.setToAddresses("");
					}
					try
					{
						Address[] ccAddresses = localMessage.getRecipients(Message.RecipientType.CC);
						if (ccAddresses != null)
						{
							StringBuilder ccRecipients = new StringBuilder();
							String ccRecipient = "";
							for (int ccIndex = 0; ccIndex < ccAddresses.length; ccIndex++)
							{
								String ccAddress = ccAddresses[ccIndex].toString();
								StringTokenizer ccTokens = new StringTokenizer(ccAddress, "<>");
								while (ccTokens.hasMoreTokens())
								{
									ccRecipient = ccTokens.nextToken();
									if (ccTokens.hasMoreTokens())
										ccRecipient = ccTokens.nextToken();
								}
								// Unlike the To list, the match against the username here is
								// case-sensitive.
								if (!ccRecipient.equals(this.username))
									if (ccRecipient.contains("."))
									{
										ccRecipients.append(String.valueOf(ccRecipient) + ", ");
									}
							}
							if (ccRecipients.toString() == null)
							{
								mailAccount.setCcAddresses("");
							}
							else
							{
								mailAccount.setCcAddresses(ccRecipients.toString().substring(0, ccRecipients.toString().lastIndexOf(",")));
							}
						}
						else
						{
							mailAccount.setCcAddresses("");
						}
					}
					catch (Exception ccException)
					{
						mailAccount.setCcAddresses("");
					}
					dateCalendar.setTime(messageDate);
					String monthLabel;
					// Calendar months start at 0, so month index 2 becomes "03". Day 5 becomes
					// "05". Every field is padded to two digits so the key sorts as text.
					if (dateCalendar.get(Calendar.MONTH) < 9)
						monthLabel = "0" + (1 + dateCalendar.get(Calendar.MONTH));
					else
						monthLabel = "" + (1 + dateCalendar.get(Calendar.MONTH));
					String dayLabel;
					if (dateCalendar.get(Calendar.DAY_OF_MONTH) < 10)
						dayLabel = "0" + dateCalendar.get(Calendar.DAY_OF_MONTH);
					else
						dayLabel = "" + dateCalendar.get(Calendar.DAY_OF_MONTH);
					String hourLabel;
					if (dateCalendar.get(Calendar.HOUR_OF_DAY) < 10)
						hourLabel = "0" + dateCalendar.get(Calendar.HOUR_OF_DAY);
					else
						hourLabel = "" + dateCalendar.get(Calendar.HOUR_OF_DAY);
					String minuteLabel;
					if (dateCalendar.get(Calendar.MINUTE) < 10)
						minuteLabel = "0" + dateCalendar.get(Calendar.MINUTE);
					else
						minuteLabel = "" + dateCalendar.get(Calendar.MINUTE);
					String secondLabel;
					if (dateCalendar.get(Calendar.SECOND) < 10)
						secondLabel = "0" + dateCalendar.get(Calendar.SECOND);
					else
						secondLabel = "" + dateCalendar.get(Calendar.SECOND);
					// Gives "yyyy-MM-dd HH:mm:ss" in local time; its digits also name the folder
					// for saved encrypted parts.
					String sortKey = dateCalendar.get(Calendar.YEAR) + "-" + monthLabel + "-" + dayLabel + " " + hourLabel + ":" + minuteLabel + ":" + secondLabel;
					mailAccount.setSentDate(sortKey);
					mailAccount.setOriginalDate(sentDate);
					mailAccount.setAttachmentFlag(4);
					mailAccount.setEncryptedFlag(4);
					mailAccount.setContent(this.activity.getString(R.string.message_cannot_be_displayed));
					mailAccount.setContentType("");
					String topFileName = localMessage.getFileName();
					StringBuilder attachmentNames = new StringBuilder();
					try
					{
						// A null disposition throws here, and the empty catch then leaves the
						// message without a top-level attachment name.
						if ((localMessage.getDisposition().equalsIgnoreCase("Attachment")) || ((topFileName != null) && (!topFileName.equals("Envelope.txt.secpro"))))
						{
							String attachment = localMessage.getFileName();
							if (attachment != null)
							{
								attachmentNames.append(Normalizer.normalize(MimeUtility.decodeText(attachment), Normalizer.Form.NFC));
								attachmentNames.append(";");
								mailAccount.setAttachmentFlag(0);
							}
						}
					}
					catch (Exception dispositionException)
					{
					}
					try
					{
						String contentString;
						// Text bodies are taken whole. HTML ones are marked "Multipart". Any other
						// type is converted by StringUtil.getTextContent.
						if (localMessage.isMimeType("text/*"))
						{
							if (localMessage.isMimeType("text/html"))
								mailAccount.setContentType("Multipart");
							Object localContent = localMessage.getContent();
							contentString = localContent.toString();
						}
						else
						{
							contentString = StringUtil.getTextContent(localMessage, mailAccount);
						}
						// The size is counted in MB of the default-charset bytes. A body of
						// 2,097,152 bytes is 2.0 MB and is replaced by the fixed placeholder.
						double messageSizeMb = contentString.getBytes().length / 1048576.0;
						if (messageSizeMb < 1.0)
						{
							mailAccount.setTooLarge(false);
							mailAccount.setContent(contentString);
						}
						else
						{
							mailAccount.setTooLarge(true);
							mailAccount.setContent("***This is a fixed message for large data.*** \n\nCopyright@MailDev");
						}
					}
					catch (IOException ioException)
					{
						mailAccount.setTooLarge(true);
						mailAccount.setContentType("Multipart");
						mailAccount.setContent(this.activity.getApplicationContext().getString(R.string.message_cannot_be_displayed) + "<br>" + "IOException:" + "<br>" + ioException.getMessage());
						ioException.printStackTrace();
					}
					catch (Exception genericException)
					{
						mailAccount.setTooLarge(true);
						mailAccount.setContentType("Multipart");
						mailAccount.setContent(this.activity.getApplicationContext().getString(R.string.message_cannot_be_displayed) + "<br>" + "Exception:"+ "<br>" + genericException.getMessage());
						genericException.printStackTrace();
					}
					catch (OutOfMemoryError memoryError)
					{
						mailAccount.setTooLarge(true);
						mailAccount.setContentType("Multipart");
						mailAccount.setContent(this.activity.getApplicationContext().getString(R.string.message_is_too_large) + "<br>" + "Report:" + "<br>" + memoryError.getMessage());
					}
					try
					{
						// Multipart content is walked a second time, only to collect attachment
						// names and save ".secpro" parts.
						if (localMessage.isMimeType("multipart/*"))
						{
							Multipart localMultipart = (Multipart)localMessage.getContent();
							for (int partIndex = 0; partIndex < localMultipart.getCount(); partIndex++)
							{
								MimeBodyPart part = (MimeBodyPart)localMultipart.getBodyPart(partIndex);
								
								String disposition = part.getDisposition();
								String partFileName = part.getFileName();
								// A part counts as an attachment when its disposition is one of
								// these three spellings or when it has any file name.
								if (((disposition != null) && ((disposition.equals("attachment")) || (disposition.equals("inline")) || (disposition.equals("ATTACHMENT")))) || (partFileName != null))
								{
									
									try
									{
										Log.v("EL", "file name:" + part.getFileName());
										String fileName = MimeUtility.decodeText(part.getFileName());
										fileName = Normalizer.normalize(fileName, Normalizer.Form.NFC);
										if (fileName.endsWith(".secpro"))
										{
											// Only "Envelope.txt.secpro" clears the encrypted flag
											// to 0; every ".secpro" part is saved to disk.
											if (fileName.equals("Envelope.txt.secpro"))
												mailAccount.setEncryptedFlag(0);
											try
											{
												File mailDir = new File(MailStorage.getExternalFile(this.activity, "Encrypted"), this.username);
												
												// A plain file where the user directory should be is
												// deleted first so that mkdirs can create the
												// directory.
												if ((!mailDir.exists()) || (!mailDir.isDirectory()))
												{
													if (!mailDir.isDirectory())
														mailDir.delete();
													mailDir.mkdirs();
												}
												// Each message gets its own folder named by the 14
												// digits of its sort key.
												File messageDir = new File(mailDir, sortKey.replaceAll("[^0-9]", ""));
												if (!messageDir.exists())
													messageDir.mkdirs();
												File attachmentFile = new File(messageDir, fileName);
												// A decoded name whose canonical path lies outside
												// messageDir, such as one containing "../", raises
												// an IOException. The catch below logs it, so the
												// part is not saved but its name is still listed.
												if (!attachmentFile.getCanonicalPath().startsWith(messageDir.getCanonicalPath() + File.separator))
													throw new IOException("Attachment file name outside message folder: " + fileName);
												part.saveFile(attachmentFile);
											}
											catch (IOException ioException)
											{
												ioException.printStackTrace();
											}
											catch (MessagingException e)
											{
												e.printStackTrace();
											}
											catch (Exception eException)
											{
												eException.printStackTrace();
											}
										}
										attachmentNames.append(fileName);
										attachmentNames.append(";");
									}
									catch (NullPointerException npException)
									{
										npException.printStackTrace();
									}
									catch (Exception eException)
									{
										eException.printStackTrace();
									}
								}
							}
						}
					}
					catch (OutOfMemoryError memoryError)
					{
						mailAccount.setContent("Attachment too large");
					}
					catch (NullPointerException npException)
					{
						npException.printStackTrace();
					}
					catch (Exception eException)
					{
						eException.printStackTrace();
					}
					// Any collected name, top-level or from a part, sets the attachment flag to 0.
					if ((attachmentNames.toString() != null) && (!attachmentNames.toString().trim().equals("")))
					{
						mailAccount.setAttachmentFlag(0);
					}
					mailAccount.setAttachmentNames(attachmentNames.toString());
					mailAccount.setDecryptedFlag(8);
					mailAccount.setStarFlag(4);
					boolean addedMessage = false;
					// A message dated exactly at startTime passes the earlier skip but is not
					// stored, so it leaves both date bounds unchanged.
					if (messageDate.before(this.startTime))
					{
						this.database.addMessage(mailAccount, "Inbox");
						addedMessage = true;
					}
					// The oldest and recent dates are stored as strings in the same format. When
					// one is empty or cannot be parsed, the current stored message's date is
					// written instead.
					String oldestDate = this.database.getOldestDate(this.username);
					
					try
					{
						if (!oldestDate.equalsIgnoreCase(""))
						{
							if ((messageDate.before(dateFormat.parse(oldestDate))) && (addedMessage))
							{
								this.database.setOldestDate(this.username, sentDate);
							}
						}
						else if (addedMessage)
						{
							this.database.setOldestDate(this.username, sentDate);
						}
					}
					catch (Exception oldestException)
					{
						if (addedMessage)
							this.database.setOldestDate(this.username, sentDate);
					}
					try
					{
						String recentDate = this.database.getRecentDate(this.username);
						if (!recentDate.equalsIgnoreCase(""))
						{
							if (messageDate.after(dateFormat.parse(recentDate)))
							{
								if (addedMessage)
									this.database.setRecentDate(this.username, sentDate);
							}
						}
						else if (addedMessage)
							this.database.setRecentDate(this.username, sentDate);
					}
					catch (Exception recentException)
					{
						if (addedMessage)
							this.database.setRecentDate(this.username, sentDate);
					}
					// Clears the body once it is stored, so the record does not keep it.
					mailAccount.setContent("");
					this.listener.onStatusChanged(1, this.username, 0);
					// Check for cancellation at growing steps of saved messages
					if (this.savedCount == milestoneStep)
					{
						// The milestone step runs 5, 10, 15, 20 as the multiplier rises, so
						// cancellation is checked after every fifth saved message as well as at
						// the loop start.
						if (isCancelled())
						{
							this.database.deleteAccount(this.username);
							break;
						}
						Log.i("EL", "per5mails=" + milestoneStep);
						milestoneStep = milestoneMultiplier * 5;
						milestoneMultiplier++;
					}
					this.processedCount = (1 + this.processedCount);
					Log.v("EL", "1 message done");
					// Holds the date of the last stored message, the oldest read so far, for the
					// readAll test.
					oldestReadDate = dateFormat.parse(sentDate);
				}
				this.currentIndex = (-1 + this.currentIndex);
			}
			Log.v("EL", "current oldest: " + oldestReadDate);
			Log.v("EL", "orig oldest: " + firstMessageDate);
			// All mail is read once the oldest message of the folder has been reached
			if ((firstMessageDate != null) && (oldestReadDate != null) && (firstMessageDate.compareTo(oldestReadDate) != 0))
				this.readAll = false;
			else
				this.readAll = true;
		}
		catch (AuthenticationFailedException authError)
		{
			// These two are subclasses of MessagingException, so they must be caught before the
			// general handler to keep their own message.
			this.errorMessage = authError.getMessage();
			authError.printStackTrace();
			this.failed = Boolean.valueOf(true);
		}
		catch (NoSuchProviderException nspException)
		{
			this.errorMessage = nspException.getMessage();
			nspException.printStackTrace();
			this.failed = Boolean.valueOf(true);
		}
		catch (MessagingException mException)
		{
			Log.v("EL", "MessageActivity failure: " + mException.getMessage() + mException.getCause() + mException.getLocalizedMessage() + mException.getNextException());
			// Messages containing any of these substrings, including a bare "failed", are reported
			// as credential errors. All others, and one without a message, are reported as a timeout.
			if (mException.getMessage() != null && ((mException.getMessage().contains("AUTHENTICATIONFAILED")) || (mException.getMessage().contains("Invalid credentials")) || (mException.getMessage().contains("failed"))))
			{
				this.errorMessage = "Invalid username and/or password";
				this.failed = Boolean.valueOf(true);
			}
			else
			{
				this.errorMessage = "Connection timed out";
				this.failed = Boolean.valueOf(true);
			}
		}
		catch (ClassCastException cceException)
		{
			this.errorMessage = cceException.getMessage();
			cceException.printStackTrace();
			this.failed = Boolean.valueOf(true);
		}
		catch (RuntimeException runtimeException)
		{
			Log.d("EL", "Net lost");
			this.errorMessage = runtimeException.getMessage();
			runtimeException.printStackTrace();
			this.failed = Boolean.valueOf(true);
		}
		catch (Exception exception)
		{
			Log.v("EL", "Failure Exception: " + exception.getMessage());
			// A message-less exception is shown as "Login failed".
			if (exception.getMessage() == null)
				this.errorMessage = "Login failed";
			else
				this.errorMessage = exception.getMessage();
			this.failed = Boolean.valueOf(true);
			exception.printStackTrace();
		}
		Log.v("EL", "Finished reading");
		// Runs after success, cancellation and failure alike; after an early failure messageCount
		// may still be 0.
		this.database.setTotalMessages(this.username, this.messageCount);
		return null;
	}
}
