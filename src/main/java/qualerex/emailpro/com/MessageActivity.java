/*
 * Shows one message, found from the extras of the launching intent. The content type picks the
 * plain text view or the web view, and oversized bodies are loaded from storage through
 * LoadContentTask. onCreate must run first, because it sets the static views and appContext that
 * the static helpers and the listener classes read. Decryption goes from the decrypt buttons
 * through a password dialog to MailFetchTask, which calls back onItemsRemoved to start
 * DecryptTask. Download events come back through onDownloadStarted and onStatusChanged. The rowid
 * list passed from screen to screen lets the next item relaunch this activity on the following
 * message, and the list shrinks as messages are moved or deleted.
 */
package qualerex.emailpro.com;

import qualerex.emailpro.com.adapters.MyToAndCcListAdapter;
import qualerex.emailpro.com.cache.MailStorage;
import qualerex.emailpro.com.database.EmailDatabase;
import qualerex.emailpro.com.interfaces.AccountListener;
import qualerex.emailpro.com.interfaces.MailAccount;
import qualerex.emailpro.com.service.MailFetchTask;
import qualerex.emailpro.com.service.MyWebViewClient;
import qualerex.emailpro.com.service.SecureFileManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Shows one stored message: header, body, attachments. Decrypts it with the USB key, answers or
 * forwards it, moves or deletes it and steps to the next message of the list it came from.
 */
public class MessageActivity extends Activity implements AccountListener
{
	/** Text stored in place of a body too large for the database; the body then sits in a file. */
	static final String LARGE_CONTENT = "***This is a fixed message for large data.*** \n\nCopyright@MailDev";

	// Static like ComposeMail's buttons: they belong to the message screen created last.
	static Context appContext;
	static ProgressBar progressBar;
	static ImageButton attachmentButton;
	static Button decryptButton, viewButton;
	/**
	 * Set again by every onCreate from the ViewOnly extra, so it always describes the newest
	 * screen; the attachment popup reads it to choose the Temp copy.
	 */
	static boolean isViewOnly = false;
	/**
	 * onCreate never resets this. Once set, a collapsed header carries over to later message
	 * screens at onResume, until clearCachedState runs.
	 */
	static boolean collapseOnResume = false;

	/**
	 * Row of the shown message from getMessage; the header, the body, replies, attachment lookups
	 * and the decrypt path all read it.
	 */
	MailAccount envelope;
	EmailDatabase database;
	MailFetchTask fetchTask;
	MessageHandler handler;

	/**
	 * originalMessage is the stored or passed body and may be the LARGE_CONTENT marker; mailType
	 * chooses between the web view and the text view.
	 */
	String originalMessage = "", htmlContent = "", mailType = "";

	WebView webView;
	TextView contentView, largeMailOption;
	RelativeLayout imageLayout;
	View encryptedNotification;
	ImageButton collapseButton;

	/** To/Cc groups and, under each group, its addresses (MyToAndCcListAdapter). */
	ArrayList ccList = new ArrayList();
	HashMap ccChildren = new HashMap();
	/**
	 * Filled in onCreate by splitting the Attachments extra on ';'. For example, "a.pdf;b.png"
	 * gives two entries, which the attachment popup lists in that order.
	 */
	ArrayList attachmentNames = new ArrayList();

	String currentFolder = "", userName = "", sender = "", filteredAccount = "", logTag = "Message";
	/**
	 * sortType falls back to 1 when the extra is missing; rowid stays 0 until onCreate takes it
	 * from the extras or the database.
	 */
	int sortType = 1, rowid = 0;
	/** Rowids of the list the message was opened from, in list order. */
	ArrayList rowidList = new ArrayList();
	MenuItem nextMenuItem;

	/**
	 * isDecrypted means the shown body is plaintext, either passed in or stored decrypted;
	 * isFullyDecrypt means the passed body also replaces the stored one.
	 */
	boolean isDecrypted = false, isFullyDecrypt = false;
	Thread decryptThread;
	PendingIntent pendingIntent;

	/**
	 * Position of rowid in rowidList, or -1 when it is absent, as indexOf returns for an empty
	 * list.
	 */
	private int index = 0;
	private AlertDialog usbAlertDialog;
	/**
	 * Holds this activity so a key detach can close this very screen.
	 */
	private BroadcastReceiver usbReceiver = new MessageUsbDetachReceiver(this);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_view);

		// Set before anything can reach the static helpers, which use it for storage paths and the
		// display width.
		appContext = this;
		SecureFileManager.setAppContext(this);
		database = new EmailDatabase(this);
		handler = new MessageHandler(this);

		// register usb receiver to get the broadcast
		IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		// Paired with unregisterReceiver in onDestroy, whose catch covers a receiver that is no
		// longer registered.
		registerReceiver(usbReceiver, filter);

		progressBar = (ProgressBar) findViewById(R.id.message_progress);
		attachmentButton = (ImageButton) findViewById(R.id.message_attachment_button);
		decryptButton = (Button) findViewById(R.id.message_decrypt_button);
		viewButton = (Button) findViewById(R.id.message_view_button);
		encryptedNotification = findViewById(R.id.message_encrypted_notification);
		collapseButton = (ImageButton) findViewById(R.id.message_collapse_button);
		largeMailOption = (TextView) findViewById(R.id.message_large_option);
		contentView = (TextView) findViewById(R.id.message_content);
		webView = (WebView) findViewById(R.id.message_web_content);
		imageLayout = (RelativeLayout) findViewById(R.id.message_image_layout);

		Intent data = getIntent();
		sender = data.getStringExtra("Sender");
		userName = data.getStringExtra("UserName");
		currentFolder = data.getStringExtra("CurrentFolder");
		filteredAccount = data.getStringExtra("FilteredAccount");
		sortType = data.getIntExtra("SortType", 1);
		// Without RowidList the list stays empty, so index becomes -1 and the next item stays
		// hidden because size > 1 fails.
		if (data.hasExtra("RowidList"))
		{
			rowidList = (ArrayList) data.getSerializableExtra("RowidList");
		}
		String envelopeDate = data.getStringExtra("EnvelopeDate");

		// Only the presence of these keys counts (DecryptTask, CryptoTask).
		isDecrypted = data.hasExtra("IsDecrypted");
		isViewOnly = data.hasExtra("ViewOnly");
		isFullyDecrypt = data.hasExtra("FullyDecrypt");

		// The row is looked up in the table of the list the message was opened from.
		envelope = database.getMessage(userName, envelopeDate, data.getStringExtra("Subject"), currentFolder);
		// The next item passes the exact Rowid; otherwise it is looked up by folder, account and
		// date.
		if (data.hasExtra("Rowid"))
		{
			rowid = data.getIntExtra("Rowid", 0);
		}
		else
		{
			rowid = database.getMessageRowId(currentFolder, userName, envelopeDate);
		}
		// For example, with rowidList [12, 7, 30] and rowid 7, index is 1, so next opens 30.
		index = rowidList.indexOf(rowid);

		// With false, the ';' separators are not returned as tokens, and empty segments such as
		// the one in "a;;b" yield no empty names.
		StringTokenizer st = new StringTokenizer(data.getStringExtra("Attachments"), ";", false);
		while (st.hasMoreTokens())
		{
			attachmentNames.add(st.nextToken());
		}

		if (isDecrypted)
		{
			originalMessage = data.getStringExtra("OriginalMessage");
			// A full decrypt replaces the stored message with the decrypted one.
			if (isFullyDecrypt)
			{
				// The Attachments string passed with the decrypted body is stored along with it.
				database.updateMessageContent(currentFolder, rowid, originalMessage, data.getStringExtra("Attachments"));
			}
		}
		else
		{
			originalMessage = envelope.getContent();
			// A message decrypted before is stored decrypted (isDecrypted column).
			isDecrypted = envelope.getDecryptedFlag() == 0;
		}
		mailType = envelope.getContentType();

		showHeader();

		// An encrypted message offers the two decrypt buttons instead of its attachments.
		if (envelope.getEncryptedFlag() == 0 && !isDecrypted)
		{
			encryptedNotification.setVisibility(View.VISIBLE);
			decryptButton.setOnClickListener(new DecryptClickListener(this));
			viewButton.setOnClickListener(new ViewOnlyClickListener(this));
			// Enables the buttons only if the key is already open; otherwise the dialog below
			// offers the settings screen.
			refreshActionButtons();
			if (!SecureFileManager.isActive())
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setIconAttribute(android.R.attr.alertDialogIcon);
				builder.setTitle(R.string.notice);
				builder.setMessage(R.string.usb_not_detected);
				builder.setPositiveButton(R.string.settings, new OpenSettingsListener(this));
				builder.setNegativeButton(R.string.ok, null);
				// Kept so that removeUSBAlertDialog can dismiss it when the key is detached.
				usbAlertDialog = builder.show();
			}
		}
		else if (!attachmentNames.isEmpty())
		{
			attachmentButton.setVisibility(View.VISIBLE);
			attachmentButton.setColorFilter(Color.BLUE);
			attachmentButton.setOnClickListener(new RecipientPopupListener(this));
		}

		// Multipart mail is shown as HTML in the web view, everything else as plain text.
		if (mailType.equalsIgnoreCase("Multipart"))
		{
			contentView.setVisibility(View.GONE);
			webView.setWebViewClient(new MyWebViewClient(this));
		}
		else
		{
			webView.setVisibility(View.GONE);
		}
		// Runs last, after mailType has chosen which content view is visible.
		showBody();
	}

	// Fills the subject, sender, date and the To/Cc list.
	private void showHeader()
	{
		((TextView) findViewById(R.id.message_subject)).setText(envelope.getSubject());
		((TextView) findViewById(R.id.message_sender)).setText(envelope.getSenderOrRecipients());
		TextView addressView = (TextView) findViewById(R.id.message_sender_address);
		addressView.setText(getSenderAddress());
		// Tapping the address hands it to ContactClickListener, which can reach
		// showNewMessageDialog and addToContacts.
		addressView.setOnClickListener(new ContactClickListener(this));
		((TextView) findViewById(R.id.message_date)).setText(envelope.getSentDate());
		collapseButton.setOnClickListener(new HeaderToggleListener(this));

		// To comes before Cc in the list; a group with no addresses is skipped.
		addAddressGroup(getString(R.string.to), envelope.getToAddresses());
		addAddressGroup(getString(R.string.cc), envelope.getCcAddresses());
		ExpandableListView toCcList = (ExpandableListView) findViewById(R.id.message_to_cc_list);
		// The adapter reads the same ccList and ccChildren filled just above.
		MyToAndCcListAdapter adapter = new MyToAndCcListAdapter(this, ccList, ccChildren);
		adapter.setArrowView((ImageView) findViewById(R.id.message_to_cc_arrow));
		toCcList.setAdapter(adapter);
		toCcList.setOnChildClickListener(new ContactChildClickListener(this));
	}

	// Addresses are stored joined by ", "; an empty list adds no group.
	private void addAddressGroup(String group, String addresses)
	{
		if (addresses == null || addresses.trim().equals(""))
		{
			return;
		}
		ArrayList children = new ArrayList(Arrays.asList(addresses.split(",\\s*")));
		// The group name is both the list entry and the map key, so its children are found by that
		// name.
		ccList.add(group);
		ccChildren.put(group, children);
	}

	// The sender's address; a sender stored without one keeps it in the name.
	private String getSenderAddress()
	{
		// A null or empty address falls back to the value of getSenderOrRecipients.
		if (envelope.getSenderAddress() != null && !envelope.getSenderAddress().equals(""))
		{
			return envelope.getSenderAddress();
		}
		return envelope.getSenderOrRecipients();
	}

	// A body kept outside the database is read from its file, any other goes to the handler.
	private void showBody()
	{
		// && binds tighter than ||, so the file path is taken for the marker text, or for an
		// undecrypted message flagged too large. A decrypted ordinary body goes to the handler
		// instead.
		if (originalMessage.equals(LARGE_CONTENT) || !isDecrypted && envelope.isTooLarge())
		{
			LoadContentTask task = new LoadContentTask(this);
			// Large bodies sit under <folder>/<account>/<digits of sentDate>, view-only ones in Temp.
			task.folder = envelope.getFolderName();
			if (isDecrypted && isViewOnly)
			{
				task.folder = "Temp";
			}
			else if (task.folder.equalsIgnoreCase("Inbox") && (isDecrypted || envelope.getDecryptedFlag() == 0))
			{
				task.folder = "Decrypted";
			}
			// The task's envelopeDate field gets the account id and its rowId field the sent date;
			// onStatusChanged sets the same pair for the 2002 reload.
			task.envelopeDate = envelope.getAccountId();
			task.rowId = envelope.getSentDate();
			task.execute();
		}
		else
		{
			htmlContent = originalMessage;
			// The body is put in a Bundle under "message" and sent through the handler, so
			// MessageHandler shows it on a later turn of the main loop, after onCreate returns.
			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putString("message", originalMessage);
			msg.setData(b);
			handler.sendMessage(msg);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Takes appContext and SecureFileManager's context back for this screen, since another
		// screen may have set them while this one was hidden.
		appContext = this;
		SecureFileManager.setAppContext(this);

		if (collapseOnResume)
		{
			findViewById(R.id.message_header_layout).setVisibility(View.GONE);
			// Turning the button 180 degrees matches the hidden header.
			collapseButton.setRotation(180);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		// CreateAccount reads the screen that was left when a USB key is attached.
		MyApplicationReport.setAppContext(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// unregister usb receiver
		try
		{
			unregisterReceiver(usbReceiver);
		}
		catch (IllegalArgumentException e)
		{
			Log.i(logTag, "Already unregistered");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// String resource ids double as item ids, and onOptionsItemSelected switches on them; only
		// next uses a view id.
		menu.add(0, R.string.reply, 0, R.string.reply);
		menu.add(0, R.string.reply_all, 0, R.string.reply_all);
		menu.add(0, R.string.forward, 0, R.string.forward);
		menu.add(0, R.string.move_to, 0, R.string.move_to);
		if (currentFolder.equalsIgnoreCase("Trash"))
		{
			menu.add(0, R.string.message_restore, 0, R.string.message_restore);
		}
		menu.add(0, R.string.delete, 0, R.string.delete);
		nextMenuItem = menu.add(0, R.id.action_next, 0, R.string.next);
		nextMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		// Next shows only when the list holds two or more messages; removeNextIndexAndMenuItem
		// updates this after the list shrinks.
		nextMenuItem.setVisible(rowidList.size() > 1);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Built up front, then used by the move, restore and delete cases.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (item.getItemId())
		{
		case R.string.reply:
			startCompose("ToReply", getSenderAddress());
			return true;

		case R.string.reply_all:
		{
			// Sender, To and Cc are joined with ", ". For example, "a@x" with To "b@y" and an
			// empty Cc gives "a@x, b@y"; an empty part adds no separator.
			String recipients = getSenderAddress();
			if (!envelope.getToAddresses().equals(""))
			{
				recipients = recipients + ", " + envelope.getToAddresses();
			}
			if (!envelope.getCcAddresses().equals(""))
			{
				recipients = recipients + ", " + envelope.getCcAddresses();
			}
			startCompose("ToReplyAll", recipients);
			return true;
		}

		case R.string.forward:
			startCompose("ToForward", getSenderAddress());
			return true;

		case R.string.move_to:
		{
			// Inbox, Sent, Trash and the user folders, without the one the message is in.
			ArrayList folders = new ArrayList();
			folders.add(getString(R.string.inbox));
			folders.add(getString(R.string.sent));
			folders.add(getString(R.string.trash));
			folders.addAll(database.getFolderNames());
			// Walks backwards so a removal never shifts entries still to be checked. The
			// comparison ignores case, and every match is removed.
			for (int i = folders.size() - 1; i >= 0; i--)
			{
				if (((String) folders.get(i)).equalsIgnoreCase(currentFolder))
				{
					folders.remove(i);
				}
			}
			String[] items = (String[]) folders.toArray(new String[folders.size()]);
			builder.setTitle(R.string.move_to);
			// The listener gets the same array, so the picked position maps back to a folder name.
			builder.setItems(items, new MessageMoveListener(this, items));
			builder.show();
			return true;
		}

		case R.string.message_restore:
			builder.setTitle(R.string.move_to_original_folder_ask);
			builder.setPositiveButton(R.string.yes, new TrashMessageListener(this));
			builder.setNegativeButton(R.string.no, null);
			builder.show();
			return true;

		case R.string.delete:
			builder.setTitle(R.string.ask_delete_message);
			builder.setPositiveButton(R.string.yes, new DeleteMessageListener(this));
			builder.setNegativeButton(R.string.no, null);
			builder.show();
			return true;

		case R.id.action_next:
		{
			// After the current rowid was removed, the next message has taken its place.
			int next = rowidList.contains(rowid) ? index + 1 : index;
			if (next >= rowidList.size())
			{
				next = 0;
			}
			int nextRowid = (Integer) rowidList.get(next);
			// Looked up in the current folder's table by the rowid taken from the list.
			MailAccount nextEnvelope = database.getMessageById(nextRowid, currentFolder);

			// A new screen gets the list and the exact rowid, and this one finishes so screens
			// don't pile up; FLAG_ACTIVITY_NO_ANIMATION hides the swap.
			Intent intent = new Intent(this, MessageActivity.class);
			intent.putExtra("Sender", nextEnvelope.getSenderOrRecipients());
			intent.putExtra("Subject", nextEnvelope.getSubject());
			intent.putExtra("UserName", nextEnvelope.getAccountId());
			intent.putExtra("FolderName", nextEnvelope.getFolderName());
			intent.putExtra("EnvelopeDate", nextEnvelope.getSentDate());
			intent.putExtra("Attachments", nextEnvelope.getAttachmentNames());
			intent.putExtra("CurrentFolder", currentFolder);
			intent.putExtra("FilteredAccount", filteredAccount);
			intent.putExtra("SortType", sortType);
			intent.putExtra("RowidList", rowidList);
			intent.putExtra("Rowid", nextRowid);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			return true;
		}

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	// Reply, reply all and forward open the composer on this message.
	private void startCompose(String mode, String recipients)
	{
		Intent intent = new Intent(this, ComposeMail.class);
		// The mode is carried by the key of the extra alone (ToReply, ToReplyAll or ToForward);
		// its value is empty.
		intent.putExtra(mode, "");
		intent.putExtra("Sender", recipients);
		intent.putExtra("EnvelopeDate", envelope.getSentDate());
		intent.putExtra("CurrentFolder", currentFolder);
		intent.putExtra("FilteredAccount", filteredAccount);
		intent.putExtra("SortType", sortType);
		// IsDecrypted is added only for a plaintext body; as in onCreate, only the presence of the
		// key counts.
		if (isDecrypted)
		{
			intent.putExtra("IsDecrypted", "");
		}
		startActivity(intent);
	}

	// Asks for the key password; FolderMoveClickListener then fetches the encrypted parts (2000).
	static void prepareMessageBeforeDecrypt(MessageActivity activity)
	{
		View view = activity.getLayoutInflater().inflate(R.layout.message_view_password, null);
		EditText passwordBox = (EditText) view.findViewById(R.id.passwordbox);
		CheckBox showPassword = (CheckBox) view.findViewById(R.id.show_password_check_box);
		// The toggle gets both the check box and the password box, so it can switch how the
		// password shows.
		showPassword.setOnClickListener(new PasswordVisibilityToggle(showPassword, passwordBox));

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.enter_QualeRex_password);
		builder.setView(view);
		// The listener holds the password box, so it reads what was typed when OK is pressed.
		builder.setPositiveButton(R.string.ok, new FolderMoveClickListener(activity, passwordBox));
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	// The decrypt buttons work only while the USB key is open (SecureFileManager.openDevice).
	public static void refreshActionButtons()
	{
		// Uses the static buttons of the latest screen, so onCreate must have run; the enabled
		// state reflects isActive at the moment of the call.
		decryptButton.setEnabled(SecureFileManager.isActive());
		viewButton.setEnabled(SecureFileManager.isActive());
	}

	// Writes a large body where LoadContentTask reads it: Temp, or <folder>/<user>/<digits of date>.
	static void saveFile(String folder, String user, String date, byte[] content)
	{
		File dir;
		// Temp is used as it is. Any other folder is lowercased and nested, so folder "Inbox",
		// user "u" and date "abc 12:34" give inbox/u/1234.
		if (folder.equalsIgnoreCase("Temp"))
		{
			dir = MailStorage.getExternalFile(appContext, folder);
		}
		else
		{
			dir = new File(MailStorage.getExternalFile(appContext, folder.toLowerCase()),
					user + File.separator + date.replaceAll("[^0-9]", ""));
		}
		// mkdirs also creates missing parents; its result is not checked.
		dir.mkdirs();
		MailStorage.writeContent(dir, content);
	}

	// Removes the decrypted copies left in Temp; a large body just saved there is kept.
	static void clearTempDirectory(MessageActivity activity)
	{
		File[] files = MailStorage.getExternalFile(activity, "Temp").listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				// Only top-level plain files are deleted; subdirectories and the file named
				// email_pro_content stay.
				if (file.isFile() && !file.getName().equals("email_pro_content"))
				{
					file.delete();
				}
			}
		}
	}

	// Decodes an image scaled down by powers of two to about the screen width.
	static Bitmap decodeSampledBitmap(String path)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass only reads the image size, without decoding pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		int width = appContext.getResources().getDisplayMetrics().widthPixels;
		int sampleSize = 1;
		// Doubles while the width, reduced by the next sample size, still reaches the screen
		// width. For a 4000 px image on a 1080 px screen, 4000/2 = 2000 ≥ 1080 gives 2, then
		// 4000/4 = 1000 < 1080 stops, so the image is decoded about 2000 px wide.
		while (options.outWidth / (sampleSize * 2) >= width)
		{
			sampleSize *= 2;
		}
		options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	// The key was removed: the view-only and header states start afresh.
	static void clearCachedState()
	{
		isViewOnly = false;
		collapseOnResume = false;
	}

	final void closeOnDetach()
	{
		// The dialog is dismissed before finish, so it does not outlive the screen.
		removeUSBAlertDialog();
		finish();
	}

	final void removeUSBAlertDialog()
	{
		if (usbAlertDialog != null && usbAlertDialog.isShowing())
		{
			usbAlertDialog.dismiss();
		}
	}

	// Opens the composer with the address as recipient.
	final void showNewMessageDialog(String contact)
	{
		Intent intent = new Intent(this, ComposeMail.class);
		intent.putExtra("ToCompose", "");
		intent.putExtra("Sender", contact);
		startActivity(intent);
	}

	final void addToContacts(String contact)
	{
		Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
		intent.putExtra(ContactsContract.Intents.Insert.EMAIL, contact);
		startActivity(intent);
	}

	// The message list reloads after a move or delete, once the calling listener has run. Without
	// a loaded list (screen restored on its own) there is nothing to reload.
	final void notifyContentChanged()
	{
		if (InboxList.envelopeLoader != null)
		{
			handler.post(new ContentChangedRunnable());
		}
	}

	// The current message left the list: "next" then counts from its place.
	final void removeIndex()
	{
		// Integer.valueOf selects remove(Object), which removes by value; an int argument would
		// call remove(int) and remove by position.
		rowidList.remove(Integer.valueOf(rowid));
	}

	final void updateForwardList()
	{
		removeIndex();
	}

	final void removeNextIndexAndMenuItem()
	{
		removeIndex();
		// nextMenuItem exists only once onCreateOptionsMenu has run.
		nextMenuItem.setVisible(rowidList.size() > 1);
	}

	@Override
	public final void onItemsLoaded(ArrayList results)
	{
		// Only forwards load items (ComposeMail)
	}

	// MailFetchTask (2000) gathered the encrypted parts: DecryptTask decrypts the envelope,
	// CryptoTask the other parts.
	@Override
	public final void onItemsRemoved(ArrayList files)
	{
		File folder;
		// The digits of the sent date name the folder of this message, as in saveFile.
		String digits = envelope.getSentDate().replaceAll("[^0-9]", "");
		// View-only uses Temp. Sent and Outbox messages use <folder>/<user>/<digits>, and all
		// others use Encrypted/<user>/<digits>.
		if (isViewOnly)
		{
			folder = MailStorage.getExternalFile(this, "Temp");
		}
		else if (envelope.getFolderName().equalsIgnoreCase("Sent") || envelope.getFolderName().equalsIgnoreCase("Outbox"))
		{
			folder = new File(MailStorage.getExternalFile(this, envelope.getFolderName() + File.separator + userName), digits);
		}
		else
		{
			folder = new File(MailStorage.getExternalFile(this, "Encrypted" + File.separator + userName), digits);
		}
		// SecureFileManager is pointed at the encrypted envelope file before DecryptTask starts.
		SecureFileManager.setFilePath(new File(folder, "Envelope.txt.secpro").getAbsolutePath());

		DecryptTask task = new DecryptTask(this);
		task.folder = folder.getAbsolutePath();
		// The files gathered by MailFetchTask go along as the task's attachments.
		task.attachments = files;
		task.execute(true);
	}

	// An image part was found (2001): show the progress bar until it is displayed.
	@Override
	public final void onDownloadStarted()
	{
		// runOnUiThread moves the view change to the main thread, whichever thread calls this.
		runOnUiThread(new ProgressShower());
	}

	@Override
	public final void onStatusChanged(int statusCode, String message, int leftCount)
	{
		switch (statusCode)
		{
		// Download finished (2002). After the download of the original content that
		// LoadContentTask offered, read it again.
		case 2002:
		{
			// A visible largeMailOption shows that the download was offered; hiding it first means
			// a later 2002 does not reload again.
			if (largeMailOption.getVisibility() == View.VISIBLE)
			{
				largeMailOption.setVisibility(View.GONE);
				LoadContentTask task = new LoadContentTask(this);
				// The reload here always reads from Inbox.
				task.folder = "Inbox";
				task.envelopeDate = envelope.getAccountId();
				task.rowId = envelope.getSentDate();
				task.execute();
			}
			break;
		}

		// An image attachment was downloaded (2003 its name, 2007 its path): it is shown in the
		// message, below it if the HTML does not refer to it (2006).
		case 2003:
			// These runnables run at once on the calling thread; they are not posted.
			new ListItemRemover(this, message).run();
			break;

		case 2006:
			new ImageViewAdder(this, message).run();
			break;

		case 2007:
			new CidImageLoader(this, message).run();
			break;

		default:
			break;
		}
	}
}
