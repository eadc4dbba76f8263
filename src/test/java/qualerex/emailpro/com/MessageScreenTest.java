/*
 * Drives the message screen under Robolectric against a local mail server. Each test delivers raw
 * MIME text through the GreenMail user, sets the account up with Accounts.manualSetup, taps the
 * message's row in the list, and then checks what the screen shows or which screen or outside
 * intent it leads to. JUnit makes a new instance for every test, so the server, its user and the
 * AppHost are fresh each time, and the server is stopped after each one. Every tap or click in the
 * helpers is followed by host.settle(), which returns the screen then on top, so each check reads
 * the screen the action led to. Intents the app sends out of itself are read from host.outside,
 * oldest first.
 */
package qualerex.emailpro.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.mail.internet.MailDateFormat;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowPopupMenu;

/** The message screen's jobs, each from the app's start with a message tapped in the list. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MessageScreenTest {

	/**
	 * Serves as the account's address and its login. The To and Cc lists on the screen must leave
	 * this address out.
	 */
	private static final String ME = "me@example.test";
	/** A picture of one pixel, in base64. */
	private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
	private final MailServer server = new MailServer();
	/**
	 * GreenMail's setUser takes the address, the login and the password. The same three are later
	 * given to Accounts.manualSetup in start().
	 */
	private final GreenMailUser user = server.mail.setUser(ME, ME, "secret");
	private final AppHost host = new AppHost();

	@After
	public void stop() {
		// Stops the server this test instance made, so the next test's new server starts on its
		// own.
		server.stop();
	}

	@Test
	public void headersAndPlainBody() {
		// deliver returns the Date header's time cut to whole seconds, which lets it be compared
		// with the shown date further down.
		Date date = deliver(1, "From: Ann Smith <ann@example.test>\r\nTo: " + ME + ", bob@example.test\r\n"
				+ "Cc: cat@example.test, dan@example.test\r\nSubject: Hello\r\n\r\nPlain body text\r\n");
		MessageActivity screen = (MessageActivity) open(start(), "Hello");

		assertEquals("Hello", text(screen, R.id.message_subject));
		assertEquals("Ann Smith", text(screen, R.id.message_sender).trim());
		assertEquals("ann@example.test", text(screen, R.id.message_sender_address));
		// The screen formats the Date header in the local zone. This matches exactly only because
		// deliver dropped the milliseconds.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date), text(screen, R.id.message_date));
		assertEquals("Plain body text", text(screen, R.id.message_content).trim());
		// A plain text/plain body goes to the text view, and the web view stays hidden.
		assertEquals(View.GONE, screen.webView.getVisibility());

		// The To and Cc groups open to their addresses; the account's own one is left out.
		ExpandableListView toCc = (ExpandableListView) screen.findViewById(R.id.message_to_cc_list);
		// Tapping the group headers expands them, so the addresses become child rows that
		// AppHost.texts can see.
		tap(toCc, screen.getString(R.string.to));
		tap(toCc, screen.getString(R.string.cc));
		List<String> texts = AppHost.texts(screen);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("bob@example.test", "cat@example.test", "dan@example.test")));
		assertFalse(texts.contains(ME));
	}

	@Test
	public void htmlBodyInWebView() {
		deliver(1, "From: bob@example.test\r\nSubject: Html\r\nContent-Type: text/html\r\n\r\n<p>Some <b>bold</b> text</p>\r\n");
		MessageActivity screen = (MessageActivity) open(start(), "Html");

		assertEquals(View.VISIBLE, screen.webView.getVisibility());
		assertEquals(View.GONE, screen.contentView.getVisibility());
		// The HTML body reaches the web view through loadDataWithBaseURL unchanged, apart from the
		// whitespace around it.
		assertEquals("<p>Some <b>bold</b> text</p>", shadowOf(screen.webView).getLastLoadDataWithBaseURL().data.trim());
	}

	@Test
	public void largeBodyDownloadedThenReadFromItsFile() {
		StringBuilder body = new StringBuilder();
		// The loop stops at the first length of 1,100,000 or more. Each line is 24 characters, so
		// it runs 45,834 times and gives 1,100,016 characters. The test depends on this being
		// large enough for the store to keep a placeholder instead of the body.
		while (body.length() < 1100000) {
			body.append("a line of a large body\r\n");
		}
		deliver(1, "From: carl@example.test\r\nSubject: Large\r\n\r\n" + body);
		MessageActivity screen = (MessageActivity) open(start(), "Large");

		// The store keeps a placeholder and no file: the original content is offered.
		assertTrue(AppHost.texts(screen).contains(screen.getString(R.string.message_cannot_be_displayed)));
		assertEquals(screen.getString(R.string.download_orig_content), text(screen, R.id.message_large_option));
		// Asks to download the original content; yes() confirms the dialog and waits for the
		// download.
		screen.largeMailOption.performClick();
		yes();
		// The body's CRLF line ends come back as "\n" in the text view.
		assertTrue(text(screen, R.id.message_content).startsWith("a line of a large body\n"));
		assertEquals(View.GONE, screen.largeMailOption.getVisibility());

		// Opened again, the body is read back from the file the download left.
		screen.onBackPressed();
		// After Back, settle returns the message list, and the same message is opened from it
		// again.
		MessageActivity again = (MessageActivity) open(host.settle(), "Large");
		assertTrue(text(again, R.id.message_content).startsWith("a line of a large body\n"));
		assertEquals(View.GONE, again.largeMailOption.getVisibility());
	}

	@Test
	public void attachmentDownloadedAndOfferedToOpen() throws Exception {
		// A multipart/mixed message with a text body and two parts marked as attachments with
		// filenames.
		deliver(1, "From: ann@example.test\r\nSubject: Files\r\nContent-Type: multipart/mixed; boundary=b\r\n\r\n"
				+ "--b\r\nContent-Type: text/plain\r\n\r\nSee the files\r\n"
				+ "--b\r\nContent-Type: text/plain; name=notes.txt\r\nContent-Disposition: attachment; filename=notes.txt\r\n\r\nThe notes\r\n"
				+ "--b\r\nContent-Type: application/pdf; name=plan.pdf\r\nContent-Disposition: attachment; filename=plan.pdf\r\n\r\n%PDF\r\n"
				+ "--b--\r\n");
		MessageActivity screen = (MessageActivity) open(start(), "Files");

		PopupMenu popup = attachments(screen);
		// Only the two attachment parts are offered, in their order in the message; the text part
		// is the body.
		assertEquals(2, popup.getMenu().size());
		assertEquals("notes.txt", popup.getMenu().getItem(0).getTitle());
		assertEquals("plan.pdf", popup.getMenu().getItem(1).getTitle());
		// Calling the popup's listener stands for tapping the first item. The settle lets the
		// download and its notification happen.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
		host.settle();

		// The download is saved under the public Downloads directory with the part's filename.
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "notes.txt");
		assertEquals("The notes", new String(Files.readAllBytes(saved.toPath())).trim());
		assertOpens(screen, "notes.txt", saved, "text/*");
	}

	@Test
	public void inlineImageShownInHtml() {
		// A multipart/related message whose HTML refers to the image by Content-ID, with the image
		// given inline as base64.
		deliver(1, "From: ann@example.test\r\nSubject: Logo\r\nContent-Type: multipart/related; boundary=b\r\n\r\n"
				+ "--b\r\nContent-Type: text/html\r\nContent-Disposition: inline\r\n\r\n<p>Our logo <img src=\"cid:logo.png@x\"></p>\r\n"
				+ "--b\r\nContent-Type: image/png; name=logo.png\r\nContent-ID: <logo.png@x>\r\n"
				+ "Content-Disposition: inline; filename=logo.png\r\nContent-Transfer-Encoding: base64\r\n\r\n" + PNG + "\r\n"
				+ "--b--\r\n");
		MessageActivity screen = (MessageActivity) open(start(), "Logo");

		PopupMenu popup = attachments(screen);
		// The image part is the only attachment, so item 0 fetches it.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
		host.settle();

		// The picture is fetched, the HTML points at it and it leaves the attachment list.
		String html = shadowOf(screen.webView).getLastLoadDataWithBaseURL().data;
		String path = html.substring(html.indexOf("file://") + 7, html.indexOf("\"></p>"));
		// Only the cid: reference was replaced; the rest of the HTML is unchanged.
		assertEquals("<p>Our logo <img src=\"file://" + path + "\"></p>", html.trim());
		assertTrue(new File(path).length() > 0);
		// Once fetched, the image leaves the attachment list; it was the only one, so the button
		// is hidden.
		assertEquals(View.GONE, screen.findViewById(R.id.message_attachment_button).getVisibility());
	}

	@Test
	public void storedAttachmentSaved() throws Exception {
		// Creates the account so that the later shares have an account to send from.
		start();
		// A sent message goes to Sent and one the server did not take stays in Outbox, each with
		// its attachment stored. The send is only how they come about (its login is the compose
		// screen's job), so the server takes any login.
		server.mail.getUserManager().setAuthRequired(false);
		send("agenda.txt", "Agenda");
		// With SMTP stopped, the second send cannot be delivered, so that message stays in Outbox.
		server.mail.getSmtp().stopService();
		Activity list = send("minutes.txt", "Minutes");

		// Each entry holds the drawer label to tap, the subject to open and the attachment's
		// filename.
		String[][] stored = { { list.getString(R.string.sent), "Agenda", "agenda.txt" },
				{ list.getString(R.string.outbox), "Minutes", "minutes.txt" } };
		for (String[] message : stored) {
			// The drawer row shows its count too, such as "Sent (1)", which tap matches through
			// its " (" rule.
			tap((ListView) list.findViewById(R.id.inbox_drawer_list), message[0]);
			MessageActivity screen = (MessageActivity) open(list, message[1]);
			PopupMenu popup = attachments(screen);
			assertEquals(message[2], popup.getMenu().getItem(0).getTitle());
			shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
			host.settle();

			File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), message[2]);
			// The file must hold exactly what send wrote, "The " followed by the subject, with
			// nothing trimmed.
			assertEquals("The " + message[1], new String(Files.readAllBytes(saved.toPath())));
			assertOpens(screen, message[2], saved, "text/*");
			// Goes back to the list before the next folder is tapped in the drawer.
			screen.onBackPressed();
			host.settle();
		}
		// The first download's notification still opens its file, unless the second one drew the
		// same random id and took its place.
		List<String> titles = new ArrayList<String>();
		// Collects the title of every notification still posted. This is later used to tell
		// whether both downloads kept their own notification.
		for (Notification notification : shadowOf((NotificationManager) list.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			titles.add(String.valueOf(shadowOf(notification).getContentTitle()));
		}
		if (titles.containsAll(Arrays.asList("agenda.txt", "minutes.txt"))) {
			assertOpens(list, "agenda.txt", new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "agenda.txt"), "text/*");
		}
	}

	@Test
	public void replyReplyAllForward() {
		deliver(1, "From: Ann Smith <ann@example.test>\r\nTo: " + ME + ", bob@example.test\r\n"
				+ "Cc: cat@example.test\r\nSubject: Plans\r\n\r\nShall we meet?\r\n");
		MessageActivity screen = (MessageActivity) open(start(), "Plans");

		// Parallel arrays: index i holds the menu item to click, the subject the composer should
		// get and the To text it should get. The menu items use these string resources as their
		// ids.
		int[] items = { R.string.reply, R.string.reply_all, R.string.forward };
		String[] subjects = { "Re: Plans", "Re: Plans", "Fwd: Plans" };
		// Reply goes to the sender only. Reply all adds the other To and Cc addresses but not the
		// account's own. Forward leaves To empty.
		String[] recipients = { "ann@example.test", "ann@example.test bob@example.test cat@example.test", "" };
		for (int i = 0; i < items.length; i++) {
			shadowOf(screen).clickMenuItem(items[i]);
			ComposeMail compose = (ComposeMail) host.settle();
			assertEquals(subjects[i], compose.subjectBox.getText().toString());
			assertEquals(recipients[i], compose.toBox.getText().toString().trim());
			// Every choice quotes the original under a header that starts with its subject,
			// followed by a blank line and then the body.
			String quoted = compose.forwardedContent.getText().toString();
			assertTrue(quoted, quoted.contains("-------- Original Message --------\nSubject: Plans\n"));
			assertTrue(quoted.contains("\n\nShall we meet?"));
			// After the composer is left, the message screen must be on top again for the next
			// menu item.
			leave(compose);
			assertSame(screen, host.top());
		}
	}

	@Test
	public void deleteMoveRestoreAndNext() {
		// Dated 3, 2 and 1 minutes back, so the list shows them newest first: Third, Second,
		// First.
		deliver(3, "From: ann@example.test\r\nSubject: First\r\n\r\nOne\r\n");
		deliver(2, "From: bob@example.test\r\nSubject: Second\r\n\r\nTwo\r\n");
		deliver(1, "From: cat@example.test\r\nSubject: Third\r\n\r\nThree\r\n");
		Activity list = start();
		// Creates the folder Work. The dialog's custom view holds the name field as its first
		// child.
		shadowOf(list).clickMenuItem(R.string.create_folder);
		((EditText) ((ViewGroup) AppHost.dialog().findViewById(android.R.id.custom)).getChildAt(0)).setText("Work");
		yes();
		ListView drawer = (ListView) list.findViewById(R.id.inbox_drawer_list);

		// The list shows Third, Second, First: next from the last one starts again at the top.
		Activity screen = open(list, "First");
		// First is the last row, so Next wraps to the top row.
		shadowOf(screen).clickMenuItem(R.id.action_next);
		screen = host.settle();
		assertEquals("Third", text(screen, R.id.message_subject));

		// Deleted, the message goes to Trash and the next one shows.
		shadowOf(screen).clickMenuItem(R.string.delete);
		yes();
		screen = host.top();
		assertEquals("Second", text(screen, R.id.message_subject));

		// Moved to the folder, likewise; back on the list, it shows what is left.
		shadowOf(screen).clickMenuItem(R.string.move_to);
		// The move dialog lists the folders, and Work is picked.
		pick("Work");
		screen = host.top();
		assertEquals("First", text(screen, R.id.message_subject));
		screen.onBackPressed();
		host.settle();
		// Only First remains in the Inbox: Third went to Trash and Second went to Work.
		assertEquals(Arrays.asList("First"), subjects(list));
		tap(drawer, "Work");
		assertEquals(Arrays.asList("Second"), subjects(list));

		// Restored from Trash, it is back in the Inbox.
		tap(drawer, list.getString(R.string.trash));
		open(list, "Third");
		shadowOf(host.top()).clickMenuItem(R.string.message_restore);
		yes();
		// Restoring closes the message screen and goes back to the list, which is showing Trash.
		assertSame(list, host.top());
		assertEquals(Arrays.asList(), subjects(list));
		tap(drawer, list.getString(R.string.inbox));
		// Back in the Inbox, the restored message takes its date order among the messages still
		// there.
		assertEquals(Arrays.asList("Third", "First"), subjects(list));
	}

	@Test
	public void addressesToMessageOrContacts() {
		// An HTML body, so that the mailto link goes through the web view's client.
		deliver(1, "From: Ann Smith <ann@example.test>\r\nTo: " + ME + "\r\nCc: cat@example.test\r\nSubject: Call\r\n"
				+ "Content-Type: text/html\r\n\r\n<p>Ask <a href=\"mailto:eve@example.test\">Eve</a></p>\r\n");
		MessageActivity screen = (MessageActivity) open(start(), "Call");

		// The sender: a new message to it.
		screen.findViewById(R.id.message_sender_address).performClick();
		// Tapping the address opens a dialog titled with that address.
		assertEquals("ann@example.test", shadowOf((AlertDialog) AppHost.dialog()).getTitle());
		pick(screen.getString(R.string.send_message));
		// Picking Send message opens the composer with the address already in To.
		assertEquals("ann@example.test", ((ComposeMail) host.top()).toBox.getText().toString().trim());
		leave(host.top());
		assertSame(screen, host.top());

		// A Cc address: added to the contacts.
		ExpandableListView toCc = (ExpandableListView) screen.findViewById(R.id.message_to_cc_list);
		// Expands the Cc group and taps its address to get the same dialog for it.
		tap(toCc, screen.getString(R.string.cc));
		tap(toCc, "cat@example.test");
		pick(screen.getString(R.string.add_to_contacts));
		// The contacts insert is the first intent the app sent outside.
		Intent insert = host.outside.get(0);
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals(ContactsContract.RawContacts.CONTENT_TYPE, insert.getType());
		assertEquals("cat@example.test", insert.getStringExtra(ContactsContract.Intents.Insert.EMAIL));

		// A mailto link in the body, as the web view hands a tapped link to its client.
		WebViewClient client = shadowOf(screen.webView).getWebViewClient();
		// The client is called directly, as the web view would do when a link is tapped.
		client.shouldOverrideUrlLoading(screen.webView, "mailto:eve@example.test");
		host.settle();
		pick(screen.getString(R.string.send_message));
		assertEquals("eve@example.test", ((ComposeMail) host.top()).toBox.getText().toString().trim());
		leave(host.top());
		// The same link is followed again, this time to add the address to the contacts; it is the
		// second outside intent.
		client.shouldOverrideUrlLoading(screen.webView, "mailto:eve@example.test");
		host.settle();
		pick(screen.getString(R.string.add_to_contacts));
		assertEquals("eve@example.test", host.outside.get(1).getStringExtra(ContactsContract.Intents.Insert.EMAIL));

		// A link in the standard form: the fields after "?", in any order.
		client.shouldOverrideUrlLoading(screen.webView, "mailto:eve@example.test?body=Hi&subject=Lunch&cc=fay@example.test");
		host.settle();
		pick(screen.getString(R.string.send_message));
		ComposeMail compose = (ComposeMail) host.top();
		assertEquals("eve@example.test", compose.toBox.getText().toString().trim());
		assertEquals("Lunch", compose.subjectBox.getText().toString());
		// The body field of the link fills the message box.
		assertEquals("Hi", compose.messageBox.getText().toString());
		leave(compose);
	}

	/** Delivers a message given as its header lines and body, dated the given minutes back. */
	private Date deliver(int minutesAgo, String message) {
		// Cuts the time to whole seconds before going back, because the Date header carries no
		// milliseconds. For example, 1000123456 ms gives 1000123 s; one minute back is 1000063 s,
		// or 1000063000 ms.
		Date date = new Date((System.currentTimeMillis() / 1000 - minutesAgo * 60) * 1000);
		// Puts a Date header in front of the given headers, so the app reads the time from the
		// message.
		user.deliver(GreenMailUtil.newMimeMessage("Date: " + new MailDateFormat().format(date) + "\r\n" + message));
		return date;
	}

	/** Shares a new file to the app and sends it to Ann from the composer; returns the list reached. */
	private Activity send(String name, String subject) throws Exception {
		// Writes the file at the top of external storage, holding "The " followed by the subject.
		// storedAttachmentSaved later checks the download against this content.
		File file = new File(Environment.getExternalStorageDirectory(), name);
		// Makes sure the directory exists before the write.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), ("The " + subject).getBytes());
		Intent share = new Intent(Intent.ACTION_SEND);
		// Addresses the share to FirstActivity by class, so it enters the app the way a share from
		// outside would.
		share.setClassName(RuntimeEnvironment.getApplication(), FirstActivity.class.getName());
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		share.putExtra(Intent.EXTRA_EMAIL, new String[] { "ann@example.test" });
		share.putExtra(Intent.EXTRA_SUBJECT, subject);
		// host.start returns the composer filled in from the share, and its Send item is clicked.
		shadowOf(host.start(share)).clickMenuItem(R.id.action_send);
		return host.settle();
	}

	/** Sets the account up from the app's start; returns the message list. */
	private Activity start() {
		// A new process shows the Inbox; the folder an earlier test left open stays in a static.
		InboxList.currentFolderName = "Inbox";
		// Logs in with the same address and password the server's user was given.
		return Accounts.manualSetup(host, server, ME, "secret", true);
	}

	/** Taps the message list's row that shows the subject; returns the screen reached. */
	private Activity open(Activity list, String subject) {
		// host.top() is then the screen the tap opened.
		tap(((InboxList) list).getExpandableListView(), subject);
		return host.top();
	}

	/** Taps the row of a list that shows the text (a folder's row also shows its count). */
	private void tap(AdapterView<?> list, String text) {
		// Only the rows currently laid out as children are scanned, so a row that is not laid out
		// cannot be tapped. The first row whose text matches wins.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			for (String shown : AppHost.allTexts(row)) {
				// An exact match, or the text followed by " (" so that "Sent" finds "Sent (1)".
				if (shown.equals(text) || shown.startsWith(text + " (")) {
					int position = list.getPositionForView(row);
					// Passes the row's adapter position and id, as a real tap would, and then
					// settles.
					list.performItemClick(row, position, list.getItemIdAtPosition(position));
					host.settle();
					return;
				}
			}
		}
		// Lists every text in the list, so a failure shows what was there.
		throw new AssertionError("no row " + text + " in " + AppHost.allTexts(list));
	}

	/** Picks the item of the dialog's list that shows the text. */
	private void pick(String item) {
		// Settles first, so the dialog that the last action opens is showing before its list is
		// read.
		host.settle();
		tap(((AlertDialog) AppHost.dialog()).getListView(), item);
	}

	/** Taps the dialog's positive button. */
	private void yes() {
		host.settle();
		// button1 is the dialog's positive button. The settles on both sides let the dialog appear
		// and then let its action finish.
		AppHost.dialog().findViewById(android.R.id.button1).performClick();
		host.settle();
	}

	/** Leaves the composer with Back, keeping no draft. */
	private void leave(Activity compose) {
		compose.onBackPressed();
		// If the composer is still on top, Back opened the draft dialog, and its negative button,
		// button2, leaves without saving.
		if (host.settle() == compose) {
			AppHost.dialog().findViewById(android.R.id.button2).performClick();
			host.settle();
		}
	}

	/** Taps the attachment button; returns the list it shows. */
	private PopupMenu attachments(Activity screen) {
		screen.findViewById(R.id.message_attachment_button).performClick();
		// The button shows a popup menu; Robolectric keeps the latest one shown.
		return ShadowPopupMenu.getLatestPopupMenu();
	}

	/** The subjects the message list shows, in order. */
	private static List<String> subjects(Activity list) {
		List<String> subjects = new ArrayList<String>();
		ExpandableListView rows = ((InboxList) list).getExpandableListView();
		// Reads the adapter's groups rather than the laid-out rows, so rows off screen are counted
		// too.
		for (int i = 0; i < rows.getExpandableListAdapter().getGroupCount(); i++) {
			subjects.add(((qualerex.emailpro.com.interfaces.MailMessage) rows.getExpandableListAdapter().getGroup(i)).getMessageSubject());
		}
		return subjects;
	}

	/** The download's notification says it is done; tapped, it offers the file to the viewers. */
	private void assertOpens(Activity screen, String name, File file, String type) throws Exception {
		NotificationManager manager = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			// The first notification titled with the file's name is checked; if none has that
			// title, the test fails.
			if (name.equals(shadowOf(notification).getContentTitle())) {
				assertEquals(screen.getString(R.string.download_complete), shadowOf(notification).getContentText());
				// Fires the notification's pending intent, as tapping it would.
				notification.contentIntent.send();
				host.settle();
				// The chooser is the latest intent sent outside, and it wraps the VIEW intent for
				// the file.
				Intent chooser = host.outside.get(host.outside.size() - 1);
				assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
				Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
				assertEquals(Intent.ACTION_VIEW, view.getAction());
				assertEquals(Uri.fromFile(file), view.getData());
				assertEquals(type, view.getType());
				return;
			}
		}
		throw new AssertionError("no notification for " + name);
	}

	/**
	 * Assumes the id names a TextView on that screen.
	 */
	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

}
