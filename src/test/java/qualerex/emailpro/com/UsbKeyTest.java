/*
 * Robolectric tests that drive the app's screens against a mail server and a USB key plugged into
 * the shadowed USB host, checking how the screens react to the key being present, absent, busy or
 * outdated, and that mail is encrypted on send and decrypted on view. Each test plugs the key in
 * with attach before Accounts.manualSetup, so the first inbox already sees it, then steps through
 * screens with the AppHost helpers (settle, button, dialog, texts). The notes file written in
 * setUp is the attachment sendEncrypted picks and the reference for every byte comparison.
 * tearDown must close SecureFileManager, whose device state is static and would carry into the
 * next test.
 */
package qualerex.emailpro.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ExpandableListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Parcelable;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.mail.BodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import qualerex.emailpro.com.interfaces.NavItem;
import qualerex.emailpro.com.service.SecureFileManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * The USB encryption key (issue 8): found and lost by the screens, encrypting a mail on send and
 * decrypting it on view. The key is a device on Robolectric's USB host; its driver is the
 * stand-in in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UsbKeyTest {

	/**
	 * Both the account and the recipient of sendEncrypted, so encrypted mail returns to the same
	 * inbox; the decrypted folder path is also built from it.
	 */
	private static final String ME = "me@x.org";
	/**
	 * Typed twice when locking and once when unlocking; "wrongpass" stands for any other value and
	 * must be refused.
	 */
	private static final String KEY_PASSWORD = "keypass1";
	/**
	 * Searched for in the sent parts to show it is not sent in clear, and at the start of the
	 * shown body after decryption.
	 */
	private static final String BODY = "Meet at noon.";

	private final Context app = RuntimeEnvironment.getApplication();
	private final AppHost host = new AppHost();
	private MailServer server;
	/**
	 * The exact bytes of notes.txt, used to compare decrypted copies and to work out the expected
	 * encrypted length.
	 */
	private byte[] notes;

	@Before
	public void setUp() throws Exception {
		// A new process starts on the Inbox; the list's folder is static (the Trash test leaves Trash).
		InboxList.switchToDefaultInbox();
		server = new MailServer();
		server.user(ME, "secret");
		// The app logs in to SMTP with the part of the address before "@".
		server.mail.setUser("me", "me", "secret");
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 100; i++) {
			text.append("line " + i + " of the notes\n");
		}
		notes = text.toString().getBytes("UTF-8");
		// Written at the root of external storage, where the compose screen's file browser lists
		// it by name.
		Files.write(new File(Environment.getExternalStorageDirectory(), "notes.txt").toPath(), notes);
	}

	@After
	public void tearDown() {
		// As on the app's way out (ClearTempDataListener): the key monitor's state is static.
		SecureFileManager.closeDevice();
		server.stop();
	}

	@Test
	public void screensFindTheAttachedKeyAndLoseItWhenDetached() throws Exception {
		// Puts a message in the inbox so there is a message screen to open.
		sealedMailFromAnotherUser();
		UsbDevice key = attach("1");
		Activity inbox = Accounts.manualSetup(host, server, ME, "secret", true);
		// The second line of About gives the open key's version, here the "1" given to attach.
		assertEquals("EmailPro 1.0\n1", about(inbox));

		// Another app, not naming itself, asks after a key with these ids: the app holding it says so.
		List<Byte> answers = new ArrayList<Byte>();
		// Also hears the test's own broadcast, so answers holds 6 as well; the check is contains,
		// with the whole list in the failure message.
		BroadcastReceiver otherApp = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				answers.add(intent.getByteExtra("USBSignStatus", (byte) 0));
			}
		};
		app.registerReceiver(otherApp, new IntentFilter("com.USBDevice.SignStatus"));
		app.sendBroadcast(new Intent("com.USBDevice.SignStatus").putExtra("USBSignStatus", (byte) 6)
				.putExtra("USBSignIDVID", "0x1234").putExtra("USBSignIDPID", "0x5678"));
		// Delivers the queued broadcasts before the receiver is unregistered; without it no answer
		// would arrive.
		host.settle();
		app.unregisterReceiver(otherApp);
		assertTrue(answers.toString(), answers.contains((byte) 8));

		Activity message = openFirstMessage(inbox);
		// With a key open the message screen shows no dialog.
		assertNull(AppHost.dialog());
		assertTrue(message.findViewById(R.id.message_decrypt_button).isEnabled());
		assertTrue(message.findViewById(R.id.message_view_button).isEnabled());
		message.onBackPressed();
		host.settle();

		shadowOf(inbox).clickMenuItem(R.string.compose);
		Activity compose = host.settle();
		View unlock = compose.findViewById(R.id.action_compose_unlock);
		assertTrue(unlock.isEnabled());
		detach(key);
		// The unlock action follows the key while the screen stays open: the detach alone disables
		// it.
		assertFalse(unlock.isEnabled());
		compose.onBackPressed();
		host.settle();
		assertEquals("EmailPro 1.0\nNo USB key detected.", about(inbox));

		message = openFirstMessage(inbox);
		assertTrue(AppHost.texts(message).contains("No USB key detected."));
		assertFalse(message.findViewById(R.id.message_decrypt_button).isEnabled());
		assertFalse(message.findViewById(R.id.message_view_button).isEnabled());

		// Plugged in again, Android starts the app's activity for the key: a new inbox opens it.
		usb().addOrUpdateUsbDevice(key, true);
		Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, key);
		// Resolves the attach intent through the manifest to the activity declared for it; get(0)
		// throws if no activity matches.
		attached.setComponent(app.getPackageManager().queryIntentActivities(attached, 0).get(0).getComponentInfo().getComponentName());
		inbox = host.start(attached);
		assertTrue(inbox instanceof InboxList);
		assertEquals("EmailPro 1.0\n1", about(inbox));
	}

	@Test
	public void keyInUseByAnotherAppOrNeedingAnUpdateIsNotOpened() throws Exception {
		// Another app holding the key answers the app's announcement with status 8.
		BroadcastReceiver otherApp = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				if (intent.getByteExtra("USBSignStatus", (byte) 0) == 6) {
					context.sendBroadcast(new Intent("com.USBDevice.SignStatus")
							.putExtra("USBSignPackage", "other.app").putExtra("USBSignStatus", (byte) 8));
				}
			}
		};
		app.registerReceiver(otherApp, new IntentFilter("com.USBDevice.SignStatus"));
		UsbDevice key = attach("1");
		Activity inbox = Accounts.manualSetup(host, server, ME, "secret", true);
		// showedToast looks at every toast shown so far in the test, so this proves the message
		// appeared during setup, not when.
		assertTrue(ShadowToast.showedToast("The USB key is in use by another app."));
		// The app did not keep the key open after the refusal.
		assertFalse(SecureFileManager.isActive());

		// The other app lets go; a key with firmware 0 is plugged in instead.
		app.unregisterReceiver(otherApp);
		detach(key);
		// The version string "0" is the firmware the app sees, which it treats as needing an
		// update.
		attach("0");
		shadowOf(inbox).clickMenuItem(R.string.compose);
		Activity compose = host.settle();
		assertFalse(compose.findViewById(R.id.action_compose_unlock).isEnabled());
		compose.onBackPressed();
		host.settle();
		assertTrue(ShadowToast.showedToast("The USB key needs a firmware update."));
		assertFalse(SecureFileManager.isActive());
	}

	@Test
	public void composerEncryptsBodyAndAttachmentWithTheKeyAndSendsThem() throws Exception {
		attach("1");
		sendEncrypted(Accounts.manualSetup(host, server, ME, "secret", true));

		// One recipient, the sender itself, so exactly one message reaches the server.
		MimeMessage[] received = server.mail.getReceivedMessages();
		assertEquals(1, received.length);
		MimeMultipart parts = (MimeMultipart) received[0].getContent();
		byte[] envelope = null, file = null;
		// Parts are told apart by file name; the one without a name is the notice text. If a named
		// part is missing its array stays null and the length checks throw.
		for (int i = 0; i < parts.getCount(); i++) {
			BodyPart part = parts.getBodyPart(i);
			if ("Envelope.txt.secpro".equals(part.getFileName())) {
				envelope = part.getInputStream().readAllBytes();
			} else if ("notes.txt.secpro".equals(part.getFileName())) {
				file = part.getInputStream().readAllBytes();
			} else {
				assertNull(part.getFileName());
				assertFalse(GreenMailUtil.getBody(part).contains(BODY));
			}
		}
		// A 512-byte header, then the content in 32-byte steps; none of it readable.
		assertTrue(envelope.length > 512 && (envelope.length - 512) % 32 == 0);
		// ISO-8859-1 maps each byte to one char, so contains searches the raw bytes.
		assertFalse(new String(envelope, "ISO-8859-1").contains(BODY));
		// 2090 bytes round up to 66 steps of 32, 2112 bytes, so the file is 512 + 2112 = 2624
		// bytes.
		assertEquals(512 + (notes.length + 31) / 32 * 32, file.length);
		assertFalse(new String(file, "ISO-8859-1").contains("of the notes"));
	}

	@Test
	public void encryptedMailDecryptsOnViewWithTheRightPassword() throws Exception {
		attach("1");
		Activity inbox = Accounts.manualSetup(host, server, ME, "secret", true);
		// Sent, the composer goes back to the inbox with CLEAR_TOP, which makes a new one.
		inbox = sendEncrypted(inbox);
		// The new inbox needs a refresh to list the message just sent.
		shadowOf(inbox).clickMenuItem(R.string.inbox_refresh);
		host.settle();

		Activity message = decrypt(openFirstMessage(inbox), R.id.message_decrypt_button, "wrongpass");
		assertTrue(AppHost.texts(message).contains("Wrong password"));
		// Closes the wrong-password notice; the message screen stays on top for the next attempt.
		host.button(DialogInterface.BUTTON_NEUTRAL);

		message = decrypt(message, R.id.message_view_button, KEY_PASSWORD);
		assertTrue(shownBody(message).startsWith(BODY));
		assertEquals(Arrays.asList("notes.txt"), attachmentNames(message));
		// The view button leaves its plain copy under temp in the app's external files folder.
		assertArrayEquals(notes, Files.readAllBytes(new File(app.getExternalFilesDir(null), "temp/notes.txt").toPath()));
		message.onBackPressed();
		host.settle();

		message = decrypt(openFirstMessage(inbox), R.id.message_decrypt_button, KEY_PASSWORD);
		assertTrue(shownBody(message).startsWith(BODY));
		assertEquals(Arrays.asList("notes.txt"), attachmentNames(message));
		// The decrypt button writes under decrypted/<account>/ in a subfolder; decrypted[0] takes
		// the first one listed, and only one is expected.
		File[] decrypted = new File(app.getExternalFilesDir(null), "decrypted/" + ME).listFiles();
		assertArrayEquals(notes, Files.readAllBytes(new File(decrypted[0], "notes.txt").toPath()));
	}

	@Test
	public void decryptingInTrashIsRefused() throws Exception {
		sealedMailFromAnotherUser();
		attach("1");
		Activity inbox = Accounts.manualSetup(host, server, ME, "secret", true);
		Activity message = openFirstMessage(inbox);
		shadowOf(message).clickMenuItem(R.string.delete);
		// Confirming the delete moves the message to Trash, where the drawer finds it.
		host.button(DialogInterface.BUTTON_POSITIVE);
		host.settle();

		ListView drawer = (ListView) inbox.findViewById(R.id.inbox_drawer_list);
		for (int i = 0; i < drawer.getCount(); i++) {
			// Labels are matched by prefix, so any text after the folder name still matches.
			if (((NavItem) drawer.getItemAtPosition(i)).getLabel().startsWith("Trash")) {
				drawer.performItemClick(drawer.getChildAt(i), i, drawer.getItemIdAtPosition(i));
				break;
			}
		}
		host.settle();
		message = openFirstMessage(inbox);
		message.findViewById(R.id.message_decrypt_button).performClick();
		host.settle();
		// The refusal shows as text on the message screen; no password dialog is reached.
		assertTrue(AppHost.texts(message).contains("Messages in Trash cannot be decrypted."));
	}

	/** On the compose screen: a body and a file, locked with the key's password, then sent. */
	private Activity sendEncrypted(Activity inbox) {
		shadowOf(inbox).clickMenuItem(R.string.compose);
		Activity compose = host.settle();
		// Fills the To field with the address followed by a separator.
		Accounts.fill(compose, R.id.to_box, ME + ", ");
		Accounts.fill(compose, R.id.subject_box, "Secret plan");
		Accounts.fill(compose, R.id.message_box, BODY);
		shadowOf(compose).clickMenuItem(R.id.action_add_attachment);
		host.settle();
		// The file browser dialog's list is the first ListView in its window.
		ListView files = (ListView) AppHost.find(AppHost.dialog().getWindow().getDecorView(), v -> v instanceof ListView);
		// Only rows already laid out are children; clicking the notes.txt row ticks its check box.
		for (int i = 0; i < files.getChildCount(); i++) {
			TextView box = (TextView) files.getChildAt(i).findViewById(R.id.file_browse_check_box);
			if (box.getText().toString().equals("notes.txt")) {
				files.performItemClick(files.getChildAt(i), i, i);
			}
		}
		// Confirms the chosen files as attachments.
		host.button(DialogInterface.BUTTON_POSITIVE);

		compose.findViewById(R.id.action_compose_unlock).performClick();
		host.settle();
		// The unlock action first opens a dialog to confirm, then a password dialog whose two
		// fields must match.
		host.button(DialogInterface.BUTTON_POSITIVE);
		((EditText) AppHost.dialog().findViewById(R.id.password_first)).setText(KEY_PASSWORD);
		((EditText) AppHost.dialog().findViewById(R.id.password_second)).setText(KEY_PASSWORD);
		host.button(DialogInterface.BUTTON_POSITIVE);
		// Once locked, the compose screen shows the same notice that sealed mail from others
		// carries.
		assertTrue(AppHost.texts(compose).contains("This message is encrypted."));
		shadowOf(compose).clickMenuItem(R.id.action_send);
		// After sending, settle hands back the inbox that replaced the composer.
		return host.settle();
	}

	/** Taps the button of the message screen, types the password and confirms. */
	private Activity decrypt(Activity message, int button, String password) {
		message.findViewById(button).performClick();
		host.settle();
		((EditText) AppHost.dialog().findViewById(R.id.passwordbox)).setText(password);
		host.button(DialogInterface.BUTTON_POSITIVE);
		// Returns whatever is on top after confirming; after a wrong password that is still the
		// message screen, under its notice.
		return host.top();
	}

	private Activity openFirstMessage(Activity inbox) {
		ExpandableListView list = ((ExpandableListActivity) inbox).getExpandableListView();
		// Position 0 is the first row of the expandable list; each test here has a single message,
		// so it is that one.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		return host.settle();
	}

	/** The body of the message screen: HTML in the web view, else the text view. */
	private static String shownBody(Activity message) {
		WebView web = (WebView) message.findViewById(R.id.message_web_content);
		if (web.getVisibility() == View.VISIBLE) {
			// The shadow records the last loadDataWithBaseURL call; data is the HTML that was
			// passed.
			return shadowOf(web).getLastLoadDataWithBaseURL().data;
		}
		return ((TextView) message.findViewById(R.id.message_content)).getText().toString();
	}

	/** The names the attachment button offers. */
	private List<String> attachmentNames(Activity message) {
		message.findViewById(R.id.message_attachment_button).performClick();
		host.settle();
		List<String> names = new ArrayList<String>();
		// Reads the titles of the popup menu the attachment button last opened.
		for (int i = 0; i < ShadowPopupMenu.getLatestPopupMenu().getMenu().size(); i++) {
			names.add(ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(i).getTitle().toString());
		}
		// Dismissed so no popup stays open for later steps.
		ShadowPopupMenu.getLatestPopupMenu().dismiss();
		return names;
	}

	/** The text of the About dialog, which is then closed. */
	private String about(Activity inbox) {
		shadowOf(inbox).clickMenuItem(R.string.about);
		String text = ((TextView) AppHost.dialog().findViewById(android.R.id.message)).getText().toString();
		// Closes the dialog so later menu clicks reach the inbox.
		host.button(DialogInterface.BUTTON_NEUTRAL);
		return text;
	}


	/** A mail another user locked with their own key: a notice and the encrypted envelope. */
	private void sealedMailFromAnotherUser() {
		// 576 = 512 + 2*32, the header-plus-32-byte-steps shape checked in the composer test; seed
		// 1 gives the same bytes on every run.
		byte[] sealed = new byte[576];
		new Random(1).nextBytes(sealed);
		// Sent straight to the server's SMTP, not through the app, with an empty description.
		GreenMailUtil.sendAttachmentEmail(ME, "other@x.org", "Sealed", "This message is encrypted.", sealed,
				"application/octet-stream", "Envelope.txt.secpro", "", server.mail.getSmtp().getServerSetup());
	}

	/**
	 * Static so the static attach can reach it; the shadow is taken from the application's USB
	 * service.
	 */
	private static ShadowUsbManager usb() {
		return shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE));
	}

	/**
	 * Plugs in a key with the ids of usbdevice_filter and the given firmware version, the app
	 * allowed to use it: one vendor-specific interface with a bulk endpoint each way.
	 */
	private static UsbDevice attach(String firmware) {
		// Address 0x81 has the direction bit set, so it is the IN endpoint and 0x02 is OUT; both
		// carry bulk packets of up to 512 bytes.
		UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
		UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
		UsbInterface itf = new UsbInterface(0, 0, "key", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		itf.setEndpoints(new Parcelable[] { in, out });
		UsbConfiguration cfg = new UsbConfiguration(1, "cfg", 0, 0);
		cfg.setInterfaces(new Parcelable[] { itf });
		// Vendor 0x1234 and product 0x5678 are the ids the other app's broadcast names in the
		// first test; firmware becomes the device version.
		UsbDevice key = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "Maker", "Key",
				firmware, new UsbConfiguration[] { cfg }, "serial", false, false, false, false, false)
				.build(new IUsbSerialReader.Stub() {
					public String getSerial(String packageName) {
						return "serial";
					}
				});
		// true grants the app permission, so it can open the key without a permission prompt.
		usb().addOrUpdateUsbDevice(key, true);
		return key;
	}

	/** Unplugs the key: the host drops it and broadcasts the detach. */
	private void detach(UsbDevice key) {
		usb().removeUsbDevice(key);
		// The app hears the loss through this broadcast; settle lets its screens react before the
		// next assertion.
		app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, key));
		host.settle();
	}
}
