/*
 * Runs in the background in one of two ways, chosen by the integer passed to execute: code 2000
 * collects the locally stored files of an encrypted message, and any other code connects to an
 * IMAPS or POP3 server to fetch a message's attachments or its text. Setters configure the task
 * before execute. onPreExecute creates the result lists and the optional progress dialog, and
 * doInBackground fills files, success, errorMessage and the flags. onPostExecute then reads those
 * fields on the UI thread and either calls the AccountListener or shows a dialog. On the server,
 * the target message is found by matching its date to the date from setMessageInfo to the second,
 * walking the message numbers downward. The package's helper classes read userName, password,
 * context and callback directly from the task.
 */
package qualerex.emailpro.com.service;

import qualerex.emailpro.com.StringUtil;
import qualerex.emailpro.com.R;
import qualerex.emailpro.com.cache.MailStorage;
import qualerex.emailpro.com.interfaces.AccountListener;
import qualerex.emailpro.com.interfaces.Attachment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.text.Normalizer;
import java.text.Normalizer.Form;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeUtility;

public final class MailFetchTask extends AsyncTask {

	/* String data for storing host, port, username and password */
	private String entryId;
	/**
	 * Used as the server host in the session properties and in store.connect; for POP3 with a
	 * socket factory it is also the host given to ssl.trust.
	 */
	private String host;
	/**
	 * Tried with the same password only when the login with userName throws.
	 */
	private String fallbackUserName;
	private String port;
	/**
	 * An empty string selects a session without an authenticator; any other value installs this
	 * class plus an authenticator. It must be set before execute, because equals is called on it.
	 */
	private String socketFactoryClass;
	private String protocol;
	/**
	 * The login name, and also the per-user directory segment under every storage root; it is
	 * package-visible so the authenticators can read it.
	 */
	String userName;
	protected String password;

	/** Storing all mail attachments name */
	private ArrayList nameList;
	/**
	 * Created in onPreExecute, but the fetch path points it at the nameList object itself, so both
	 * fields then refer to one list; onItemsLoaded receives it.
	 */
	private ArrayList fileNames;
	/** Storing all mail attachments */
	private ArrayList files;

	private String progressMessage;
	Context context;
	AccountListener callback;
	/**
	 * session, store and folder are opened during the fetch; the finally block closes folder and
	 * store unless an AttachmentDownloader was started.
	 */
	private Session session = null;
	private Store store = null;
	private Folder folder = null;
	/**
	 * onPostExecute reads this to choose between the decryption results and the fetch results.
	 */
	private Boolean decrypting = false;
	private String folderName;
	/**
	 * Only the digits of this key become the per-message directory name; it stays empty unless
	 * setMessageInfo gets a non-empty id.
	 */
	private String messageKey = "";
	/**
	 * The target date that each server message's date is matched against; it is set only by
	 * setMessageInfo.
	 */
	private Date date;
	private Activity activity;
	/**
	 * Set when the message directory is absent, so that the resulting IOException still leaves
	 * success true and onPostExecute shows the decryption dialog instead of the generic error.
	 */
	private boolean headerMissing = false;
	private boolean encrypting = false;
	/**
	 * Starts true; only the catch blocks and failed writes clear it.
	 */
	private boolean success = true;
	private String errorMessage;
	private String label = "";
	/**
	 * When true, the failure dialog gains a more-info button.
	 */
	private boolean showMoreInfo = false;
	private String boxName = "";
	private boolean showProgress = false;
	private ProgressDialog progressDialog;
	/**
	 * Set as soon as the image path is taken for code 2001, whether or not a matching part is then
	 * found.
	 */
	private boolean imageDownloaded = false;
	private String attachmentName;
	/**
	 * Absolute path of the saved image, which onPostExecute passes on with code 2007.
	 */
	private String filePath = "";
	private boolean copyToDownloads = false;
	Resources resources;
	private boolean forwardMode = false;
	private boolean fullDownload = false;
	/**
	 * When true, the decryption path copies the files into the Temp directory instead of pointing
	 * at them where they are stored.
	 */
	private boolean useTempDir;

	@Override
	protected final Object doInBackground(Object[] params) {
		return doInBackground((Integer) params[0]);
	}

	/**
	 * Returns null, since every result goes through fields. In the fetch path, forwardMode or
	 * fullDownload take precedence over codes 2001 and 2002.
	 */
	private Void doInBackground(Integer... funcID) {
		if (funcID[0] == 2000) {
			decrypting = true;
			SecureFileManager.writeLog("executing mailreader..");
			try {
				File messageParentFile = null;
				File attachmentFile = null;
				// Sent and Outbox messages are stored under folderName/userName and all others
				// under Encrypted/userName. The directory name keeps only the digits of entryId,
				// so "<123.45@host>" becomes "12345".
				if (folderName.equalsIgnoreCase("Sent") || folderName.equalsIgnoreCase("Outbox")) {
					messageParentFile = new File(MailStorage.getExternalFile(context, (folderName + File.separator + userName)),
							entryId.replaceAll("[^0-9]", ""));
				} else {
					messageParentFile = new File(MailStorage.getExternalFile(context, ("Encrypted" + File.separator + userName)),
							entryId.replaceAll("[^0-9]", ""));
				}
				if (useTempDir) {
					attachmentFile = MailStorage.getExternalFile(context, "Temp");
				} else {
					attachmentFile = messageParentFile;
				}

				SecureFileManager.writeLog("Header: " + messageParentFile.getAbsolutePath());
				// The thrown message becomes errorMessage, but the flag set here keeps success
				// true.
				if (!messageParentFile.exists()) {
					SecureFileManager.writeLog("Header not found");
					headerMissing = true;
					throw new IOException(context.getString(R.string.cannot_be_decrypted));
				} else {
					SecureFileManager.writeLog("Header found");
				}
				File header = new File(messageParentFile, "Envelope.txt.secpro");
				ArrayList<Attachment> bodyList = new ArrayList<Attachment>();
				// Every file in the message directory except the envelope becomes an Attachment
				// entry, in the order listFiles returns them.
				for (File someFile : messageParentFile.listFiles()) {
					if (!someFile.getName().equals("Envelope.txt.secpro")) {
						Attachment body = new Attachment();
						body.name = someFile.getName();
						body.file = someFile;
						bodyList.add(body);
						SecureFileManager.writeLog("Body list: " + body.file.getAbsolutePath());
					}
				}

				// The envelope is copied only in temp mode, and it is never added to files.
				if (useTempDir) {
					// Copy header
					File temp = new File(attachmentFile, "Envelope.txt.secpro");
					FileInputStream fis = new FileInputStream(header);
					FileOutputStream fos = new FileOutputStream(temp);
					byte[] buffer = new byte[1024];
					int count;
					while ((count = fis.read(buffer)) != -1) {
						fos.write(buffer, 0, count);
					}
					fos.flush();
					fos.close();
					fis.close();
				}

				for (int i = 0; i < bodyList.size(); i++) {
					// Names are MIME-decoded and NFC-normalized first. In temp mode, resolveInside
					// throws an IOException for a decoded name that resolves outside Temp.
					String decodedName = Normalizer.normalize(MimeUtility.decodeText(bodyList.get(i).name), Form.NFC);
					File temp = null;
					if (useTempDir) {
						temp = resolveInside(MailStorage.getExternalFile(context, "Temp"), decodedName);
						FileInputStream fis = new FileInputStream(bodyList.get(i).file);
						SecureFileManager.writeLog(bodyList.get(i).name + " is transferring");
						byte[] buffer = new byte[1024];
						int count = 0;
						FileOutputStream fos = new FileOutputStream(temp);
						while ((count = fis.read(buffer)) != -1) {
							fos.write(buffer, 0, count);
						}
						fos.flush();
						fos.close();
						fis.close();
					} else {
						// Without the temp directory no bytes are copied; the entry is the decoded
						// name inside the message directory.
						temp = new File(messageParentFile, decodedName);
					}
					files.add(temp);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				errorMessage = e.getMessage();
				success = false;
				SecureFileManager.writeLog(e.getMessage());
			} catch (IOException e) {
				e.printStackTrace();
				errorMessage = e.getMessage();
				if (headerMissing) {
					success = true;
				} else {
					success = false;
				}
				SecureFileManager.writeLog(e.getMessage());
			} catch (Exception e) {
				errorMessage = e.getMessage();
				success = false;
				SecureFileManager.writeLog(e.getMessage());
			}
		} else {
			MailcapCommandMap mc = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
			mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
			mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
			mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
			mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
			mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
			CommandMap.setDefaultCommandMap(mc);

			Properties props = new Properties();
			// The IMAPS connection and read timeouts are 10000 ms each. Non-strict decoding lets
			// malformed encoded words and parameters through.
			if (protocol.equalsIgnoreCase("imaps")) {
				props.setProperty("mail.store.protocol", protocol);
				props.setProperty("mail.mime.decodetext.strict", "false");
				props.setProperty("mail.mime.parameters.strict", "false");
				props.setProperty("mail.imaps.host", host);
				props.setProperty("mail.imaps.port", port);
				props.setProperty("mail.imaps.socketFactory.fallback", "false");
				props.setProperty("mail.imaps.connectiontimeout", "10000");
				props.setProperty("mail.imaps.timeout", "10000");
				props.setProperty("mail.imaps.starttls.enable", "true");
				Log.v("MR", "Connecting...........");
				// With a socket factory class the session gets ImapAuthenticator; without one,
				// IMAPS authentication is disabled and no authenticator is given.
				if (!socketFactoryClass.equals("")) {
					props.setProperty("mail.imaps.socketFactory.class", socketFactoryClass);
					session = Session.getInstance(props, new ImapAuthenticator(this));
				} else {
					props.setProperty("mail.imaps.auth.disable", "true");
					session = Session.getInstance(props);
				}

			} else if (protocol.equalsIgnoreCase("pop3")) {
				// A protocol that is neither imaps nor pop3 leaves session null, so getStore fails
				// and lands in the final Exception catch with success false.
				props.setProperty("mail.pop3.host", host);
				props.setProperty("mail.pop3.port", port);
				props.setProperty("mail.mime.decodetext.strict", "false");
				props.setProperty("mail.mime.parameters.strict", "false");
				props.setProperty("mail.pop3.timeout", "10000");
				props.setProperty("mail.pop3.connectiontimeout", "10000");
				// forgettopheaders makes POP3 drop the headers from TOP once the full message is
				// fetched.
				props.setProperty("mail.pop3.forgettopheaders", "true");
				props.setProperty("mail.pop3.starttls.enable", "true");
				if (!socketFactoryClass.equals("")) {
					props.setProperty("mail.pop3.ssl.socketFactory.class", socketFactoryClass);
					props.setProperty("mail.pop3.ssl.trust", host);
					props.setProperty("mail.pop3.ssl.enable", "true");
					session = Session.getInstance(props, new Pop3Authenticator(this));
				} else {
					session = Session.getInstance(props);
				}
			}
			/* Here starts the retrieval mechanism */
			boolean readLater = false;
			try {
				store = session.getStore(protocol);
				Log.v("MR", "Host for store is:" + host);
				// Retry with the fallback user name if the first login fails
				try {
					// The fallback login's failure is rethrown as it is, to the catches below.
					store.connect(host, userName, password);
				} catch (Exception e) {
					try {
						store.connect(host, fallbackUserName, password);
					} catch (Exception ex) {
						throw ex;
					}
				}
				folder = StringUtil.openFolder(store, folderName);
				int num = folder.getMessageCount();
				Log.v("MR", "Namelist: " + nameList);
				// From here on, names added through fileNames are added to nameList too.
				fileNames = nameList;
				boolean downloaded = false;
				// Message numbers are walked from the message count downward.
				for (int i = num; i >= 0; i--) {
					Multipart multipart = null;
					Message msg = folder.getMessage(i);
					int loop = 0;
					boolean singleMessage = false;
					// The pattern matches the one used to parse the date in setMessageInfo. Two
					// dates therefore compare equal when they agree to the second in the
					// formatter's time zone.
					SimpleDateFormat check = new SimpleDateFormat("EEE MMM dd H:mm:ss z yyyy", Locale.ENGLISH);
					Log.v("MR", "Date: " + check.format(date));
					Date sentDate;
					if (msg.getSentDate() != null) {
						sentDate = msg.getSentDate();
					} else {
						sentDate = msg.getReceivedDate();
					}
					Log.v("MR", "--- " + check.format(sentDate));
					// On a mismatch, a target date later than the message date stops the search
					// with downloaded false; otherwise the message is skipped. For a target of
					// 10:00:05, a message at 10:00:07 is skipped, and one at 09:59:00 ends the
					// search.
					if (!check.format(date).equals(check.format(sentDate))) {
						if (date.compareTo(sentDate) > 0) {
							downloaded = false;
							break;
						} else {
							Log.v("MR", "Comparing " + date.compareTo(sentDate));
							continue;
						}
					}
					try {
						// Content that is not a Multipart throws here. The message then counts as
						// one part only if it is itself an attachment with a file name; otherwise
						// it has zero parts.
						multipart = (Multipart) msg.getContent();
						loop = multipart.getCount();
					} catch (Exception e) {
						e.printStackTrace();
						loop = 0;
						if ("Attachment".equalsIgnoreCase(msg.getDisposition()) && msg.getFileName() != null) {
							singleMessage = true;
							loop = 1;
						}
					}
					// Only the first message whose date matches is handled in any branch, because
					// each branch ends with break.
					if (forwardMode || fullDownload) {
						// Just do normal download
						downloaded = false;
						for (int j = 0; j < loop; j++) {
							InputStream in = null;
							MimeBodyPart bodyPart = null;
							String fileName = "";
							if (!singleMessage) {
								bodyPart = (MimeBodyPart) multipart.getBodyPart(j);
								in = bodyPart.getInputStream();
								fileName = bodyPart.getFileName();
							} else {
								in = msg.getInputStream();
								fileName = msg.getFileName();
							}
							// Only a part with a file name can be a requested one, whatever its
							// disposition.
							if (fileName != null) {
								String decodedName = Normalizer.normalize(MimeUtility.decodeText(fileName), Form.NFC);
								// downloaded becomes true on the name match alone, even if the
								// write below fails.
								if (nameList.contains(decodedName)) {
									downloaded = true;
									Log.v("MR", "Namelist in: " + boxName + ":" + label);
									ByteArrayOutputStream bos = new ByteArrayOutputStream();
									byte[] buffer = new byte[1024];
									int count = 0;
									try {
										File userFile = null;
										// The boxName "Encrypted" selects the Encrypted root; any
										// other box saves under Attachment/userName/digits of
										// messageKey.
										if (boxName.equalsIgnoreCase("Encrypted")) {
											userFile = new File(MailStorage.getExternalFile(context, "Encrypted"), userName);
										} else {
											userFile = new File(MailStorage.getExternalFile(context, "Attachment"), userName);
										}
										File messageDir = new File(userFile, messageKey.replaceAll("[^0-9]", ""));
										if (!messageDir.exists()) {
											messageDir.mkdirs();
										}
										// A decoded name that resolves outside messageDir throws
										// IOException here; that is caught below and clears
										// success.
										File file = resolveInside(messageDir, decodedName);
										FileOutputStream fos = new FileOutputStream(file);
										if (!fileNames.contains(decodedName)) {
											fileNames.add(decodedName);
										}
										while ((count = in.read(buffer)) != -1) {
											fos.write(buffer, 0, count);
										}
										fos.flush();
										fos.close();
										files.add(file);

										in.close();
										bos.close();
									} catch (IOException e) {
										e.printStackTrace();
										// A failed write clears success, but the loop goes on with
										// the remaining parts.
										success = false;
									} catch (Exception e) {
										e.printStackTrace();
										success = false;
									}
								}
							}
						}
						break;
					} else if (funcID[0] == 2001) {
						// Fetch only the requested attachment. Images are saved
						// directly, other files are handed to a background downloader
						boolean found = false;
						// The requested file goes under Attachment/userName/digits of messageKey;
						// the directories are created if needed.
						File userFile = new File(MailStorage.getExternalFile(context, "Attachment"), userName + File.separator
								+ messageKey.replaceAll("[^0-9]", ""));
						if (!userFile.exists()) {
							userFile.mkdirs();
						}
						final MimeTypeMap map = MimeTypeMap.getSingleton();
						// Takes the text after the last dot, so "Photo.JPG" gives "jpg" and the
						// MIME type "image/jpeg", which picks the image branch. A name without a
						// dot is used whole as the extension.
						String extension = attachmentName.toLowerCase().substring(attachmentName.lastIndexOf(".") + 1);
						String mimetype = map.getMimeTypeFromExtension(extension);
						Log.v("MR", "Extension = " + mimetype);
						// Image parts are written in this background thread; the loop stops at the
						// first part whose decoded name equals attachmentName.
						if (mimetype != null && mimetype.substring(0, mimetype.indexOf("/")).equals("image")) {
							imageDownloaded = true;
							found = false;
							for (int j = 0; j < loop; j++) {
								InputStream in = null;
								MimeBodyPart bodyPart = null;
								String fileName = "";
								if (!singleMessage) {
									bodyPart = (MimeBodyPart) multipart.getBodyPart(j);
									in = bodyPart.getInputStream();
									fileName = bodyPart.getFileName();
								} else {
									in = msg.getInputStream();
									fileName = msg.getFileName();
								}
								// Only a part with a file name can be the requested attachment.
								if (fileName != null) {
									String decodedName = Normalizer.normalize(MimeUtility.decodeText(fileName), Form.NFC);
									if (attachmentName.equals(decodedName)) {
										found = true;
										// The dialog is dismissed before onDownloadStarted is
										// called; errors from dismissing are only printed.
										if (showProgress) {
											try {
												if (progressDialog.isShowing()) {
													progressDialog.dismiss();
												}
											} catch (IllegalArgumentException e) {
												e.printStackTrace();
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
										callback.onDownloadStarted();
										File file = resolveInside(userFile, decodedName);
										FileOutputStream fos = new FileOutputStream(file);
										FileOutputStream fos2 = null;
										// With copyToDownloads, each buffer is also written to the
										// same name in the public Downloads directory, which has
										// the same escape check.
										if (copyToDownloads) {
											File fn = resolveInside(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), decodedName);
											fos2 = new FileOutputStream(fn);
										}
										int count = 0;
										byte[] buffer = new byte[1024 * 4];
										while ((count = in.read(buffer)) != -1) {
											fos.write(buffer, 0, count);
											if (copyToDownloads && fos2 != null) {
												fos2.write(buffer, 0, count);
											}
										}
										fos.close();
										if (copyToDownloads && fos2 != null) {
											fos2.close();
										}
										filePath = file.getAbsolutePath();
										Log.v("MR", "File path: " + filePath);
										break;
									}
								}
							}
						} else {
							// A non-image file counts as found at once. The toast is posted to the
							// UI thread, and AttachmentDownloader receives either the multipart or
							// the whole message. Setting readLater keeps the folder and store open
							// for it.
							found = true;
							activity.runOnUiThread(new ShowStatusToast(this));
							// Download the file in background
							AttachmentDownloader task = null;
							if (!singleMessage) {
								task = new AttachmentDownloader(context, multipart, attachmentName, userFile);
								task.setSaveToDownloads(copyToDownloads);
							} else {
								task = new AttachmentDownloader(context, msg, attachmentName, userFile);
								task.setSaveToDownloads(copyToDownloads);
							}
							task.startDownload();
							readLater = true;
						}
						// An image that matched no part leaves found false, which leads to the
						// file_not_found error below.
						downloaded = found;
						break;
					} else if (funcID[0] == 2002) {
						// The text is stored under inbox/userName/digits of messageKey.
						File userFile = new File(MailStorage.getExternalFile(context, "Inbox".toLowerCase()), userName + File.separator
								+ messageKey.replaceAll("[^0-9]", ""));
						if (!userFile.exists()) {
							userFile.mkdirs();
						}
						Log.v("MR", "downloading contents");
						// Text content is stored via toString(). Anything else goes through
						// StringUtil.getTextContent. getBytes uses the platform charset.
						if (msg.isMimeType("text/*")) {
							MailStorage.writeContent(userFile, msg.getContent().toString().getBytes());
						} else {
							MailStorage.writeContent(userFile, StringUtil.getTextContent(msg, null).getBytes());
						}
						downloaded = true;
						break;
					} else {
						// Any other code, with neither forward nor full download set, leaves
						// downloaded false.
						break;
					}
				}
				// This MessagingException goes through the MessagingException handler below, like
				// any other.
				if (!downloaded) {
					throw new MessagingException(resources.getString(R.string.file_not_found));
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				// Index errors raised while reading the folder are reported with the
				// it_may_be_deleted_from_the_server text.
				errorMessage = resources.getString(R.string.it_may_be_deleted_from_the_server);
				success = false;
			} catch (SocketTimeoutException e) {
				// The timeout text gets the try_again string added on a new line.
				errorMessage = e.getMessage() + "\n" + resources.getString(R.string.try_again);
				success = false;
			} catch (NoSuchProviderException e) {
				errorMessage = e.getMessage();
				success = false;
				e.printStackTrace();
			} catch (MessagingException e) {
				errorMessage = e.getMessage();
				success = false;

				// Every failure with a message, except one that contains "Timeout", offers the
				// more-info button.
				if (e.getMessage() != null && !e.getMessage().contains("Timeout")) {
					showMoreInfo = true;
				}
				Log.v("MR", "MessageActivity failure: " + e.getMessage());
			} catch (Exception e) {
				errorMessage = e.getMessage();
				success = false;
				Log.v("MR", "Failure Exception: " + e.getMessage());
				e.printStackTrace();
			} finally {
				// The connection is closed, unless AttachmentDownloader still reads the message.
				if (!readLater) {
					try {
						folder.close(false);
					} catch (Exception e) {
					}
					try {
						store.close();
					} catch (Exception e) {
					}
				}
			}
		}
		Log.v("MR", "Finished reading");
		return null;
	}

	@Override
	protected final void onPostExecute(Object result) {
		Log.v("MR", "On post " + boxName);
		if (success) {
			if (!decrypting) {
				if (forwardMode) {
					Log.v("MR", "Files:" + fileNames.toString());
					if (fullDownload) {
						callback.onItemsRemoved(files);
					} else {
						if (boxName.equalsIgnoreCase("Inbox") || boxName.equalsIgnoreCase("Sent")) {
							callback.onItemsLoaded(fileNames);
						}
					}
				} else {
					Log.v("MR", "Downloading from inbox");
					if (imageDownloaded) {
						callback.onStatusChanged(2003, attachmentName, 0);
						callback.onStatusChanged(2007, filePath, 0);
					} else {
						Log.v("MR", "Downloaded contents");
						callback.onStatusChanged(2002, "", 0);
					}
				}

			} else {
				if (headerMissing) {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
					alertDialog.setTitle(R.string.decryption_error);
					alertDialog.setMessage(errorMessage);
					alertDialog.setCancelable(false);
					// For Inbox, the message set here replaces errorMessage, and the positive
					// button goes to DownloadClickListener.
					if (folderName.equalsIgnoreCase("Inbox")) {
						alertDialog.setMessage(R.string.decryption_missing_files);
						alertDialog.setPositiveButton(R.string.download, new DownloadClickListener(this));
						alertDialog.setNegativeButton(R.string.cancel, null);
					} else {
						alertDialog.setNeutralButton(R.string.ok, null);
					}
					alertDialog.show();
				} else {
					SecureFileManager.writeLog("MailReader finished with: " + files.size());
					callback.onItemsRemoved(files);
				}
			}

			if (showProgress) {
				try {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		} else {
			if (showProgress) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
			alertDialog.setTitle(R.string.error);
			alertDialog.setMessage(errorMessage);
			alertDialog.setCancelable(false);
			// Shows the notice variant with a more-info button that goes to DeleteNoticeListener.
			if (showMoreInfo) {
				alertDialog.setIconAttribute(android.R.attr.alertDialogIcon);
				alertDialog.setTitle(R.string.notice);
				alertDialog.setPositiveButton(R.string.more_info, new DeleteNoticeListener(this));
				alertDialog.setNegativeButton(R.string.ok, null);
			} else {
				alertDialog.setNeutralButton(R.string.ok, null);
			}
			alertDialog.show();
		}
	}

	@Override
	protected final void onPreExecute() {
		fileNames = new ArrayList<String>();
		files = new ArrayList<File>();
		if (showProgress) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(progressMessage);
			progressDialog.setCancelable(false);
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
		}
	}

	/**
	 * Must be called before execute; the authenticators read userName and password when the
	 * session asks for them.
	 */
	public final void setLogin(String user, String fallbackUser, String password) {
		userName = user;
		fallbackUserName = fallbackUser;
		this.password = password;
	}

	public final void setFolderName(String string) {
		folderName = string;
	}

	/**
	 * proto is matched case-insensitively against "imaps" and "pop3"; the port is passed on as a
	 * string.
	 */
	public final void setServer(String proto, String hostName, String p, String _socketFactoryClass) {
		protocol = proto;
		host = hostName;
		port = p;
		socketFactoryClass = _socketFactoryClass;
	}

	public final void setBoxName(String string) {
		boxName = string;
	}

	/**
	 * An empty argument keeps the current value. A date that fails to parse is only printed and
	 * leaves date as it was.
	 */
	public final void setMessageInfo(String messageId, String entryDate, String _label) {
		if (!messageId.equals("")) {
			messageKey = messageId;
		}
		if (!entryDate.equals("")) {
			SimpleDateFormat inFormat = new SimpleDateFormat("EEE MMM dd H:mm:ss z yyyy", Locale.ENGLISH);
			try {
				date = inFormat.parse(entryDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		if (!_label.equals("")) {
			label = _label;
		}
	}

	public final void setActivity(Activity _activity) {
		activity = _activity;
	}

	public final void startEncrypt() {
		encrypting = true;
		progressMessage = resources.getString(R.string.encrypting);
	}

	/**
	 * This constructor leaves callback null; the callback is used by onPostExecute and
	 * DownloadClickListener.
	 */
	public MailFetchTask(Context con) {
		context = con;
		resources = con.getResources();
	}

	public MailFetchTask(Context con, AccountListener callback) {
		context = con;
		this.callback = callback;
		resources = con.getResources();
	}

	public final void setAttachment(String string, boolean toDownloads) {
		attachmentName = string;
		copyToDownloads = toDownloads;
		progressMessage = resources.getString(R.string.downloading_attachment);
	}

	/**
	 * Sets decrypting, so onPostExecute takes its decryption branch; execute must then be given
	 * code 2000.
	 */
	public final void setDecryptArgs(String user, String string, String id) {
		decrypting = true;
		userName = user;
		folderName = string;
		progressMessage = resources.getString(R.string.decrypting);
		entryId = id;
	}

	/**
	 * Passing true sets forwardMode; passing false does not clear an earlier true and only changes
	 * the progress message.
	 */
	public final void setNameList(ArrayList _nameList, boolean forward) {
		nameList = _nameList;
		if (forward) {
			forwardMode = forward;
			progressMessage = resources.getString(R.string.forwarding_message);
		} else {
			progressMessage = resources.getString(R.string.downloading_attachment);
		}
	}

	/**
	 * In forward mode, the callback then receives the saved files instead of the names.
	 */
	public final void setFullDownload() {
		fullDownload = true;
	}

	public final void setUseTempDir(boolean useTempDir) {
		this.useTempDir = useTempDir;
	}

	public final void enableProgress() {
		showProgress = true;
	}

	public final void setProgressMessage(String _progressMessage) {
		progressMessage = _progressMessage;
	}

	/**
	 * Returns base/name only if its canonical path lies inside base. Otherwise it throws
	 * IOException: for base /x/Temp, the name "../a" resolves to /x/a, which is rejected.
	 */
	private static File resolveInside(File base, String name) throws IOException {
		File file = new File(base, name);
		String basePath = base.getCanonicalPath();
		String path = file.getCanonicalPath();
		// The separator is appended before the prefix check so that a sibling such as /x/Temp2 is
		// not accepted as lying inside /x/Temp.
		if (!path.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
			throw new IOException("Invalid file name: " + name);
		}
		return file;
	}

}
