/*
 * End-to-end tests of writing mail. setUp starts a GreenMail server with one user and walks the
 * app through manual IMAPS setup, leaving the inbox screen on top. Each test drives screens with
 * menu clicks and taps through AppHost and waits with host.until on rows in the app's SQLite
 * store, since a sent or outbox row appears some time after the tap. It then checks the server's
 * received messages, toasts and notifications. The helpers find list rows by the texts their
 * adapter views show, read the store directly, and take recipients and attachments out of received
 * MIME messages.
 */
package qualerex.emailpro.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MailDateFormat;
import jakarta.mail.internet.MimeMessage;

import com.icegreen.greenmail.util.GreenMailUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import qualerex.emailpro.com.chips.RecipientEditTextView;

/**
 * Compose and send, from the app's start with an IMAPS account on the GreenMail server: new mail,
 * contacts, attachments, drafts, a failed send, shares into the app, reply and forward.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ComposeTest {

	private MailServer server;
	private AppHost host;
	private Activity inbox;

	@Before
	public void setUp() {
		// A fresh server for each test, stopped in tearDown, so messages received in one test
		// never reach the next.
		server = new MailServer();
		server.user("me@x.org", "secret");
		// A plain SMTP port logs in with the part of the address before "@".
		server.mail.setUser("me@localhost", "me", "secret");
		// The device's external storage is in place, as on a phone.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A new process starts in the Inbox; Robolectric keeps the folder a test before opened (Outbox).
		InboxList.currentFolderName = "Inbox";
		// The host is built after the storage and folder settings, so the first launch sees them.
		host = new AppHost();
		// inbox stays the screen on which compose() opens the menu, even when another screen is on
		// top.
		inbox = Accounts.manualSetup(host, server, "me@x.org", "secret", true);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void newMailIsSentStoredAndNotified() throws Exception {
		// The account's signature, as its settings screen stores it.
		RuntimeEnvironment.getApplication().getSharedPreferences("me@x.org", Context.MODE_PRIVATE).edit()
				.putString("signatureName", "Regards, Me").commit();
		ComposeMail compose = compose();
		// Sending before any recipient is entered only shows the no-recipient toast.
		shadowOf(compose).clickMenuItem(R.id.action_send);
		host.settle();
		assertEquals(compose.getString(R.string.no_recipient), ShadowToast.getTextOfLatestToast());

		// Each typed address is followed by a space; getRecipients later reads such entries back
		// with a trailing comma.
		type(compose, R.id.to_box, "you@y.org ");
		// Cc from the phone's contacts: "an" suggests Ann's address, which the user picks.
		RecipientEditTextView cc = (RecipientEditTextView) compose.findViewById(R.id.cc_box);
		cc.append("an");
		// Settling lets the filtering for "an" run before the dropdown is shown.
		host.settle();
		// Robolectric keeps the window's visibility GONE, so the filter cannot open the dropdown itself.
		cc.showDropDown();
		tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView(), "ann@y.org");
		type(compose, R.id.subject_box, "Hello");
		type(compose, R.id.message_box, "Body text");
		// texts() includes field contents, so a shown text that is exactly the signature after a
		// newline is found before anything is sent.
		assertTrue(AppHost.texts(compose).contains("\nRegards, Me"));
		shadowOf(compose).clickMenuItem(R.id.action_send);
		// Steps the host for up to 10 s until the store's sent table holds a row with the subject.
		host.until(() -> rows("sent", "Hello") == 1, 10000);

		MimeMessage mail = received("you@y.org");
		assertEquals("Hello", mail.getSubject());
		assertEquals("you@y.org", mail.getRecipients(Message.RecipientType.TO)[0].toString());
		assertEquals("ann@y.org", mail.getRecipients(Message.RecipientType.CC)[0].toString());
		String body = GreenMailUtil.getBody(mail);
		// The typed body and the signature reach the server joined by <br/>.
		assertTrue(body, body.contains("Body text<br/>Regards, Me"));
		assertEquals(inbox.getString(R.string.message_sent), notificationText());
		// After the send the compose screen has closed and the folder list is on top again.
		assertTrue(host.top() instanceof InboxList);
	}

	@Test
	public void contactsPickedOnTheContactsScreenFillToAndCc() {
		ComposeMail compose = compose();
		// The To button opens ContactsList. Tapping a row picks its address, and the action bar's
		// done view returns to the compose screen.
		compose.findViewById(R.id.to_image_button).performClick();
		Activity contacts = host.settle();
		assertTrue(contacts instanceof ContactsList);
		tap((ListView) contacts.findViewById(R.id.contacts_list_view_items), "ann@y.org");
		contacts.getActionBar().getCustomView().findViewById(R.id.action_contacts_done).performClick();
		assertEquals(compose, host.settle());

		compose.findViewById(R.id.cc_image_button).performClick();
		contacts = host.settle();
		tap((ListView) contacts.findViewById(R.id.contacts_list_view_items), "bob@y.org");
		// Back on the contacts screen also hands the picked address to the Cc field.
		contacts.onBackPressed();
		host.settle();
		// getRecipients ends every address with a comma; Cc holds only bob, picked on the second
		// visit.
		assertEquals("ann@y.org,", ComposeMail.getRecipients(compose.toBox));
		assertEquals("bob@y.org,", ComposeMail.getRecipients(compose.ccBox));
	}

	@Test
	public void filesAttachedThroughTheBrowserAreListedRemovedAndSent() throws Exception {
		file("notes.txt", "my notes");
		file("plan.txt", "my plan");
		ComposeMail compose = compose();
		type(compose, R.id.to_box, "you@y.org ");
		type(compose, R.id.subject_box, "Files");
		attach(compose, "notes.txt", "plan.txt");

		// This menu item lists the attachments in a dialog whose rows each have a remove view.
		shadowOf(compose).clickMenuItem(R.id.action_attachment);
		AlertDialog list = (AlertDialog) AppHost.dialog();
		View row = row(list.getListView(), "plan.txt");
		row.findViewById(R.id.attachment_remove).performClick();
		assertEquals(1, list.getListView().getAdapter().getCount());
		// Only notes.txt remains, so the sent message carries one named part.
		list.dismiss();

		shadowOf(compose).clickMenuItem(R.id.action_send);
		host.until(() -> rows("sent", "Files") == 1, 10000);
		List<String> names = attachments(received("you@y.org"));
		assertEquals("[notes.txt: my notes]", names.toString());
	}

	@Test
	public void backAsksToSaveAndPauseSavesOnce() throws Exception {
		ComposeMail compose = compose();
		type(compose, R.id.subject_box, "Dropped");
		// Back shows the save-to-drafts dialog. Its negative button drops the message and its
		// positive one stores it; both return to the inbox.
		compose.onBackPressed();
		assertTrue(AppHost.texts(compose).contains(compose.getString(R.string.save_to_drafts_notice)));
		assertTrue(host.button(DialogInterface.BUTTON_NEGATIVE) instanceof InboxList);
		assertEquals(0, rows("drafts", "Dropped"));

		compose = compose();
		type(compose, R.id.subject_box, "Kept");
		compose.onBackPressed();
		assertTrue(host.button(DialogInterface.BUTTON_POSITIVE) instanceof InboxList);
		assertEquals(compose.getString(R.string.message_saved_to_drafts), ShadowToast.getTextOfLatestToast());
		assertEquals(1, rows("drafts", "Kept"));

		compose = compose();
		type(compose, R.id.subject_box, "Paused");
		type(compose, R.id.message_box, "first");
		// Leaving pauses the compose screen, which stores the draft. The second pause updates that
		// row rather than adding one, and type() appends, so the body becomes "first and second".
		host.leaveAndReturn();
		assertEquals("first", field("drafts", "Paused", "messageContent"));
		type(compose, R.id.message_box, " and second");
		host.leaveAndReturn();
		assertEquals(1, rows("drafts", "Paused"));
		assertEquals("first and second", field("drafts", "Paused", "messageContent"));

		// A save refused for an attachment over 5 MB; without it, a body over 1 MB is refused
		// for its own reason.
		StringBuilder big = new StringBuilder(large());
		// large() is exactly 1,100,000 characters, and doubling gives 2,200,000, 4,400,000 and
		// then 8,800,000, the first length not under 5,400,000. big.txt thus holds 8.8 MB of
		// ASCII.
		while (big.length() < 5400000) {
			big.append(big);
		}
		file("big.txt", big.toString());
		attach(compose, "big.txt");
		host.leaveAndReturn();
		assertEquals(compose.getString(R.string.attachment_too_large), ShadowToast.getTextOfLatestToast());
		shadowOf(compose).clickMenuItem(R.id.action_attachment);
		// The attachment is removed before the large body is typed, so the second refusal comes
		// from the body alone.
		row(((AlertDialog) AppHost.dialog()).getListView(), "big.txt").findViewById(R.id.attachment_remove).performClick();
		type(compose, R.id.message_box, large());
		host.leaveAndReturn();
		assertEquals(compose.getString(R.string.message_is_too_large), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void draftReopensWithItsFieldsAndIsSavedAgainOrSent() throws Exception {
		ComposeMail compose = compose();
		type(compose, R.id.to_box, "you@y.org ");
		type(compose, R.id.cc_box, "bob@y.org ");
		type(compose, R.id.subject_box, "Plan");
		type(compose, R.id.message_box, "first");
		file("notes.txt", "my notes");
		attach(compose, "notes.txt");
		compose.onBackPressed();
		// Saving through the dialog creates the draft that the rest of the test reopens.
		host.button(DialogInterface.BUTTON_POSITIVE);

		// The folder drawer lists Drafts with the count of its one saved draft.
		tap((ListView) host.top().findViewById(R.id.inbox_drawer_list), "Drafts (1)");
		host.settle();
		// A message opened from Drafts comes back as a compose screen holding the stored fields.
		compose = (ComposeMail) open("Plan");
		assertEquals("you@y.org,", ComposeMail.getRecipients(compose.toBox));
		assertEquals("bob@y.org,", ComposeMail.getRecipients(compose.ccBox));
		assertEquals("Plan", compose.subjectBox.getText().toString());
		assertEquals("first", compose.messageBox.getText().toString());
		shadowOf(compose).clickMenuItem(R.id.action_attachment);
		row(((AlertDialog) AppHost.dialog()).getListView(), "notes.txt");
		AppHost.dialog().dismiss();
		// A body over 1 MB is not stored, and the stored draft stays as it was.
		type(compose, R.id.message_box, large());
		compose.onBackPressed();
		host.button(DialogInterface.BUTTON_POSITIVE);
		assertEquals(compose.getString(R.string.message_is_too_large), ShadowToast.getTextOfLatestToast());
		assertEquals("first", field("drafts", "Plan", "messageContent"));

		// Reopening shows the stored "first", so appending " and more" gives "first and more",
		// saved over the same row.
		compose = (ComposeMail) open("Plan");
		type(compose, R.id.message_box, " and more");
		compose.onBackPressed();
		host.button(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, rows("drafts", "Plan"));
		assertEquals("first and more", field("drafts", "Plan", "messageContent"));

		compose = (ComposeMail) open("Plan");
		shadowOf(compose).clickMenuItem(R.id.action_send);
		host.until(() -> rows("sent", "Plan") == 1, 10000);
		MimeMessage mail = received("you@y.org");
		assertEquals("bob@y.org", mail.getRecipients(Message.RecipientType.CC)[0].toString());
		// The saved body reaches the server followed by the text asserted here; this test stores
		// no signature for the account.
		assertTrue(GreenMailUtil.getBody(mail).contains("first and more<br/>Sent from Email Pro<br/><br/><br/>"));
		assertEquals("[notes.txt: my notes]", attachments(mail).toString());
	}

	@Test
	public void sendWithTheServerDownEndsInOutboxAndItsNotificationOpensIt() throws Exception {
		ComposeMail compose = compose();
		type(compose, R.id.to_box, "you@y.org ");
		type(compose, R.id.subject_box, "Unsent");
		type(compose, R.id.message_box, "Later");
		// With the server stopped the send fails: the message is kept in the outbox table and
		// never reaches sent.
		server.stop();
		shadowOf(compose).clickMenuItem(R.id.action_send);
		host.until(() -> rows("outbox", "Unsent") == 1, 10000);
		assertEquals(0, rows("sent", "Unsent"));
		String failure = notificationText();
		assertFalse(failure, failure.equals(compose.getString(R.string.message_sent)));

		// Firing the notification's PendingIntent records an activity start, which the next settle
		// follows to the folder list showing Outbox.
		latestNotification().contentIntent.send();
		Activity outbox = host.settle();
		assertEquals("Outbox", InboxList.currentFolderName);
		assertTrue(AppHost.texts(outbox).toString(), AppHost.texts(outbox).contains("Unsent"));
	}

	@Test
	public void sharesAndMailtoLinksOpenAPrefilledComposeScreen() throws Exception {
		ArrayList<Uri> files = new ArrayList<Uri>();
		files.add(Uri.fromFile(file("notes.txt", "my notes")));
		files.add(Uri.fromFile(file("plan.txt", "my plan")));
		Intent many = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
				.putExtra(Intent.EXTRA_EMAIL, new String[] { "you@y.org" }).putExtra(Intent.EXTRA_SUBJECT, "Shared")
				.putExtra(Intent.EXTRA_TEXT, "Two files").putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
		// These intents carry no component, so AppHost resolves each one through the package
		// manager to the app's activity that declares it.
		ComposeMail compose = (ComposeMail) host.start(many);
		assertEquals("you@y.org,", ComposeMail.getRecipients(compose.toBox));
		assertEquals("Shared", compose.subjectBox.getText().toString());
		assertEquals("Two files", compose.messageBox.getText().toString());
		assertFalse(compose.ccBox.isEnabled());
		shadowOf(compose).clickMenuItem(R.id.action_send);
		host.until(() -> rows("sent", "Shared") == 1, 10000);
		assertEquals("[notes.txt: my notes, plan.txt: my plan]", attachments(received("you@y.org")).toString());

		Intent one = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, "One")
				.putExtra(Intent.EXTRA_STREAM, files.get(1));
		compose = (ComposeMail) host.start(one);
		assertEquals("One", compose.subjectBox.getText().toString());
		shadowOf(compose).clickMenuItem(R.id.action_attachment);
		row(((AlertDialog) AppHost.dialog()).getListView(), "plan.txt");

		// No address, and a file that another app hands over as a content URI.
		Uri report = Uri.parse("content://files.example/docs/report.txt");
		// The resolver's shadow answers this URI with the given stream; the attachment is named
		// after the URI's last path segment.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(report,
				new ByteArrayInputStream("my report".getBytes("UTF-8")));
		// An empty EXTRA_EMAIL leaves To empty, so an address is typed before sending.
		Intent content = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_EMAIL, new String[0])
				.putExtra(Intent.EXTRA_SUBJECT, "Report").putExtra(Intent.EXTRA_STREAM, report);
		compose = (ComposeMail) host.start(content);
		type(compose, R.id.to_box, "rex@y.org ");
		shadowOf(compose).clickMenuItem(R.id.action_send);
		host.until(() -> rows("sent", "Report") == 1, 10000);
		assertEquals("[report.txt: my report]", attachments(received("rex@y.org")).toString());

		// A bare mailto: URI carries no address, so the recipient comes from EXTRA_EMAIL.
		Intent mailto = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
				.putExtra(Intent.EXTRA_EMAIL, new String[] { "ann@y.org" }).putExtra(Intent.EXTRA_TEXT, "Hi Ann");
		compose = (ComposeMail) host.start(mailto);
		assertEquals("ann@y.org,", ComposeMail.getRecipients(compose.toBox));
		assertEquals("Hi Ann", compose.messageBox.getText().toString());

		// A mailto link starts the app, which hands it on to the compose screen.
		Intent link = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:zed@y.org"))
				.setClass(RuntimeEnvironment.getApplication(), FirstActivity.class);
		compose = (ComposeMail) host.start(link);
		assertEquals("zed@y.org,", ComposeMail.getRecipients(compose.toBox));
	}

	/**
	 * The message is put straight into the user's mailbox rather than sent over SMTP, so
	 * received() never lists it.
	 */
	@Test
	public void replyQuotesTheOriginalAndForwardCarriesItsAttachments() throws Exception {
		// Its text part is marked inline and has no file name.
		server.mail.getUserManager().getUser("me@x.org").deliver(GreenMailUtil.newMimeMessage("Date: "
				+ new MailDateFormat().format(new java.util.Date()) + "\r\nFrom: boss@z.org\r\nTo: me@x.org\r\nSubject: Budget\r\n"
				+ "Content-Type: multipart/mixed; boundary=b\r\n\r\n--b\r\nContent-Type: text/plain\r\n"
				+ "Content-Disposition: inline\r\n\r\nOriginal text\r\n--b\r\nContent-Type: text/plain; name=figures.txt\r\n"
				+ "Content-Disposition: attachment; filename=figures.txt\r\n\r\nthe figures\r\n--b--\r\n"));
		// Refresh fetches the delivered message over IMAPS; the test waits for its row in the
		// inbox table.
		shadowOf(inbox).clickMenuItem(R.string.inbox_refresh);
		host.until(() -> rows("inbox", "Budget") == 1, 10000);

		Activity message = open("Budget");
		shadowOf(message).clickMenuItem(R.string.reply);
		ComposeMail compose = (ComposeMail) host.settle();
		assertEquals("Re: Budget", compose.subjectBox.getText().toString());
		assertEquals("boss@z.org,", ComposeMail.getRecipients(compose.toBox));
		// The quote sits in forwardedContent, apart from the message box the reply is typed into.
		String quoted = compose.forwardedContent.getText().toString();
		assertTrue(quoted, quoted.contains("-------- Original Message --------") && quoted.contains("Original text"));
		type(compose, R.id.message_box, "Agreed");
		shadowOf(compose).clickMenuItem(R.id.action_send);
		host.until(() -> rows("sent", "Re: Budget") == 1, 10000);
		String reply = GreenMailUtil.getBody(received("boss@z.org"));
		assertTrue(reply, reply.contains("Agreed") && reply.contains("Original Message") && reply.contains("Original text"));

		message = open("Budget");
		shadowOf(message).clickMenuItem(R.string.forward);
		compose = (ComposeMail) host.settle();
		assertEquals("Fwd: Budget", compose.subjectBox.getText().toString());
		type(compose, R.id.to_box, "you@y.org ");
		shadowOf(compose).clickMenuItem(R.id.action_send);
		host.until(() -> rows("sent", "Fwd: Budget") == 1, 20000);
		MimeMessage forward = received("you@y.org");
		assertTrue(GreenMailUtil.getBody(forward).contains("Original text"));
		// Only parts with a file name are listed, so the inline original text is in the body but
		// not here.
		assertEquals("[figures.txt: the figures]", attachments(forward).toString());
	}

	/** Opens the message the list of the screen on top shows with the subject. */
	private Activity open(String subject) {
		// Group views are built fresh through the adapter rather than read off the screen, and the
		// click uses the flat position of the matched group. When nothing matches, the error lists
		// every text seen.
		ExpandableListView list = ((InboxList) host.top()).getExpandableListView();
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
			View row = list.getExpandableListAdapter().getGroupView(i, false, null, list);
			if (AppHost.allTexts(row).contains(subject)) {
				list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(i)),
						list.getExpandableListAdapter().getGroupId(i));
				return host.settle();
			}
			shown.addAll(AppHost.allTexts(row));
		}
		throw new AssertionError(subject + " not listed in " + InboxList.currentFolderName + " " + shown);
	}

	/** Picks the files in the file browser of the compose screen and confirms. */
	private void attach(ComposeMail compose, String... names) {
		shadowOf(compose).clickMenuItem(R.id.action_add_attachment);
		AlertDialog browser = (AlertDialog) AppHost.dialog();
		// The browser's file list is the first ListView in the dialog's window.
		ListView files = (ListView) AppHost.find(browser.getWindow().getDecorView(), v -> v instanceof ListView);
		for (String name : names) {
			tap(files, name);
		}
		browser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
	}

	private ComposeMail compose() {
		// The menu is always opened on the setup's inbox screen, whichever screen is on top.
		shadowOf(inbox).clickMenuItem(R.string.compose);
		return (ComposeMail) host.settle();
	}

	/** A text of over 1 MB. */
	private static String large() {
		StringBuilder text = new StringBuilder();
		// "a line of a long text\n" is 22 characters, so 50,000 of them give exactly 1,100,000,
		// just over the 1,048,576 of 1 MB.
		while (text.length() < 1100000) {
			text.append("a line of a long text\n");
		}
		return text.toString();
	}

	/** Types at the end of the field, as the keyboard does. */
	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).append(text);
	}

	/** A file in the device's external storage, where the file browser starts. */
	private static File file(String name, String text) throws Exception {
		// Robolectric's external storage directory, which setUp reports as mounted.
		File file = new File(Environment.getExternalStorageDirectory(), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return file;
	}

	/** The position of the list row that shows the text. */
	private static int position(AbsListView list, String text) {
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built by getView with no recycled view, so its texts do not depend on
			// what the list has laid out.
			List<String> texts = AppHost.allTexts(list.getAdapter().getView(i, null, list));
			if (texts.contains(text)) {
				return i;
			}
			shown.addAll(texts);
		}
		throw new AssertionError(text + " not listed in " + shown);
	}

	/** The list row that shows the text. */
	private static View row(AbsListView list, String text) {
		return list.getAdapter().getView(position(list, text), null, list);
	}

	/** Taps the list row that shows the text. */
	private static void tap(AbsListView list, String text) {
		int i = position(list, text);
		// row() builds a second view for the same position, and the click passes it with the
		// adapter's item id.
		list.performItemClick(row(list, text), i, list.getAdapter().getItemId(i));
	}


	/** A column of the row with the subject in a table of the app's store. */
	private static String field(String table, String subject, String column) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				RuntimeEnvironment.getApplication().getDatabasePath("afdiskemaildb").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		// The subject is a bound argument, but table and column are pasted into the SQL, so column
		// may be an expression such as COUNT(*). With no matching row the result is null.
		Cursor cursor = db.rawQuery("SELECT " + column + " FROM " + table + " WHERE messageSubject = ?",
				new String[] { subject });
		String value = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		db.close();
		return value;
	}

	/** Rows with the subject in a table of the app's store. */
	private static int rows(String table, String subject) {
		// COUNT(*) always yields one row, so field never returns null here.
		return Integer.parseInt(field(table, subject, "COUNT(*)"));
	}

	/** The message the server delivered to the address. */
	private MimeMessage received(String address) throws Exception {
		// The first message, in the order the server received them, that lists the address among
		// all its recipients.
		for (MimeMessage mail : server.mail.getReceivedMessages()) {
			for (jakarta.mail.Address to : mail.getAllRecipients()) {
				if (to.toString().equals(address)) {
					return mail;
				}
			}
		}
		throw new AssertionError("nothing received for " + address);
	}

	/** "name: content" of each attached file. */
	private static List<String> attachments(MimeMessage mail) throws Exception {
		List<String> files = new ArrayList<String>();
		// Every mail checked here must be multipart; parts without a file name, such as an inline
		// body, are skipped.
		Multipart parts = (Multipart) mail.getContent();
		for (int i = 0; i < parts.getCount(); i++) {
			Part part = parts.getBodyPart(i);
			if (part.getFileName() != null) {
				files.add(part.getFileName() + ": " + GreenMailUtil.getBody(part));
			}
		}
		return files;
	}

	private static Notification latestNotification() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> all = shadowOf(manager).getAllNotifications();
		// The most recently posted notification; with none posted the list is empty and get
		// throws.
		return all.get(all.size() - 1);
	}

	private static String notificationText() {
		// The EXTRA_TEXT the notification was built with, which the tests compare with the app's
		// message-sent string.
		return latestNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}
}
