/*
 * Runs the mail compose screen for new mail, replies, reply-all, forwards, drafts, and mail shared
 * or addressed by other apps. onCreate reads the launching intent once to choose a mode. It then
 * fills the recipient chips, subject, body, quoted header, web view and attachment list, either
 * from intent extras or from a message looked up in EmailDatabase. Mode flags such as isCompose,
 * isDraft, isForward, isReply, encrypted, isSendIntent and autoSaveEnabled then decide which menu
 * items appear, whether back or pause saves a draft through SaveDraftTask, and how the send item
 * reaches ComposeMailMenuListener. The AccountListener callbacks carry the send onward:
 * onItemsRemoved starts a CryptoTask, onStatusChanged locks the screen for two status codes, and
 * onItemsLoaded hands attachments to MailSender and returns to InboxList.
 */
package qualerex.emailpro.com;

import qualerex.emailpro.com.adapters.MyAttachmentListAdapter;
import qualerex.emailpro.com.adapters.MyEmailAutoCompleteAdapter;
import qualerex.emailpro.com.chips.RecipientEditTextView;
import qualerex.emailpro.com.chips.span.BoundedChip;
import qualerex.emailpro.com.database.EmailDatabase;
import qualerex.emailpro.com.interfaces.AccountListener;
import qualerex.emailpro.com.interfaces.MailAccount;
import qualerex.emailpro.com.service.CryptoTask;
import qualerex.emailpro.com.service.FileBrowserDialog;
import qualerex.emailpro.com.service.MailSender;
import qualerex.emailpro.com.service.SecureFileManager;
import qualerex.emailpro.com.cache.MailStorage;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.hardware.usb.UsbManager;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.MultiAutoCompleteTextView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * State lives in fields shared by onCreate, the menu and lifecycle callbacks, and the listener,
 * handler and task classes that are built with this activity; those classes read and write these
 * fields.
 */
@SuppressLint("SetJavaScriptEnabled")
public class ComposeMail extends Activity implements AccountListener
{
	/**
	 * Static so the static updateUnlockButton can reach it; it is only assigned in onCreate, so
	 * updateUnlockButton needs an onCreate to have run first.
	 */
	private static ImageButton unlockButton;
	private ImageButton lockButton;
	/**
	 * Stays null until the send item opens a popup; updateUnlockButton swallows the exception that
	 * dismissing a null popup throws.
	 */
	private static PopupMenu popupMenu;
	private MenuItem attachmentItem, addAttachmentItem, sendItem;

	private ImageButton toButton;
	private ImageButton ccButton;
	private TextView signatureView;
	/**
	 * Taken from the "Sender" extra, or empty; it fills the From line of the quoted header.
	 */
	private String sender;
	private WebView forwardedWebView;
	private String subject;

	MailSender mailService;
	MyAttachmentListAdapter attachmentAdapter;

	RecipientEditTextView toBox, ccBox;

	EditText subjectBox, messageBox, forwardedContent;

	TextView fromBox;

	int accountId;

	double totalSize;

	/**
	 * account is the sending account's full username, shown in the From box and used as the
	 * signature preferences name; body holds the replied, forwarded or draft content, and
	 * draftBody holds a draft's stored original body or the loading text.
	 */
	String account, uid, draftBody = "", body = "";

	String composedText = "", lastComposedText = "", contentType = "";

	/**
	 * Start directory handed to FileBrowserDialog when the user adds an attachment.
	 */
	private String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();

	/**
	 * Each entry is a one-entry map from display name to file; the file is null when a stored
	 * attachment is missing, so the name still shows in the list. attachmentMap is replaced for
	 * each entry, so it only ever holds the latest one.
	 */
	ArrayList<HashMap<String, File>> attachments = new ArrayList<>();
	HashMap<String, File> attachmentMap = new HashMap<>();

	EmailDatabase emailStore;

	ArrayList extraFiles, files;

	MailAccount email;
	/**
	 * encrypted is set when the opened message is treated as encrypted or after status 2004 or
	 * 2005; while it holds, drafts are refused and the attachment items stay hidden.
	 */
	boolean encrypted = false, attachmentsTooLarge = false, attachmentCopyFailed = false,
			bodyTooLarge = false, storageMounted = true;
	String originalHeader = "";

	/**
	 * pendingText and originalHeader hold the quoted header text; envelopeDate is the key used to
	 * look the message up in EmailDatabase.
	 */
	String pendingText = "", openedAt = "", envelopeDate = "", encryptionPassword = "";

	/**
	 * Background MessageLoader for bodies marked too large; onPause interrupts it.
	 */
	Thread loaderThread;

	/**
	 * autoSaveEnabled is cleared for share and sendto intents and before leaving for another
	 * screen; while it is false, neither onSaveInstanceState nor onPause saves a draft. exiting
	 * stops onPause from saving once back has been pressed.
	 */
	boolean passwordEntered = false, isDraft = false, readOnly = false,
			isForward = false, isCompose = false, isDecrypted = false,
			isSingleSend = false, exiting = false, autoSaveEnabled = true,
			encryptAttachments = false;
	/**
	 * saved stops a second automatic save in the same pause cycle; onResume clears it again.
	 */
	private boolean isReply = false, isReplyAll = false,
			isSendIntent = false, saved = false;

	String currentFolder = "", signatureName = "", logTag = "Compose";
	private String filteredAccount = "";
	private int sortType = 0;
	/**
	 * Points at the most recently created instance and is used as the Context for toasts, dialogs
	 * and preferences.
	 */
	static Context context;
	/**
	 * True from onCreate or onResume until onDestroy.
	 */
	static Boolean running = false;

	/**
	 * onPause removes any callbacks posted for loaderThread from this handler.
	 */
	final Handler handler = new ComposeMailHandler(this);

	/**
	 * Registered for USB detach broadcasts in onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver usbReceiver = new UsbDetachReceiver(this);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.compose_new);

		context = this;
		mailService = new MailSender(this);
		try
		{
			// On a first launch savedInstanceState is null, so the NullPointerException is caught
			// and ignored; after a recreation the saved "Message" string is shown as a toast.
			String storedValue = savedInstanceState.getString("Message");
			Toast.makeText(context, storedValue, Toast.LENGTH_SHORT).show();
		}
		catch (Exception ignored)
		{
		}

		running = true;

		// SecureFileManager gets its context before updateUnlockButton asks it whether it is
		// active.
		SecureFileManager.setAppContext(context);

		// register usb receiver to get the broadcast
		IntentFilter filter = new IntentFilter(
				UsbManager.ACTION_USB_ACCESSORY_DETACHED);
		// Both accessory and device detach actions reach the same receiver.
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		this.registerReceiver(usbReceiver, filter);

		fromBox = (TextView) findViewById(R.id.from_box);

		toBox = (RecipientEditTextView) findViewById(R.id.to_box);
		ccBox = (RecipientEditTextView) findViewById(R.id.cc_box);

		// AutoCompleteTextView treats a threshold below one as one, so suggestions start after the
		// first typed character.
		toBox.setThreshold(0);
		ccBox.setThreshold(0);

		// auto insert comma
		toBox.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
		ccBox.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());

		// chips adapters
		MyEmailAutoCompleteAdapter adapter = new MyEmailAutoCompleteAdapter(this);
		toBox.setAdapter(adapter);
		toBox.enableChips();

		// Each box gets its own adapter, so filtering in one box does not change the other's
		// suggestions.
		MyEmailAutoCompleteAdapter ccAdapter = new MyEmailAutoCompleteAdapter(this);
		ccBox.setAdapter(ccAdapter);
		ccBox.enableChips();

		toBox.requestFocus();

		subjectBox = (EditText) findViewById(R.id.subject_box);

		messageBox = (EditText) findViewById(R.id.message_box);
		signatureView = (TextView) findViewById(R.id.message_signature);

		forwardedContent = (EditText) findViewById(R.id.forwarded_message_content);
		forwardedWebView = (WebView) findViewById(R.id.forwarded_web_content);
		toButton = (ImageButton) findViewById(R.id.to_image_button);
		ccButton = (ImageButton) findViewById(R.id.cc_image_button);

		toButton.setOnClickListener(new ContactsPickerClickListener(this));
		ccButton.setOnClickListener(new ContactsPickerClickListener(this));

		// set the image button in actionbar
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		// The view is inflated without a parent, so its layout parameters must be set explicitly
		// before it becomes the action bar's custom view.
		View actionBarView = View.inflate(
				context,
				R.layout.actionbar_compose_top,
				null);
		actionBarView.setBackgroundColor(Color.TRANSPARENT);
		actionBarView.setLayoutParams(params);
		unlockButton = (ImageButton) actionBarView
				.findViewById(R.id.action_compose_unlock);
		lockButton = (ImageButton) actionBarView
				.findViewById(R.id.action_compose_lock);

		getActionBar().setCustomView(actionBarView);
		getActionBar().setDisplayOptions(
				ActionBar.DISPLAY_SHOW_CUSTOM
						| ActionBar.DISPLAY_SHOW_TITLE
						| ActionBar.DISPLAY_SHOW_HOME);

		// Built with the dialog_attachment layout here; opening the attachment dialog replaces it
		// with one that uses the list-row layout.
		attachmentAdapter = new MyAttachmentListAdapter(context,
				R.layout.dialog_attachment, attachments);
		// Must run after unlockButton is assigned above; popupMenu is still null here and its
		// dismiss failure is swallowed.
		updateUnlockButton();

		lockButton.setVisibility(View.GONE);
		unlockButton.setOnClickListener(new EncryptClickListener(this));

		openedAt = MailStorage.formatNow();

		emailStore = new EmailDatabase(context);

		Intent data = getIntent();

		// get the sender
		if (data.hasExtra("Sender"))
		{
			sender = data.getStringExtra("Sender");

			// overwrite the to box if message is not forward
			if (!data.hasExtra("ToForward"))
			{
				setRecipients(toBox, sender);
			}
		}
		else
		{
			sender = "";
		}

		// Only the presence of the extra counts, not its value.
		isDecrypted = data.hasExtra("IsDecrypted");
		Log.v(logTag, "isDecrypted? " + isDecrypted);

		// intent from other apps
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		String scheme = intent.getScheme();

		if (data.hasExtra("CurrentFolder"))
		{
			currentFolder = data.getStringExtra("CurrentFolder");
		}

		// compose mail
		if (data.hasExtra("ToCompose")
				|| Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null
				|| Intent.ACTION_SENDTO.equals(action) && scheme != null
				|| Intent.ACTION_SEND.equals(action))
		{
			forwardedContent.setVisibility(View.GONE);
			forwardedContent.setActivated(false);
			forwardedWebView.setVisibility(View.GONE);
			forwardedWebView.setActivated(false);
			// New mail is always sent from the default account.
			account = emailStore.getDefaultAccount().fullUsername;

			getActionBar().setTitle(R.string.compose);
			getActionBar().setDisplayShowTitleEnabled(true);

			isForward = false;
			contentType = "Multipart";
			pendingText = "";
			isCompose = true;

			Log.v(logTag, "Type is " + type);

			// Adds 10 pixels between body lines with no extra multiplier.
			messageBox.setLineSpacing(10, 1);

			// share intents
			if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null
					|| Intent.ACTION_SEND.equals(action))
			{
				// CC is turned off for shared content, so only To, subject, text and files come
				// from the sharing app.
				ccBox.setHint(R.string.not_available);
				ccBox.setEnabled(false);

				// get the email addresses
				if (intent.hasExtra(Intent.EXTRA_EMAIL))
				{

					// an array of addresses
					StringBuilder sb = new StringBuilder();
					// Joins the address array, for example {"a@x","b@y"} becomes "a@x, b@y, " and
					// is cut at the last comma to "a@x, b@y"; setRecipients then drops the spaces.
					// An empty array or a single empty address is skipped.
					for (String addresses : intent
							.getStringArrayExtra(Intent.EXTRA_EMAIL))
					{
						sb.append(addresses);
						sb.append(", ");
					}
					if (sb.length() > 0 && !sb.toString().equals(", "))
					{
						setRecipients(toBox, sb.toString().substring(0, sb.toString().lastIndexOf(",")));
					}
				}

				// extract contents
				if (intent.hasExtra(Intent.EXTRA_TEXT))
				{
					messageBox.setText(intent.getStringExtra(Intent.EXTRA_TEXT));
				}
				if (intent.hasExtra(Intent.EXTRA_SUBJECT))
				{
					subjectBox.setText(intent.getStringExtra(Intent.EXTRA_SUBJECT));
				}

				if (intent.hasExtra(Intent.EXTRA_STREAM))
				{

					// Bundle returns null when EXTRA_STREAM holds a single Uri instead of a list,
					// and that null leads to the single-attachment branch below.
					ArrayList<Uri> uriForm = intent
							.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
					// multiple atachments
					if (uriForm != null)
					{
						for (int i = 0; i < uriForm.size(); i++)
						{
							Uri uri = uriForm.get(i);
							// For a content URI this is the copy in the Temp folder, so the
							// private-file check runs on that copy; a file URI is checked at its
							// own path.
							File fileValue = sharedFile(uri);
							if (isPrivateAppFile(fileValue))
							{
								Log.w(logTag, "Skipping URI: " + uri.toString());
								continue;
							}
							Log.i(logTag, "URI: " + uri.toString());
							Log.i(logTag, "URI: " + uri.getPath());
							// A fresh map for each file; the URI's last segment becomes the name
							// shown in the attachment list.
							attachmentMap = new HashMap();
							attachmentMap.put(uri.getLastPathSegment(),
									fileValue);
							attachments.add(attachmentMap);
						}
					}
					else
					{ // single attachment
						Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
						// Here the private-file check runs on the raw URI path before any copy is
						// made.
						if (uri != null && !isPrivateAppFile(new File(uri.getPath())))
						{
							File fileValue = sharedFile(uri);
							Log.i(logTag, "URI: " + uri.toString());
							Log.i(logTag, "URI: " + uri.getPath());
							attachmentMap = new HashMap();
							attachmentMap.put(uri.getLastPathSegment(),
									fileValue);
							attachments.add(attachmentMap);
						}
					}
					attachmentAdapter.notifyDataSetChanged();
				}
				// Shared content is sent once and never saved as a draft automatically.
				autoSaveEnabled = false;
				isSingleSend = true;
				isSendIntent = true;
			}
			// mail app intents
			else if (Intent.ACTION_SENDTO.equals(action) && scheme != null)
			{
				autoSaveEnabled = false;
				isSendIntent = true;
				ccBox.setHint(R.string.not_available);
				ccBox.setEnabled(false);

				// get the email addresses
				if (intent.hasExtra(Intent.EXTRA_EMAIL))
				{
					StringBuilder sb = new StringBuilder();
					for (String addresses : intent
							.getStringArrayExtra(Intent.EXTRA_EMAIL))
					{
						sb.append(addresses);
						sb.append(", ");
					}
					if (sb.length() > 0 && !sb.toString().equals(", "))
					{
						setRecipients(toBox, sb.toString().substring(0, sb.toString().lastIndexOf(",")));
					}
				}
				// a mailto link names its addresses in its data
				else if (MailTo.isMailTo(intent.getDataString()))
				{
					setRecipients(toBox, MailTo.parse(intent.getDataString()).getTo());
				}

				// extract contents
				if (intent.hasExtra(Intent.EXTRA_TEXT))
				{
					messageBox.setText(intent.getStringExtra(Intent.EXTRA_TEXT));
				}

			}
			// Set for every branch of the compose block, including a plain ToCompose launch.
			isSingleSend = true;
		}
		else
		{
			// Opening a stored message: the envelope date, plus the Drafts extra or the current
			// folder, finds it in EmailDatabase.
			envelopeDate = data.getStringExtra("EnvelopeDate");

			// sortType (default 1) and filteredAccount are passed on to MyApplicationReport in
			// onSaveInstanceState.
			sortType = data.getIntExtra("SortType", 1);
			filteredAccount = data.getStringExtra("FilteredAccount");

			if (data.hasExtra("Drafts"))
			{
				email = emailStore.getMessage("", envelopeDate, "", "Drafts");
			}
			else
			{
				email = emailStore.getMessage("", envelopeDate, "", currentFolder);
			}
			uid = email.getDisplayName();
			account = email.getAccountId();
			subject = email.getSubject();
			contentType = email.getContentType();

			subjectBox.setText(subject);
			// A flag of 0, unless the caller marked the message as decrypted, is handled as
			// encrypted. The body is replaced by a notice and the screen becomes read-only with a
			// red, unclickable lock.
			if (email.getEncryptedFlag() == 0 && !isDecrypted)
			{
				encrypted = true;
				messageBox.setText(R.string.message_is_encrypted);
				messageBox.setEnabled(false);
				forwardedContent.setVisibility(View.GONE);
				forwardedWebView.setVisibility(View.GONE);
				unlockButton.setVisibility(View.GONE);
				lockButton.setVisibility(View.VISIBLE);
				lockButton.setClickable(false);
				lockButton.setColorFilter(0xffcc0000);
				readOnly = true;

				if (data.hasExtra("ToForward"))
				{
					// forward
					if (subject.startsWith("Fwd:") || subject.startsWith("FW:"))
					{
						subject = subject.substring(subject.indexOf(":") + 1);
					}
					subjectBox.setText("Fwd: " + subject);
					isForward = true;
				}
				else
				{// reply/replyAll
					subjectBox.setText("Re: " + subject);
					if (data.hasExtra("ToReplyAll"))
					{
						isReplyAll = true;
					}
					else
					{
						isReply = true;
					}
				}
				getActionBar().setTitle(subjectBox.getText().toString());
			}
			else
			// not encrypted
			{
				if (data.hasExtra("ToForward") || data.hasExtra("ToReply")
						|| data.hasExtra("ToReplyAll"))
				{
					// The stored content, which may be the large-content placeholder cleared
					// below.
					body = email.getContent();

					// fetch the original message
					if (email.isTooLarge())
					{
						fetchMessage(email.getFolderName(), email.getAccountId(), email.getSentDate());
					}

					// plain text
					originalHeader = pendingText = String
							.format("\n-------- Original Message --------\nSubject: %s\nDate: %s\nFrom: %s\nTo: %s\n",
									subject, envelopeDate, sender, account);
					getActionBar().setTitle(subject);
					forwardedContent.setText(pendingText);

					// clear the placeholder body used for large data
					if (body
							.equals(MessageActivity.LARGE_CONTENT))
					{
						body = "";
					}

					// text content only
					if (email.getContentType().equals(""))
					{
						forwardedContent.setText(pendingText + "\n\n"
								+ body);
						forwardedWebView.setVisibility(View.GONE);
						forwardedWebView.setActivated(false);
					}
					else
					{
						forwardedWebView.setVisibility(View.VISIBLE);
						forwardedWebView.setActivated(true);
					}

					if (data.hasExtra("ToForward"))
					{
						// forward
						if (subject.startsWith("Fwd:")
								|| subject.startsWith("FW:"))
						{
							subject = subject.substring(subject.indexOf(":") + 1);
						}
						subjectBox.setText("Fwd: " + subject);
						isForward = true;
					}
					else
					{// reply/replyAll
						subjectBox.setText("Re: " + subject);
						if (data.hasExtra("ToReplyAll"))
						{
							isReplyAll = true;
						}
						else
						{
							isReply = true;
						}

						// Only replies move focus to the body; a forward keeps focus in the To
						// box.
						messageBox.requestFocus();
					}
				}
				else

				// draft
				if (data.hasExtra("Drafts"))
				{
					isDraft = true;

					try
					{
						if (email.getCcAddresses() != null || !email.getCcAddresses().equals(""))
						{
							ccBox.setText(email.getCcAddresses());
						}
					}
					catch (Exception e1)
					{
						e1.printStackTrace();
					}

					getActionBar().setTitle(R.string.drafts);
					getActionBar().setDisplayShowTitleEnabled(true);
					body = email.getContent();
					// The draft is read again from the Drafts folder by its sent date to get its
					// original body for the web view.
					draftBody = emailStore.getMessage("", email.getSentDate(), "", "Drafts")
							.getOriginalBody();

					Log.v(logTag, "Body drafts: " + draftBody);

					boolean hasNetBody = false;
					// fetch the message body
					if (email.isTooLarge())
					{
						hasNetBody = true;

						draftBody = getString(R.string.loading);
						fetchMessage(email.getFolderName(), email.getAccountId(), email.getSentDate());
					}

					// && binds tighter than ||, so the web view shows when a non-empty stored body
					// exists or a network fetch is pending.
					if (draftBody != null && !draftBody.equals("")
							|| hasNetBody)
					{
						messageBox.setText(body);
						forwardedWebView.setVisibility(View.VISIBLE);
						forwardedWebView.setActivated(true);
					}
					else
					{
						// no message body
						messageBox.setText(body);
						forwardedWebView.setVisibility(View.GONE);
						forwardedWebView.setActivated(false);
					}
				}
			}

			// load attachments
			if (email.getAttachmentFlag() == 0 && !data.hasExtra("ToReply")
					&& !email.getAttachmentNames().equals(""))
			{
				File attachmentValue = null, filePathValue = null;
				StringTokenizer attachmentTokens = new StringTokenizer(email.getAttachmentNames(), ";", false);
				// Draft files live under Drafts in a folder named by the sent date's digits run
				// together, since every non-digit is removed.
				if (email.getFolderName().equalsIgnoreCase("Drafts"))
				{
					filePathValue = new File(
							MailStorage.getExternalFile(
									context,
									"Drafts"),
							email.getSentDate().replaceAll("[^0-9]", ""));
				}
				else if (isCompose)
				{
					// do nothing only for compose mail
				}
				else
				{
					// Emails from Sent
					if (email.getFolderName().equalsIgnoreCase("Sent"))
					{
						// Each other source is an account folder under Sent, Encrypted, Decrypted
						// or Attachment; the message's own folder, named by the sent date's
						// digits, is appended below. A new compose leaves filePathValue null.
						attachmentValue = new File(
								MailStorage.getExternalFile(
										context,
										"Sent"),
								email.getAccountId());
					}
					// Encrypted emails
					else if (encrypted)
					{
						attachmentValue = new File(
								MailStorage.getExternalFile(
										context,
										"Encrypted"),
								email.getAccountId());
					}
					else if (email.getFolderName().equalsIgnoreCase("Inbox"))
					{
						// decrypted email from inbox
						if (isDecrypted)
						{
							attachmentValue = new File(
									MailStorage.getExternalFile(
											context,
											"Decrypted"),
									email.getAccountId());
						}
						else
						{// unencrypted email from inbox
							attachmentValue = new File(
									MailStorage.getExternalFile(
											context,
											"Attachment"),
									email.getAccountId());

							// copy the encrypted package into the attachment folder
							if (email.getAttachmentNames().contains(".secpro"))
							{
								File zip = new File(
										MailStorage.getExternalFile(
												context,
												"Encrypted"),
										email.getAccountId()
												+ File.separator
												+ email.getSentDate().replaceAll(
														"[^0-9]", ""));
								File zipDes = new File(attachmentValue, email
										.getSentDate().replaceAll("[^0-9]", ""));
								if (zip.exists() && zip.length() > 0)
								{
									try
									{
										MailStorage.copyAll(
												zip,
												zipDes,
												true);
									}
									catch (IOException e)
									{
										e.printStackTrace();
										Toast.makeText(context, zip.getName()
												+ " is not found!",
												Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
					filePathValue = new File(attachmentValue, email.getSentDate()
							.replaceAll("[^0-9]", ""));
				}

				String attachedFileValue = "";
				// Each name is checked against its folder; a missing file becomes a null value, so
				// the entry still appears but has no file behind it.
				while (attachmentTokens.hasMoreTokens())
				{
					attachedFileValue = attachmentTokens.nextToken();
					try
					{
						attachmentValue = new File(filePathValue,
								attachedFileValue);
						if (!attachmentValue.exists())
						{
							attachmentValue = null;
						}
					}
					catch (Exception e)
					{
						Log.v(logTag, "Filename is null: "
								+ attachedFileValue);
						e.printStackTrace();
					}
					attachmentMap = new HashMap();
					attachmentMap
							.put(attachedFileValue, attachmentValue);
					attachments.add(attachmentMap);
				}

				attachmentAdapter.notifyDataSetChanged();
			}
		}
		// The From box shows the sending account in orange; tapping it opens the account picker.
		fromBox.setText(account);
		fromBox.setTextColor(0xffe67e22);
		fromBox.setOnClickListener(new AccountPickerClickListener(this));

		// Row id of the sending account, resolved after account has been set by one of the
		// branches above.
		accountId = emailStore.getAccountRowId(account);
		Log.i(logTag, sender + uid + null + null + null + null);
		Log.i(logTag, "webcontent: " + forwardedWebView.isActivated());
		// Runs after the mode flags, body and draftBody are set, since loadContent picks its
		// source from them.
		loadContent();
		applySignature(account);

		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	final void loadContent()
	{

		// Only multipart mail with an activated web view is rendered as HTML: drafts load
		// draftBody and other messages load body. The base URL is null and the encoding is UTF-8.
		if (email != null && email.getContentType().equals("Multipart")
				&& forwardedWebView.isActivated())
		{
			if (isDraft)
			{
				forwardedWebView.loadDataWithBaseURL(null, draftBody,
						"text/html", "utf-8", null);
			}
			else
			{
				forwardedWebView.loadDataWithBaseURL(null, body,
						"text/html",
						"utf-8",
						null);
			}
			// A WebViewClient keeps link navigation inside the view, and LOAD_CACHE_ONLY keeps the
			// view off the network, so remote resources are not fetched.
			forwardedWebView.setWebViewClient(new WebViewClient());
			forwardedWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);

			// A draft's quoted text is already in the web view, so the text copy is hidden.
			if (isDraft)
			{
				forwardedContent.setVisibility(View.GONE);
				forwardedContent.setActivated(false);
			}
		}
		else
		{
			// no web content
			Log.i(logTag, "Email is text");
			forwardedWebView.setVisibility(View.GONE);
			// Plain text: a draft body goes into the text box; an empty draft body hides the box.
			if (!draftBody.equals(""))
			{
				forwardedContent.setText(draftBody);
			}
			else
			{
				if (isDraft)
				{
					forwardedContent.setVisibility(View.GONE);
				}
			}
		}
	}

	private void fetchMessage(String source, String account, String sentDate)
	{
		// Only the latest thread is kept in loaderThread, and that is the one onPause interrupts.
		loaderThread = new Thread(new MessageLoader(this, sentDate, source,
				account));
		loaderThread.start();
	}

	// Tells in a notification that a stored message body could not be loaded
	final void createFailedNotification(String folder, String account, String sentDate)
	{
		// The notification id is the sent date's hash, so repeated failures for the same message
		// replace one notification; it disappears when tapped.
		NotificationCompat.Builder notification = new NotificationCompat.Builder(context)
				.setContentTitle(getString(R.string.loading_failed))
				.setContentText(folder + ": " + account)
				.setSmallIcon(R.drawable.ic_launcher)
				.setAutoCancel(true);
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
				.notify(sentDate.hashCode(), notification.build());
	}

	// Update the unlock button in actionbar popup menu
	public static void updateUnlockButton()
	{
		// Enabled and amber while SecureFileManager is active, grey and disabled otherwise. Any
		// open send popup is then dismissed, since that popup is only built while the manager is
		// active.
		if (SecureFileManager.isActive())
		{
			unlockButton.setEnabled(true);
			unlockButton.setColorFilter(0xffffbb33);
		}
		else
		{
			unlockButton.setEnabled(false);
			unlockButton.setColorFilter(Color.LTGRAY);
		}

		try
		{
			popupMenu.dismiss();
		}
		catch (Exception e)
		{
		}
	}

	// Called when there is an activity returning back
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data)
	{
		Log.v(logTag, "Req: " + reqCode);
		Log.v(logTag, "Result: " + resultCode);
		switch (reqCode)
		{
		// from contacts picker
		case (888):
			// Request 888 with result 999 comes back from the contacts picker; "Rowid" carries the
			// id of the button that opened it, and anything else updates the To box.
			if (resultCode == 999)
			{
				// Check which button is clicked
				int buttonId = data.getIntExtra("Rowid", 0);
				String recipients = "", activeFlag = "";

				switch (buttonId)
				{
				case (R.id.to_image_button):
					Log.v(logTag, "View is: to");
					recipients = getRecipients(toBox);
					activeFlag = "";
					break;

				case (R.id.cc_image_button):
					activeFlag = "Active";
					Log.v(logTag, "View is: cc");
					recipients = getRecipients(ccBox);
					break;

				default:
					Log.v(logTag, "View is: to default");
					recipients = getRecipients(toBox);
					activeFlag = "";
					break;
				}

				ArrayList<String> filteredPeeps = new ArrayList<String>(), checkedList, uncheckedList;

				// Splits on both commas and spaces, so "a@x,b@y," yields a@x and b@y.
				StringTokenizer strTkn = new StringTokenizer(recipients, ", ",
						false);
				String peep = "";
				while (strTkn.hasMoreTokens())
				{
					peep = strTkn.nextToken();
					if (!peep.replaceAll("\\s+", "").isEmpty())
					{
						filteredPeeps.add(peep);
					}
				}

				// Contacts ticked in the picker that are not already in the box are added, each
				// followed by a comma; for a box holding a@x and AddRecipients [a@x, c@z], newList
				// is "c@z,".
				String newList = "";
				checkedList = data.getStringArrayListExtra("AddRecipients");
				Log.v(logTag, "Data: " + checkedList.toString());
				for (Object contact : checkedList.toArray())
				{
					if (!filteredPeeps.contains(contact.toString()))
					{
						newList += contact.toString() + ",";
					}
				}

				// Addresses found in OrigRecipients are removed from the box text, then stray
				// commas are trimmed.
				uncheckedList = data.getStringArrayListExtra("OrigRecipients");
				Log.v(logTag, "Unchecked: " + uncheckedList.toString());
				strTkn = new StringTokenizer(recipients, ", ", false);
				while (strTkn.hasMoreTokens())
				{
					peep = strTkn.nextToken();
					if (!peep.replaceAll("\\s+", "").isEmpty()
							&& uncheckedList.contains(peep))
					{
						Log.v(logTag, "Replacing: " + peep);
						recipients = recipients.replace(peep, "");
					}
				}
				recipients = StringUtil.trimCommas(recipients, false);

				// New picks go first, then the kept addresses, and a trailing comma is dropped
				// before the text is written back to the chosen box.
				recipients = newList
						+ recipients.trim();
				if (recipients.endsWith(","))
				{
					recipients = recipients.substring(
							0,
							recipients.lastIndexOf(","));
				}
				if (activeFlag.equals("Active"))
				{
					setRecipients(ccBox, recipients);
				}
				else
				{
					setRecipients(toBox, recipients);
				}
			}
			break;

		// get recipient
		case (9999):
			// A cancelled picker returns no contact, and the To box is left as it is.
			if (resultCode != RESULT_OK)
				break;
			String emailAddress = "";
			Cursor cursor = null;
			try
			{
				// The picked URI ends with the Email data row's _ID, which selects that row's
				// address.
				Uri result = data.getData();
				String  id = result.getLastPathSegment();


				cursor =
						getContentResolver().query(
								CommonDataKinds.Email.CONTENT_URI,

								new String[] {

										CommonDataKinds.Email.DISPLAY_NAME,
										CommonDataKinds.Email.CONTACT_ID,
										CommonDataKinds.Email.DATA,
										CommonDataKinds.Email._ID },
										CommonDataKinds.Email._ID + " =?", new String[] { id }, null);

				Log.v(logTag, "column count: " + cursor.getColumnCount());
				int emailIdx = cursor.getColumnIndex(CommonDataKinds.Email.DATA);
				Log.v(logTag, "column: " + emailIdx);

				if (cursor.moveToFirst())
				{
					emailAddress = cursor.getString(emailIdx);
					Log.v(logTag, "Got email: " + emailAddress);
				}
				else
				{
					Log.w(logTag, "No results");
				}

			}
			catch (Exception e)
			{
				Log.e(logTag, "Failed to get email data", e);
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}

				// fill the to box
				setRecipients(toBox, emailAddress);

				if (emailAddress.length() == 0)
				{
					Toast.makeText(this, "No Email for Selected Contact",
							Toast.LENGTH_LONG).show();
				}
			}

			break;

		}

	}

	// Launch the diff menus
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		switch (item.getItemId())
		{
		// view/configure attachment
		case R.id.action_attachment:

			// A new adapter with the row layout is built on each opening; drafts also pass their
			// date, and the adapter is given the dialog after it is shown.
			if (!attachments.isEmpty())
			{
				attachmentAdapter = new MyAttachmentListAdapter(
						context,
						R.layout.dialog_attachment_list_row,
						attachments);
				if (isDraft)
				{
					attachmentAdapter.setDraftDate(envelopeDate);
				}
				// Picks the singular or plural word for the number of attached files.
				String plural = getResources().getQuantityString(
						R.plurals.file_plural,
						attachments.size());
				builder.setTitle(getResources().getString(R.string.attached)
						+ " " + plural);

				builder.setAdapter(attachmentAdapter, null);

				AlertDialog myAlert = builder.create();
				myAlert.show();
				attachmentAdapter.setDialog(myAlert);
			}
			else
			{
				Toast.makeText(
						context,
						R.string.no_files_attached,
						Toast.LENGTH_SHORT).show();
			}
			break;

		case R.id.action_add_attachment:

			String recipients = getRecipients(ccBox);
			Log.v(logTag, "Current list: " + recipients);

			// launch the custom file browser dialog
			final FileBrowserDialog fbd = new FileBrowserDialog(this,
					storagePath);
			fbd.show();
			fbd.addFileListener(new StringUtil(this));

			break;

		case R.id.action_send:
			final ComposeMailMenuListener menuListener = new ComposeMailMenuListener(this);
			// When secure files are active and the mail is not already encrypted, a popup offers
			// ordinary or encrypted sending under a disabled "send as" header; otherwise the
			// listener handles the send item directly.
			if (SecureFileManager.isActive() && !encrypted)
			{
				// The action bar view with the menu item's id anchors the popup.
				View itemView = findViewById(item.getItemId());

				// Kept in a static field so updateUnlockButton can dismiss it.
				popupMenu = new PopupMenu(context, itemView);
				popupMenu
						.getMenu()
						.add(0, R.string.send_as, 0, R.string.send_as)
						.setEnabled(false);
				popupMenu.getMenu().add(0, R.string.ordinary_mail, 0, R.string.ordinary_mail);
				popupMenu.getMenu().add(0, R.string.encrypted_mail, 0, R.string.encrypted_mail);
				popupMenu.setOnMenuItemClickListener(menuListener);
				popupMenu.show();
			}
			else
			{
				menuListener.onMenuItemClick(item);
			}
			break;

		// save the draft
		case R.string.save_to_drafts:
		{
			// Reads as (all fields empty and not a draft), or a forward, an encrypted mail or a
			// shared mail; in any of those cases no draft is saved and a notice appears instead.
			if (getRecipients(toBox).replaceAll("\\s+", "").isEmpty()
					&& subjectBox.getText().toString().replaceAll("\\s+", "").isEmpty()
					&& messageBox.getText().toString().replaceAll("\\s+", "").isEmpty()
					&& attachments.isEmpty() && !isDraft || isForward
					|| encrypted || isSendIntent)
			{
				Toast.makeText(context,
						getResources()
								.getString(R.string.no_recipient),
						Toast.LENGTH_SHORT).show();
			}
			else
			{
				saveDraft(false, true);
			}
		}
			break;

		// Any other item, including the Home/up button, runs the back handling.
		default:
			onBackPressed();
			break;

		}

		// Always returns the superclass's result, whichever case ran.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		Log.i(logTag, "Configs changed");
	}

	@Override
	public void onBackPressed()
	{
		// Set first, so the onPause that follows finish or the dialog does not auto-save again.
		exiting = true;
		// nothing to save
		if (getRecipients(toBox).replaceAll("\\s+", "").isEmpty()
				&& subjectBox.getText().toString().replaceAll("\\s+", "").isEmpty()
				&& messageBox.getText().toString().replaceAll("\\s+", "").isEmpty()
				&& attachments.isEmpty() && !isDraft || isForward
				|| isSendIntent)
		{
			finish();
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.save_to_drafts_notice);
			builder.setPositiveButton(R.string.yes,
					new ComposeMailOkListener(this));
			builder.setNegativeButton(R.string.no,
					new FinishOnClickListener(this));
			builder.show();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	// Save the states of the activity
	@Override
	protected void onSaveInstanceState(Bundle bundle)
	{
		// Also called directly from onPause with a fresh Bundle; saved limits the work to once per
		// pause cycle.
		super.onSaveInstanceState(bundle);

		if (!saved && autoSaveEnabled)
		{
			saved = true;
			Log.v(logTag, "Onsave");
			MyApplicationReport.setReportSent(false);
			MyApplicationReport.setAppContext(context);
			// Editable, unencrypted modes save a draft in the background with no dialog; empty new
			// mail saves nothing and only marks the report as sent.
			if ((isDraft || isCompose || isReply || isReplyAll) && !encrypted)
			{
				MyApplicationReport.setReportEnabled(false);

				if (getRecipients(toBox).replaceAll("\\s+", "").isEmpty()
						&& subjectBox.getText().toString().replaceAll("\\s+", "").isEmpty()
						&& messageBox.getText().toString().replaceAll("\\s+", "").isEmpty()
						&& attachments.isEmpty() && !isDraft)
				{
					MyApplicationReport.setReportSent(true);
				}
				else
				{
					saveDraft(true, false);
				}
			}
			else
			{
				// Encrypted mail and forwards are not saved; instead the folder, message, account
				// filter and sort order are recorded with a position of reply, reply-all or
				// forward. The position is left unset when an encrypted message is none of those.
				if (encrypted)
				{
					MyApplicationReport.setReportEnabled(true);
					if (isReply)
					{
						MyApplicationReport.setCurrentPosition(
								R.string.reply);
					}
					else if (isReplyAll)
					{
						MyApplicationReport.setCurrentPosition(
								R.string.reply_all);
					}
					else if (isForward)
					{
						MyApplicationReport.setCurrentPosition(
								R.string.forward);
					}
					else
					{
						MyApplicationReport.setReportEnabled(false);
					}
					MyApplicationReport.setCurrentReport(
							currentFolder,
							email, filteredAccount, sortType);
				}

				else if (isForward)
				{
					MyApplicationReport.setReportEnabled(true);
					MyApplicationReport.setCurrentPosition(R.string.forward);

					MyApplicationReport.setCurrentReport(
							currentFolder,
							email, filteredAccount, sortType);
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		Log.i(logTag, keyCode + " ! " + event.getAction());
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		try
		{
			// Interrupting only signals the thread; the loader decides how to stop.
			if (loaderThread != null)
			{
				loaderThread.interrupt();
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// The thread also serves as a Runnable key, so any copies of it posted to handler are
			// dropped.
			handler.removeCallbacks(loaderThread);
		}

		Log.v(logTag, "Onpause");

		// pause the currently typed mail unless it closes (back)
		if (!exiting && !saved && autoSaveEnabled)
		{
			onSaveInstanceState(new Bundle());
			saved = true;
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		Log.i(logTag, "Oncreateoptions");

		// with a menu key
		if (ViewConfiguration.get(context).hasPermanentMenuKey() && !isForward)
		{
			menu.add(0, R.string.save_to_drafts, 0, R.string.save_to_drafts);
		}

		getMenuInflater().inflate(R.menu.compose_action_bar, menu);

		// mail attachments menu item
		attachmentItem = menu.findItem(R.id.action_attachment);
		// add attachment menu item
		addAttachmentItem = menu.findItem(R.id.action_add_attachment);

		sendItem = menu.findItem(R.id.action_send);
		// Read-only or encrypted mail hides both attachment items.
		if (encrypted || readOnly)
		{
			addAttachmentItem.setVisible(false);
			attachmentItem.setVisible(false);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{

		// Needs the items found in onCreateOptionsMenu; the attachment icon turns blue while any
		// file is attached.
		if (!attachments.isEmpty())
		{
			attachmentItem.getIcon().setColorFilter(
					Color.BLUE,
					PorterDuff.Mode.SRC_IN);
		}
		else
		{
			attachmentItem.getIcon().clearColorFilter();
		}

		if (encrypted)
		{
			messageBox.setEnabled(false);
			attachmentItem.setEnabled(false);
			addAttachmentItem.setEnabled(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus)
		{
			// Each time focus returns, for example after a dialog closes, the menu is rebuilt so
			// the icon tint and enabled states follow the current attachments and encryption.
			invalidateOptionsMenu();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Clears the guard so the next pause can save again.
		saved = false;
		Log.i(logTag, "Resume");
		running = true;

		SecureFileManager.setAppContext(context);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.i(logTag, "Destroy");

		running = false;

		// unregister usb receiver
		try
		{
			// Throws IllegalArgumentException when the receiver is not registered, which is logged
			// and ignored.
			this.unregisterReceiver(usbReceiver);
		}
		catch (IllegalArgumentException e)
		{
			Log.i(logTag, "Already unregistered");
		}
	}

	// Get the text from the recipient boxes
	static String getRecipients(RecipientEditTextView box)
	{
		// Each chip's destination is followed by a comma, so two chips give "a@x,b@y," and no
		// chips give an empty string.
		String recipients = "";
		for (BoundedChip chip : box.getSortedRecipients())
		{
			recipients += chip.getEntry().getDestination() + ",";
		}

		return recipients;
	}

	private static void setRecipients(RecipientEditTextView box, String recipients)
	{
		// Every space is removed, then each comma-separated address is appended followed by a
		// space: "a@x, b@y" becomes "a@x b@y ". An empty string leaves a single space in the box.
		recipients = recipients.replaceAll(" ", "");
		box.setText("");
		if (recipients.contains(","))
		{
			StringTokenizer st = new StringTokenizer(recipients, ",");
			while (st.hasMoreTokens())
			{
				box.append(st.nextToken());
				box.append(" ");
			}
		}
		else
		{
			box.append(recipients);
			box.append(" ");
		}
	}

	// save the content to drafts
	boolean saveDraft(boolean isPause, boolean showDialog)
	{
		boolean saveStarted = false;

		// Encrypted mail cannot be saved: OK goes to ConditionalFinishListener with the pause
		// flag, Cancel goes to ComposeMailActionListener, and the method returns false.
		if (encrypted)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.notice);
			builder.setMessage(R.string.encrypted_cannot_be_saved);
			builder.setPositiveButton(R.string.ok,
					new ConditionalFinishListener(this, isPause));
			builder.setNegativeButton(R.string.cancel,
					new ComposeMailActionListener(this));
			builder.show();
		}
		else
		{
			// The thread-pool executor lets the save run alongside other AsyncTasks; true means
			// the save was started, not that it finished.
			SaveDraftTask task = new SaveDraftTask(this);
			task.setOptions(isPause, showDialog);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			saveStarted = true;
		}

		return saveStarted;
	}

	// A new mail is a draft once saved, so its later saves replace that draft
	final void afterSaveDraft()
	{
		if (isCompose)
		{
			isDraft = true;
		}
	}

	// An attachment could not be copied into the draft
	final void onAttachmentCopyFailed()
	{
		attachmentCopyFailed = true;
	}

	// Leaving for another screen (inbox after a send, settings) saves no draft
	final void prepareToLeave()
	{
		autoSaveEnabled = false;
	}

	@Override
	public final void onItemsLoaded(ArrayList files)
	{
		// retrived the attachments
		Log.d(logTag, "Filenames:" + openedAt + ":"
				+ email.getFolderName());
		// Clears the sender's attachments before adding those found for this message's sent date
		// under "Attachment".
		mailService.setAttachments(new ArrayList());

		mailService
				.addAttachmentsFromFolder(files, email.getSentDate(), "Attachment");

		mailService.send();
		mailService.startSending();

		// When sending has not failed, auto-save is turned off before InboxList starts, so leaving
		// this screen saves no draft.
		if (!mailService.hasFailed())
		{
			Toast.makeText(this,
					R.string.check_status_in_notification,
					Toast.LENGTH_SHORT).show();
			Intent inboxIntent = new Intent(context, InboxList.class);
			inboxIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			inboxIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			autoSaveEnabled = false;
			startActivity(inboxIntent);
		}
	}

	@Override
	public final void onStatusChanged(int secprocessStatus, String message, int progress)
	{
		// Statuses 2004 and 2005 both lock the screen as encrypted and hide the attachment items;
		// 2005 then runs the send path again with the send item, and every other status is
		// ignored.
		switch (secprocessStatus)
		{
		case 2004:
		{
			messageBox.setText(R.string.message_is_encrypted);
			messageBox.setGravity(Gravity.CENTER);
			// disable message body
			messageBox.setEnabled(false);
			forwardedContent.setVisibility(View.GONE);
			forwardedWebView.setVisibility(View.GONE);
			encrypted = true;
			// Rebuilds the menu so onPrepareOptionsMenu disables the body and the attachment
			// items.
			invalidateOptionsMenu();

			unlockButton.setVisibility(View.GONE);
			lockButton.setVisibility(View.VISIBLE);
			lockButton.setClickable(false);
			lockButton.setColorFilter(0xffcc0000);

			addAttachmentItem.setVisible(false);
			attachmentItem.setVisible(false);
			encrypted = true;
			break;
		}

		case 2005:
		{
			messageBox.setText(R.string.message_is_encrypted);
			messageBox.setGravity(Gravity.CENTER);
			// disable message body
			messageBox.setEnabled(false);
			forwardedContent.setVisibility(View.GONE);
			forwardedWebView.setVisibility(View.GONE);

			encrypted = true;
			invalidateOptionsMenu();
			unlockButton.setVisibility(View.GONE);
			lockButton.setVisibility(View.VISIBLE);
			lockButton.setClickable(false);
			lockButton.setColorFilter(0xffcc0000);

			addAttachmentItem.setVisible(false);
			attachmentItem.setVisible(false);
			encrypted = true;

			// re-send
			new ComposeMailMenuListener(this).onMenuItemClick(sendItem);
			break;
		}

		default:
			break;
		}

	}

	@Override
	public final void onDownloadStarted()
	{
		// Do nothing
	}


	@Override
	public final void onItemsRemoved(ArrayList uidList)
	{
		// if there are files in the attachment
		if (!files.isEmpty())
		{
			for (int i = 0; i < files.size(); i++)
			{
				uidList.add(files.get(i));
			}
		}

		for (int i = 0; i < uidList.size(); i++)
		{
			SecureFileManager.writeLog("Preparing: " + uidList.get(i));
		}

		CryptoTask task = new CryptoTask(this, this,
				attachments.size(), uidList);
		task.setRefreshOnly(encryptAttachments);
		task.setDecryptParams(account, "", "", "", "");
		task.setEncrypting();
		task.execute();
	}

	/**
	 * The file a share hands over: a file URI names it, and a content URI's data is copied into
	 * the Temp folder under the URI's last segment, as attachments are files.
	 */
	private File sharedFile(Uri uri)
	{
		if (!"content".equals(uri.getScheme()))
			return new File(uri.getPath());
		// getName keeps only the last component of the segment, so a segment such as "a/b.pdf" is
		// stored as Temp/b.pdf and stays inside Temp.
		File copy = new File(MailStorage.getExternalFile(this, "Temp"), new File(uri.getLastPathSegment()).getName());
		copy.getParentFile().mkdirs();
		try
		{
			InputStream in = getContentResolver().openInputStream(uri);
			FileOutputStream out = new FileOutputStream(copy);
			// The data is copied in 4 KB chunks; on an IOException a warning is logged and the
			// copy file is still returned, whatever it holds.
			byte[] buffer = new byte[4096];
			for (int count; (count = in.read(buffer)) != -1;)
				out.write(buffer, 0, count);
			out.close();
			in.close();
		}
		catch (IOException e)
		{
			Log.w(logTag, "Cannot read " + uri, e);
		}
		return copy;
	}

	// whether the file lies inside this application's private data directory
	private boolean isPrivateAppFile(File file)
	{
		try
		{
			// Canonical paths resolve ".." and symbolic links before comparing. A path matches
			// when it equals the data directory or starts with it plus a separator, so "<data>x"
			// does not match but "<data>/x" does.
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
		}
		catch (IOException e)
		{
			// A path that cannot be resolved counts as private, so that file is skipped.
			return true;
		}
	}

	// apply the signature for diff accounts
	boolean applySignature(String account)
	{
		boolean hasSignature = true;
		// Each account has its own preferences file named after the account; signatures are on
		// unless "signatureFlag" is false, and a default text is used when none is stored.
		SharedPreferences accountSettings = context
				.getSharedPreferences(account, Context.MODE_PRIVATE);
		if (accountSettings.getBoolean("signatureFlag", true))
		{
			signatureName = accountSettings.getString(
					"signatureName",
					"Sent from Email Pro");
			try
			{
				// A leading newline separates the signature from the body.
				signatureView.setText("\n" + signatureName);
				signatureView.setVisibility(View.VISIBLE);
			}
			catch (Exception e)
			{
			}
			Log.v(logTag, "Checking sign true: " + signatureName);
		}
		else
		{
			signatureName = "";
			try
			{
				signatureView.setVisibility(View.GONE);
			}
			catch (Exception e)
			{
			}
			// Returns false only when the account has turned its signature off.
			hasSignature = false;
			Log.v(logTag, "Checking sign false: " + signatureName);
		}

		return hasSignature;

	}

}
