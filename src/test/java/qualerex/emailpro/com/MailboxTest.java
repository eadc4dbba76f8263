/*
 * Drives the main inbox screen end to end under Robolectric against a GreenMail server. Each test
 * fills the server's mailboxes, logs in through manual setup, and acts on the screen through menu
 * items, row check boxes, the drawer and dialogs. It then checks the list's rows, the drawer's
 * labels and the app's SQLite store. The helpers read what the screen shows through its adapters,
 * while column reads the store directly, so one check can see both. Background work is waited for
 * with host.until or host.settle before anything is asserted.
 */
package qualerex.emailpro.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.mail.Flags;
import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import qualerex.emailpro.com.adapters.MyMainExpandableAdapter;
import qualerex.emailpro.com.interfaces.MailMessage;
import qualerex.emailpro.com.interfaces.NavItem;

/** The main screen's jobs, each from the app's start with accounts on a GreenMail server. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MailboxTest {

	/**
	 * Logins are these full addresses, since MailServer.user makes the address the login too.
	 */
	private static final String A = "a@127.0.0.1";
	private static final String B = "b@127.0.0.1";
	/**
	 * JUnit builds a new instance for every test, so each test gets its own server on its own
	 * ports and its own host.
	 */
	private final MailServer server = new MailServer();
	private final AppHost host = new AppHost();

	/**
	 * Robolectric keeps the app's statics between tests; a new process starts on all accounts'
	 * Inbox (a test left in a folder would start there).
	 */
	@Before
	public void freshInbox() {
		InboxList.switchToDefaultInbox();
	}

	@After
	public void stop() {
		// Stops the three servers so their ports and threads do not outlive the test.
		server.stop();
	}

	@Test
	public void refreshFetchesNewMail() throws Exception {
		Activity inbox = login(A, "Old");
		assertEquals("[Old]", rows(inbox).toString());

		server.deliver("x@127.0.0.1", A, "New", "Fresh text");
		// The refresh fetches in the background, so the rows are polled through host.until with a
		// 30000 ms limit.
		shadowOf(inbox).clickMenuItem(R.string.inbox_refresh);
		host.until(() -> rows(inbox).contains("New"), 30000);

		// Newest first: New was delivered just now, while login dated Old 60 minutes back.
		assertEquals("[New, Old]", rows(inbox).toString());
		assertTrue(AppHost.texts(inbox).contains("New"));
		// The trailing % tolerates whatever the store keeps after the body text.
		assertEquals("[New]", column("SELECT messageSubject FROM inbox WHERE messageContent LIKE 'Fresh text%'"));
		// The indicator has ended.
		assertNull(InboxList.refreshMenuItem.getActionView());
		assertFalse(InboxList.isFetching());
		assertEquals(inbox.getString(R.string.loading_finished), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshWhileOfflineOffersNetworkSettings() throws Exception {
		Activity inbox = login(A, "Old");
		// The network is off before the tap, so the refresh takes the offline path instead of
		// reaching the server.
		AppHost.wifi(false);

		shadowOf(inbox).clickMenuItem(R.string.inbox_refresh);
		host.settle();
		assertEquals(inbox.getString(R.string.network_error), shadowOf((AlertDialog) AppHost.dialog()).getTitle());
		host.button(AlertDialog.BUTTON_POSITIVE);
		// The positive button must have launched the system settings, checked on the last intent
		// recorded in host.outside.
		assertEquals(Settings.ACTION_SETTINGS, host.outside.get(host.outside.size() - 1).getAction());
		assertFalse(InboxList.isFetching());
	}

	@Test
	public void loadOlderReadsTheRestThenHides() throws Exception {
		server.user(A, "pw");
		// The dates run from 99 down to 59 minutes back, so Mail 1 is the oldest and Mail 41 the
		// newest. Since 41 = 20 + 20 + 1, the second load older reads just one message.
		for (int i = 1; i <= 41; i++) {
			arrived(A, "Mail " + i, 100 - i);
		}
		Activity inbox = Accounts.manualSetup(host, server, A, "pw", true);
		// The login reads the newest 20; each load older reads 20 more, the last one the rest.
		assertEquals(20, rows(inbox).size());
		View loadOlder = inbox.findViewById(R.id.inbox_load_older);
		assertEquals(View.VISIBLE, loadOlder.getVisibility());

		loadOlder.performClick();
		// After one load older, 40 rows show, and the button stays because one older message is
		// left.
		host.until(() -> rows(inbox).size() == 40, 30000);
		assertEquals(View.VISIBLE, loadOlder.getVisibility());
		loadOlder.performClick();
		// Waiting on Mail 1, the oldest, tells that the last batch is in.
		host.until(() -> rows(inbox).contains("Mail 1"), 30000);

		assertEquals(41, rows(inbox).size());
		// Stored with its To (less the account) and Cc in their columns.
		assertEquals("[to@127.0.0.1]", column("SELECT allTo FROM inbox WHERE messageSubject='Mail 1'"));
		assertEquals("[cc@127.0.0.1]", column("SELECT allCC FROM inbox WHERE messageSubject='Mail 1'"));
		// With all 41 read, nothing older remains, so the button is gone.
		assertEquals(View.GONE, loadOlder.getVisibility());
	}

	@Test
	public void drawerShowsOneAccountAllAccountsOrAFolderWithCounts() throws Exception {
		// A is logged in with one message 60 minutes old, and B is added as a second account with
		// a newer one 30 minutes old.
		login(A, "For A");
		server.user(B, "pw");
		arrived(B, "For B", 30);
		Activity inbox = Accounts.addAccount(host, server, B, "pw");
		// Both accounts feed the merged Inbox, newest first.
		assertEquals("[For B, For A]", rows(inbox).toString());
		// The drawer's order is a header, the merged Inbox, each account with its unread count,
		// then a second header and the four default folders, all empty here.
		assertEquals(Arrays.asList("Accounts", "Inbox", A + " 1", B + " 1", "Folders", "Drafts (0)", "Outbox (0)",
				"Sent (0)", "Trash (0)"), drawer(inbox));

		// Picking an account narrows the list to its own mail, and its address appears among the
		// screen's texts.
		drawerTap(inbox, B);
		host.until(() -> rows(inbox).size() == 1, 30000);
		assertEquals("[For B]", rows(inbox).toString());
		assertTrue(AppHost.texts(inbox).contains(B));

		drawerTap(inbox, "Inbox");
		host.until(() -> rows(inbox).size() == 2, 30000);
		assertTrue(AppHost.texts(inbox).contains("Inbox"));

		drawerTap(inbox, "Trash");
		host.until(() -> rows(inbox).isEmpty(), 30000);
		assertTrue(AppHost.texts(inbox).contains("Trash"));
	}

	@Test
	public void multiSelectMarksReadUnreadImportantUnimportant() throws Exception {
		Activity inbox = login(A, "Mark me");

		// Each mark goes through the row's check box, the Mark as popup and a wait for the action
		// mode to close. The stored isRead and isFlagged values are compared exactly as the store
		// keeps them.
		mark(inbox, "Mark me", R.string.mark_read);
		assertEquals("[4]", column("SELECT isRead FROM inbox"));
		mark(inbox, "Mark me", R.string.mark_unread);
		assertEquals("[0]", column("SELECT isRead FROM inbox"));
		mark(inbox, "Mark me", R.string.mark_important);
		assertEquals("[0]", column("SELECT isFlagged FROM inbox"));
		// Importance also shows on the row's star toggle, looked up fresh from the list after the
		// mark.
		assertTrue(((ToggleButton) row(inbox, "Mark me").findViewById(R.id.i_row_importance_toggle_icon)).isChecked());
		mark(inbox, "Mark me", R.string.mark_unimportant);
		assertEquals("[4]", column("SELECT isFlagged FROM inbox"));
		// The last mark ended the selection and left no action mode behind.
		assertNull(MyMainExpandableAdapter.actionMode);
	}

	@Test
	public void multiSelectMovesToSentAFolderAndBackToInbox() throws Exception {
		Activity inbox = login(A, "One", "Two", "Three");
		// Work is created before any move so that it is offered in the move-to list.
		createFolder(inbox, "Work");

		select(inbox, "Three");
		moveTo(inbox, "Trash");
		host.until(() -> !rows(inbox).contains("Three"), 30000);
		// Each folder is its own table in the store, named as the folder, as the queries on trash,
		// sent and Work show.
		assertEquals("[Three]", column("SELECT messageSubject FROM trash"));

		select(inbox, "One");
		moveTo(inbox, "Sent");
		host.until(() -> !rows(inbox).contains("One"), 30000);
		assertEquals("[One]", column("SELECT messageSubject FROM sent"));

		select(inbox, "Two");
		moveTo(inbox, "Work");
		host.until(() -> rows(inbox).isEmpty(), 30000);
		assertEquals("[Two]", column("SELECT messageSubject FROM Work"));
		// The drawer's count for Work follows its table.
		assertTrue(drawer(inbox).contains("Work (1)"));

		// From Sent, whose rows have other columns, to the folder.
		drawerTap(inbox, "Sent");
		host.until(() -> rows(inbox).size() == 1, 30000);
		select(inbox, "One");
		moveTo(inbox, "Work");
		host.until(() -> rows(inbox).isEmpty(), 30000);
		// ORDER BY makes the expected order independent of the order of insertion.
		assertEquals("[One, Two]", column("SELECT messageSubject FROM Work ORDER BY messageSubject"));

		drawerTap(inbox, "Work");
		host.until(() -> rows(inbox).size() == 2, 30000);
		select(inbox, "Two");
		moveTo(inbox, "Inbox");
		host.until(() -> rows(inbox).size() == 1, 30000);
		assertEquals("[Two]", column("SELECT messageSubject FROM inbox"));
		assertEquals("[One]", column("SELECT messageSubject FROM Work"));
		// Work keeps only One, so its count is back to 1 after holding two.
		assertTrue(drawer(inbox).contains("Work (1)"));
	}

	@Test
	public void multiSelectDeletesToTrashAndRestores() throws Exception {
		Activity inbox = login(A, "Gone", "Also gone");

		select(inbox, "Gone");
		// Select all extends the single selection to both rows, and the action mode's title counts
		// them.
		MyMainExpandableAdapter.actionMode.getMenu().performIdentifierAction(R.id.action_checked_select_all, 0);
		assertEquals("2 " + inbox.getString(R.string.checked), MyMainExpandableAdapter.actionMode.getTitle().toString());
		MyMainExpandableAdapter.actionMode.getMenu().performIdentifierAction(R.id.action_checked_delete, 0);
		// Delete asks for confirmation first, and the positive button confirms it.
		host.button(AlertDialog.BUTTON_POSITIVE);
		host.until(() -> rows(inbox).isEmpty(), 30000);
		// Deleted messages stay in the store, in the trash table.
		assertEquals("[2]", column("SELECT count(*) FROM trash"));
		assertTrue(drawer(inbox).contains("Trash (2)"));

		drawerTap(inbox, "Trash");
		host.until(() -> rows(inbox).size() == 2, 30000);
		select(inbox, "Gone");
		// From Trash, move to first asks about the original folder. Confirming sends Gone back to
		// inbox, where it was before the delete.
		MyMainExpandableAdapter.actionMode.getMenu().performIdentifierAction(R.id.action_checked_move_to, 0);
		assertEquals(inbox.getString(R.string.move_to_original_folder_ask), shadowOf((AlertDialog) AppHost.dialog()).getMessage());
		host.button(AlertDialog.BUTTON_POSITIVE);
		host.until(() -> rows(inbox).size() == 1, 30000);
		assertEquals("[Also gone]", column("SELECT messageSubject FROM trash"));
		assertEquals("[Gone]", column("SELECT messageSubject FROM inbox"));
		assertTrue(drawer(inbox).contains("Trash (1)"));
	}

	@Test
	public void repliesWithTwoPrefixesAreAllListedAndOpen() throws Exception {
		// The three subjects differ only by Re: prefixes, so the list may group them into a
		// thread. listed flattens threads, so the check holds either way.
		Activity inbox = login(A, "Kayak rental", "Re: Kayak rental", "Re: Re: Kayak rental");
		List<String> all = Arrays.asList("Kayak rental", "Re: Kayak rental", "Re: Re: Kayak rental");
		assertEquals(all, listed(inbox));

		// Each one opens: a row of its own, or a child of its thread.
		List<String> opened = new ArrayList<String>();
		ExpandableListView list = ((InboxList) inbox).getExpandableListView();
		for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
			int children = list.getExpandableListAdapter().getChildrenCount(g);
			// c starts at -1 when a group has no children, so a childless group is clicked once as
			// its own row. Otherwise each child is clicked and the group row is not.
			for (int c = children == 0 ? -1 : 0; c < children; c++) {
				// The group is expanded on every pass so that its child rows exist as views to
				// click.
				list.expandGroup(g);
				host.settle();
				// The packed position becomes the list's flat index, and the view to click is that
				// index less the first visible position.
				int flat = list.getFlatListPosition(c < 0 ? ExpandableListView.getPackedPositionForGroup(g)
						: ExpandableListView.getPackedPositionForChild(g, c));
				list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, flat);
				// host.until here returns the activity it waited for, the opened message.
				Activity message = host.until(() -> host.top() instanceof MessageActivity, 20000);
				opened.add(((TextView) message.findViewById(R.id.message_subject)).getText().toString());
				// Back returns to the inbox for the next click.
				message.onBackPressed();
				host.settle();
			}
		}
		// Sorted because the click order follows the list's grouping, not the alphabet.
		assertEquals(all, sorted(opened));

		// Searching the shared word must also find all three, read from the results screen that
		// settle returns.
		openSearch(inbox).setQuery("Kayak", true);
		assertEquals(all, listed(host.settle()));
	}

	@Test
	public void aThreadShowsUnreadWhileAnyOfItsMessagesIs() throws Exception {
		server.user(A, "pw");
		// Three messages of one thread, 30, 20 and 10 minutes back. RE: in capitals is included
		// too.
		arrived(A, "Trip", 30);
		arrived(A, "Re: Trip", 20);
		arrived(A, "RE: Trip", 10);
		// The newest and the oldest have been read elsewhere.
		for (StoredMessage m : server.mail.getManagers().getImapHostManager()
				.getInbox(server.mail.getUserManager().getUser(A)).getMessages()) {
			// Only the middle message, Re: Trip, stays unseen.
			m.setFlag(Flags.Flag.SEEN, !m.getMimeMessage().getSubject().equals("Re: Trip"));
		}
		Activity inbox = Accounts.manualSetup(host, server, A, "pw", true);
		// The thread takes one row, under the subject of its newest message.
		assertEquals("[RE: Trip]", rows(inbox).toString());
		ExpandableListView list = ((InboxList) inbox).getExpandableListView();
		// The group view is built straight from the adapter, so its sender font is what the row
		// shows. Bold marks the thread unread because its middle message is.
		View header = list.getExpandableListAdapter().getGroupView(0, false, null, list);
		Typeface sender = ((TextView) header.findViewById(R.id.i_row_sender)).getTypeface();
		assertTrue(sender != null && (sender.getStyle() & Typeface.BOLD) != 0);
	}

	@Test
	public void starringARowFlagsIt() throws Exception {
		Activity inbox = login(A, "Star me");
		ToggleButton star = (ToggleButton) row(inbox, "Star me").findViewById(R.id.i_row_importance_toggle_icon);
		// The star starts off because the message arrived unflagged.
		assertFalse(star.isChecked());

		star.performClick();
		assertTrue(star.isChecked());
		// Each tap writes isFlagged at once, with no wait, and the value is compared as stored.
		assertEquals("[0]", column("SELECT isFlagged FROM inbox"));
		star.performClick();
		assertFalse(star.isChecked());
		assertEquals("[4]", column("SELECT isFlagged FROM inbox"));
	}

	@Test
	public void longPressRepliesForwardsAndDeletes() throws Exception {
		Activity inbox = login(A, "Hello");

		// A long press opens a list dialog whose items pick chooses by their text.
		row(inbox, "Hello").performLongClick();
		pick(inbox.getString(R.string.reply));
		Activity compose = host.settle();
		assertTrue(compose instanceof ComposeMail);
		assertTrue(AppHost.texts(compose).contains("Re: Hello"));
		assertTrue(AppHost.texts(compose).toString().contains("x@127.0.0.1"));
		// finish and settle bring the inbox back on top for the next long press.
		compose.finish();
		host.settle();

		row(inbox, "Hello").performLongClick();
		pick(inbox.getString(R.string.forward));
		compose = host.settle();
		assertTrue(AppHost.texts(compose).contains("Fwd: Hello"));
		compose.finish();
		host.settle();

		row(inbox, "Hello").performLongClick();
		pick(inbox.getString(R.string.delete));
		host.button(AlertDialog.BUTTON_POSITIVE);
		host.until(() -> rows(inbox).isEmpty(), 30000);
		// A single delete also goes through confirmation and ends in trash.
		assertEquals("[Hello]", column("SELECT messageSubject FROM trash"));
	}

	@Test
	public void sortsBySixOrdersKeptInPreferences() throws Exception {
		server.user(A, "pw");
		// Dates, senders and read states differ between the messages, so each of the six orders
		// yields its own sequence.
		arrived(A, "Beta", 30, "c@127.0.0.1");
		arrived(A, "Gamma", 20, "a@127.0.0.1");
		arrived(A, "Alpha", 10, "b@127.0.0.1");
		// Beta and Alpha have been read elsewhere.
		for (StoredMessage m : server.mail.getManagers().getImapHostManager()
				.getInbox(server.mail.getUserManager().getUser(A)).getMessages()) {
			m.setFlag(Flags.Flag.SEEN, !m.getMimeMessage().getSubject().equals("Gamma"));
		}
		Activity inbox = Accounts.manualSetup(host, server, A, "pw", true);
		// Gamma is starred and is the only unread message, so it leads both the unread and the
		// importance orders.
		row(inbox, "Gamma").findViewById(R.id.i_row_importance_toggle_icon).performClick();

		// Expected prefixes per item. Date ascending puts Beta first (30 minutes old), then Gamma
		// (20) and Alpha (10), and descending reverses that. Sender goes by a, b, c, and subject
		// is alphabetical. Unread fixes only Gamma's place, and importance comes last.
		String[] orders = { "[Beta, Gamma, Alpha]", "[Alpha, Gamma, Beta]", "[Gamma, Alpha, Beta]",
				"[Alpha, Beta, Gamma]", "[Gamma,", "[Gamma, Alpha, Beta]" };
		int[] items = { R.id.action_sort_ascending, R.id.action_sort_descending, R.id.action_sort_sender,
				R.id.action_sort_subject, R.id.action_sort_unread, R.id.action_sort_importance };
		for (int i = 0; i < items.length; i++) {
			inbox.getActionBar().getCustomView().findViewById(R.id.inbox_sort_button).performClick();
			ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(items[i], 0);
			host.settle();
			assertTrue(i + ": " + rows(inbox), rows(inbox).toString().startsWith(orders[i]));
			// The chosen order's index in items is kept as sortBy in the default preferences.
			assertEquals(i, PreferenceManager.getDefaultSharedPreferences(inbox).getInt("sortBy", -1));
		}
		// A new process (its static at the default) opens the screen in the kept order.
		InboxList.sortBy = 1;
		assertEquals("[Gamma, Alpha, Beta]", rows(host.start(new Intent(inbox, InboxList.class))).toString());
	}

	@Test
	public void searchListsMatchingMessages() throws Exception {
		Activity inbox = login(A, "Apples", "Pears");
		SearchView view = openSearch(inbox);

		// An empty query is not submitted.
		view.setQuery("", true);
		// settle still returns the inbox, so no results screen was opened.
		assertEquals(inbox, host.settle());

		// Pear matches Pears as part of its subject, and does not match Apples.
		view.setQuery("Pear", true);
		Activity results = host.settle();
		assertTrue(results instanceof MySearchResultsActivity);
		List<String> texts = AppHost.texts(results);
		assertTrue(texts.toString(), texts.contains("Found: 1"));
		assertTrue(texts.contains("Pears"));
		assertFalse(texts.contains("Apples"));
		// Closing the results brings back the inbox, whose search box is used again below.
		results.finish();

		// In Sent, whose rows name the other party under another column.
		select(inbox, "Apples");
		// Apples moves to Sent and the drawer opens Sent, so the next search runs from that
		// folder.
		moveTo(inbox, "Sent");
		drawerTap(inbox, "Sent");
		host.until(() -> rows(inbox).contains("Apples"), 30000);
		view.setQuery("Apple", true);
		results = host.settle();
		assertTrue(AppHost.texts(results).toString(), AppHost.texts(results).contains("Found: 1"));
		assertTrue(AppHost.texts(results).contains("Apples"));
	}

	@Test
	public void userFolderIsCreatedRenamedAndDeleted() throws Exception {
		Activity inbox = login(A, "Any");

		// An accepted name becomes a row of QualeRexFolders and a drawer entry with a count of
		// zero.
		createFolder(inbox, "Work");
		assertTrue(drawer(inbox).contains("Work (0)"));
		assertEquals("[Work]", column("SELECT folderName FROM QualeRexFolders"));

		// A bad name, an empty one and a taken one get their messages; the dialog stays.
		for (String name : new String[] { "Wo!rk", " " }) {
			// folderDialog returns the name dialog, and the refusal shows in a second dialog on
			// top of it.
			AlertDialog dialog = folderDialog(inbox, name);
			assertEquals(inbox.getString(R.string.folder_name_exception), shadowOf((AlertDialog) AppHost.dialog()).getMessage());
			AppHost.dialog().dismiss();
			assertTrue(dialog.isShowing());
			dialog.dismiss();
		}
		// A name already taken and a default folder's name each get their own title instead of the
		// format message.
		folderDialog(inbox, "Work");
		assertEquals(inbox.getString(R.string.folder_duplicate_exception), shadowOf((AlertDialog) AppHost.dialog()).getTitle());
		AppHost.dialog().dismiss();
		folderDialog(inbox, "Trash");
		assertEquals(inbox.getString(R.string.folder_default_exception), shadowOf((AlertDialog) AppHost.dialog()).getTitle());
		AppHost.dialog().dismiss();

		drawerLongTap(inbox, "Work");
		pick(inbox.getString(R.string.rename));
		AlertDialog rename = (AlertDialog) AppHost.dialog();
		((EditText) shadowOf(rename).getView()).setText("");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(inbox.getString(R.string.folder_name_exception), shadowOf((AlertDialog) AppHost.dialog()).getMessage());
		AppHost.dialog().dismiss();
		((EditText) shadowOf(rename).getView()).setText("Projects");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		// Renaming keeps the count and drops the old label.
		assertTrue(drawer(inbox).contains("Projects (0)"));
		assertFalse(drawer(inbox).contains("Work (0)"));

		drawerLongTap(inbox, "Projects");
		pick(inbox.getString(R.string.delete_folder));
		// Confirming the delete removes the folder from both the drawer and QualeRexFolders.
		host.button(AlertDialog.BUTTON_POSITIVE);
		assertFalse(drawer(inbox).toString().contains("Projects"));
		assertEquals("[]", column("SELECT folderName FROM QualeRexFolders"));
	}

	@Test
	public void backgroundSyncNotifiesAndSettingsRearmTheAlarm() throws Exception {
		Activity inbox = login(A, "Old");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) inbox.getSystemService(Context.ALARM_SERVICE));
		ShadowNotificationManager notifications = shadowOf(
				(NotificationManager) inbox.getSystemService(Context.NOTIFICATION_SERVICE));
		// The login armed the account's alarm with the timer manual setup gave it (every hour).
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
		assertEquals(3600000L, alarm.interval);

		server.deliver("x@127.0.0.1", A, "While away", "Text");
		// Firing the alarm's PendingIntent by hand runs the background sync now instead of an hour
		// later.
		alarm.operation.send();
		host.until(() -> notifications.size() == 1, 30000);
		// The notification is looked up with the account address as its tag, together with the id
		// the app posts it under.
		Notification notification = notifications.getNotification(A, 1001);
		assertEquals(A, notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("[While away]", column("SELECT messageSubject FROM inbox WHERE messageSubject='While away'"));

		// Its tap opens the inbox, which clears it.
		notification.contentIntent.send();
		Activity opened = host.settle();
		assertTrue(opened instanceof InboxList);
		assertTrue(rows(opened).contains("While away"));
		assertEquals(0, notifications.size());

		// Settings, the account, "Check for new mail": every 5 minutes; then back out.
		shadowOf(opened).clickMenuItem(R.string.settings);
		Activity settings = host.settle();
		ListView accounts = ((ListActivity) settings).getListView();
		// Clicks entry 1 of the settings list, taken here for the account. Entry 0 of the
		// account's preferences is then the check interval that pick sets.
		accounts.performItemClick(accounts.getAdapter().getView(1, null, accounts), 1, 1);
		Activity account = host.settle();
		ListView preferences = account.findViewById(android.R.id.list);
		preferences.performItemClick(preferences.getAdapter().getView(0, null, preferences), 0, 0);
		host.settle();
		pick("Every 5 minutes");
		shadowOf(account).clickMenuItem(android.R.id.home);
		host.settle();
		shadowOf(settings).clickMenuItem(android.R.id.home);
		host.settle();
		// Changing the interval replaces the account's alarm rather than adding one: there is
		// still one, now at 300000 ms.
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(300000L, alarms.getScheduledAlarms().get(0).interval);
	}

	// Helpers: the server's mailbox, the screen's rows, drawer and dialogs, the local store.

	private Activity login(String address, String... subjects) throws Exception {
		// Every mailbox gets the password pw. Each subject is dated 60 - i minutes back, so later
		// subjects are newer; for example, One, Two and Three are 60, 59 and 58 minutes old.
		server.user(address, "pw");
		for (int i = 0; i < subjects.length; i++) {
			arrived(address, subjects[i], 60 - i);
		}
		return Accounts.manualSetup(host, server, address, "pw", true);
	}

	/** Puts a message dated the given minutes back into the mailbox of to. */
	private void arrived(String to, String subject, int minutesAgo) throws Exception {
		arrived(to, subject, minutesAgo, "x@127.0.0.1");
	}

	private void arrived(String to, String subject, int minutesAgo, String from) throws Exception {
		MimeMessage message = GreenMailUtil.createTextEmail(to, from, subject, "Text of " + subject,
				server.mail.getSmtp().getServerSetup());
		// The recipients are set after creation so that every message also has a second To and a
		// Cc, which the store keeps apart from the account's own address.
		message.setRecipients(Message.RecipientType.TO, to + ", to@127.0.0.1");
		message.setRecipients(Message.RecipientType.CC, "cc@127.0.0.1");
		// minutesAgo is multiplied by a long, so the product cannot overflow; 60 minutes gives
		// 3,600,000 ms back.
		message.setSentDate(new Date(System.currentTimeMillis() - minutesAgo * 60000L));
		// Handed to the user's mailbox directly, bypassing the SMTP server.
		server.mail.getUserManager().getUser(to).deliver(message);
	}

	/** The subjects of the list's rows (one per thread), top to bottom. */
	private static List<String> rows(Activity inbox) {
		List<String> subjects = new ArrayList<String>();
		ExpandableListAdapter adapter = ((ExpandableListActivity) inbox).getExpandableListAdapter();
		// A null adapter, before the screen has one, yields an empty list rather than an
		// exception.
		for (int i = 0; adapter != null && i < adapter.getGroupCount(); i++) {
			subjects.add(((MailMessage) adapter.getGroup(i)).getMessageSubject());
		}
		return subjects;
	}

	/** The subjects of every message a list shows, on a row of its own or as a thread's child, sorted. */
	private static List<String> listed(Activity screen) {
		List<String> subjects = new ArrayList<String>();
		ExpandableListAdapter adapter = ((ExpandableListActivity) screen).getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			// A group with no children is a single message and counts itself. A group with
			// children contributes only its children, never its own header.
			if (adapter.getChildrenCount(g) == 0) {
				subjects.add(((MailMessage) adapter.getGroup(g)).getMessageSubject());
			}
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				subjects.add(((MailMessage) adapter.getChild(g, c)).getMessageSubject());
			}
		}
		return sorted(subjects);
	}

	private static List<String> sorted(List<String> list) {
		// Sorts in place and returns the same list.
		java.util.Collections.sort(list);
		return list;
	}

	/** Taps the action bar's search; returns its search box. */
	private SearchView openSearch(Activity inbox) {
		View decor = inbox.getWindow().getDecorView();
		// The search action is found by its content description across the whole window, since it
		// sits in the action bar rather than the content view.
		AppHost.find(decor, v -> inbox.getString(R.string.search).equals(String.valueOf(v.getContentDescription()))).performClick();
		host.settle();
		// After the tap, the expanded SearchView is looked up in the same window.
		return (SearchView) AppHost.find(decor, v -> v instanceof SearchView);
	}

	/** The row on screen that shows the subject. */
	private static View row(Activity inbox, String subject) {
		ListView list = ((InboxList) inbox).getExpandableListView();
		// Only laid-out children are searched, so a row out of view is not found and fails the
		// test with the screen's texts.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = list.getChildAt(i).findViewById(R.id.i_row_subject);
			if (text != null && subject.equals(text.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + subject + " in " + AppHost.texts(inbox));
	}

	private void select(Activity inbox, String subject) {
		((CheckBox) row(inbox, subject).findViewById(R.id.i_row_check_box)).performClick();
		host.settle();
	}

	/** Selects the row, then Mark as and the item. */
	private void mark(Activity inbox, String subject, int item) {
		select(inbox, subject);
		MyMainExpandableAdapter.actionMode.getMenu().performIdentifierAction(R.id.action_checked_labels, 0);
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
		// The mark counts as done once the action mode has been cleared.
		host.until(() -> MyMainExpandableAdapter.actionMode == null, 30000);
	}

	private void moveTo(Activity inbox, String folder) {
		MyMainExpandableAdapter.actionMode.getMenu().performIdentifierAction(R.id.action_checked_move_to, 0);
		// The move-to list dialog shows folder names as its items.
		pick(folder);
	}

	/** The drawer's rows as shown: an account with its unread count, a folder with its count. */
	private static List<String> drawer(Activity inbox) {
		ListView drawer = inbox.findViewById(R.id.inbox_drawer_list);
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			// Each view is made fresh from the adapter with no recycled view, so every item is
			// read even when it is off screen.
			View v = drawer.getAdapter().getView(i, null, drawer);
			String text = "";
			for (int id : new int[] { R.id.section_header, R.id.menurow_title, R.id.menurow_counter }) {
				TextView t = v.findViewById(id);
				if (t != null && t.getVisibility() == View.VISIBLE) {
					text += (text.isEmpty() ? "" : " ") + t.getText();
				}
			}
			items.add(text);
		}
		return items;
	}

	private static int drawerPosition(Activity inbox, String label) {
		ListView drawer = inbox.findViewById(R.id.inbox_drawer_list);
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			// Matches by label prefix, and the first match wins.
			if (((NavItem) drawer.getAdapter().getItem(i)).getLabel().startsWith(label)) {
				return i;
			}
		}
		throw new AssertionError("no " + label + " in the drawer " + drawer(inbox));
	}

	private void drawerTap(Activity inbox, String label) {
		ListView drawer = inbox.findViewById(R.id.inbox_drawer_list);
		int i = drawerPosition(inbox, label);
		// The click passes a freshly built view, with the position given as both position and id.
		drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
		host.settle();
	}

	private void drawerLongTap(Activity inbox, String label) {
		ListView drawer = inbox.findViewById(R.id.inbox_drawer_list);
		int i = drawerPosition(inbox, label);
		// A long press needs the real child on screen, found by offsetting with the first visible
		// position.
		drawer.getChildAt(i - drawer.getFirstVisiblePosition()).performLongClick();
		host.settle();
	}

	/** Create folder from the menu, with the name typed and OK; returns the dialog. */
	private AlertDialog folderDialog(Activity inbox, String name) {
		shadowOf(inbox).clickMenuItem(R.string.create_folder);
		host.settle();
		AlertDialog dialog = (AlertDialog) AppHost.dialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		return dialog;
	}

	private void createFolder(Activity inbox, String name) {
		// An accepted name closes the dialog, so a dialog still showing means the name was
		// refused.
		assertFalse(folderDialog(inbox, name).isShowing());
	}

	/** Taps the item of the list dialog on screen. */
	private void pick(String item) {
		AlertDialog dialog = (AlertDialog) AppHost.dialog();
		List<CharSequence> items = Arrays.asList(shadowOf(dialog).getItems());
		// Fails with the offered items listed if the text is missing, then clicks it by its index.
		assertTrue(item + " not in " + items, items.contains(item));
		shadowOf(dialog).clickOnItem(items.indexOf(item));
		host.settle();
	}

	/** The first column of the query's rows in the app's store. */
	private static String column(String sql) {
		Context app = RuntimeEnvironment.getApplication();
		// Opened read-only on the app's database file and closed on every call, so each check
		// reads the file as the app left it.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("afdiskemaildb").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		List<String> values = new ArrayList<String>();
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			// Every value is read as a string, so the result prints like a list; for example,
			// SELECT count(*) gives [2].
			values.add(cursor.getString(0));
		}
		cursor.close();
		db.close();
		return values.toString();
	}
}
