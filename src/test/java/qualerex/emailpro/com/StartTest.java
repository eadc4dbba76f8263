/*
 * Starts the app with a fresh AppHost and checks where the first screens lead. With no account,
 * the app goes to the account types. With a stored account, it opens the Inbox, read from the
 * local store. Waiting crash reports are offered for mailing, or for deletion. An older database
 * is upgraded. Tapping a message opens it, and tapping a draft opens the composer. Tests that need
 * a server make and stop their own MailServer. crash() leaves report files for the next launch to
 * find, and AppHost.wifi sets the network state before a launch.
 */
package qualerex.emailpro.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import qualerex.emailpro.com.database.MailDbHelper;
import qualerex.emailpro.com.interfaces.NavItem;

import errorReport.ReportFileManager;
import errorReport.ReportFileSender;

import org.acra.collector.CrashReportData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartTest {

	private static final String ANN = "ann@example.com";

	@Test
	public void withNoAccountTheSplashLeadsToTheAccountTypes() {
		// With the network on, the splash goes straight on to account setup.
		AppHost.wifi(true);
		Activity screen = new AppHost().launch();
		assertTrue(screen instanceof CreateAccount);
		assertTrue(AppHost.texts(screen).containsAll(java.util.Arrays.asList("Gmail", "Yahoo!", "Outlook", "POP3", "Manual setup")));
	}

	@Test
	public void withAStoredAccountTheInboxListsItsMessagesAndTheDrawerItsAccountsAndFolders() throws Exception {
		MailServer server = new MailServer();
		server.user(ANN, "secret");
		server.deliver("bob@example.com", ANN, "Plans", "Shall we?");
		server.deliver("carol@example.com", ANN, "Lunch", "At noon");
		server.deliver("bob@example.com", ANN, "Re: Plans", "Yes.");
		// Index 1 in the server's Inbox is the second delivery, Lunch, which is marked as seen
		// before the account syncs it.
		server.mail.getManagers().getImapHostManager().getInbox(server.mail.getUserManager().getUser(ANN))
				.getMessages().get(1).setFlag(jakarta.mail.Flags.Flag.SEEN, true);
		Accounts.manualSetup(new AppHost(), server, ANN, "secret", true);
		// The server is stopped after setup, so the next launch can only list what setup stored.
		server.stop();

		// Started again: what it lists comes from the local store.
		Activity screen = new AppHost().launch();
		assertTrue(screen instanceof InboxList);
		ExpandableListView list = ((ExpandableListActivity) screen).getExpandableListView();
		// Plans and Re: Plans form one group whose row shows Re: Plans and has both as children.
		// Together with Lunch, that makes two groups out of three messages.
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
			View row = list.getChildAt(i);
			TextView sender = (TextView) row.findViewById(R.id.i_row_sender);
			String subject = ((TextView) row.findViewById(R.id.i_row_subject)).getText().toString();
			// An unread row shows its sender in bold; a null typeface counts as not bold.
			boolean unread = sender.getTypeface() != null && (sender.getTypeface().getStyle() & Typeface.BOLD) != 0;
			rows.add(sender.getText() + "|" + subject + "|" + unread + "|"
					+ list.getExpandableListAdapter().getChildrenCount(i));
			// The date column shows two digits, a slash and two digits.
			assertTrue(((TextView) row.findViewById(R.id.i_row_date)).getText().toString().matches("\\d\\d/\\d\\d"));
		}
		assertTrue(rows.toString(), rows.contains("carol@example.com|Lunch|false|0"));
		assertTrue(rows.toString(), rows.contains("bob@example.com|Re: Plans|true|2"));

		List<String> drawer = new ArrayList<String>();
		ListView drawerList = (ListView) screen.findViewById(R.id.inbox_drawer_list);
		for (int i = 0; i < drawerList.getCount(); i++) {
			NavItem item = (NavItem) drawerList.getAdapter().getItem(i);
			drawer.add(item.getLabel() + ":" + item.getCount());
		}
		// Each drawer entry is written as label:count. The empty local folders carry "(0)" in
		// their labels as well.
		assertTrue(drawer.toString(), drawer.containsAll(java.util.Arrays.asList(ANN + ":2",
				"Drafts (0):0", "Outbox (0):0", "Sent (0):0", "Trash (0):0")));
	}

	@Test
	public void pendingReportsAreMailedWithANetworkOrNetworkSettingsAreOffered() throws Exception {
		// Leaves one report waiting before the launch, so the splash asks whether to send it.
		crash();
		AppHost.wifi(true);
		AppHost host = new AppHost();
		Activity first = host.launch();
		assertTrue(AppHost.texts(first).contains(first.getString(R.string.error_report_send)));
		click(DialogInterface.BUTTON_POSITIVE);
		host.settle();

		Intent chooser = host.outside.get(0);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The mail intent attaches each waiting report as a file Uri; a single crash gives one
		// file ending in .report.
		ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(1, files.size());
		assertTrue(files.get(0).getPath().endsWith(".report"));
		assertTrue(new java.io.File(files.get(0).getPath()).exists());
		// The mail app returns to the splash, which goes on to account setup.
		shadowOf(first).receiveResult(chooser, Activity.RESULT_OK, null);
		assertTrue(host.settle() instanceof CreateAccount);

		crash();
		// The second round runs with the network off, so sending leads to the dialog about opening
		// the network settings.
		AppHost.wifi(false);
		host = new AppHost();
		first = host.launch();
		click(DialogInterface.BUTTON_POSITIVE);
		host.settle();
		assertTrue(AppHost.texts(first).contains(first.getString(R.string.open_network)));
		click(DialogInterface.BUTTON_POSITIVE);
		host.settle();
		// Agreeing opens the system settings; this is the first intent this new host sent outside.
		assertEquals(Settings.ACTION_SETTINGS, host.outside.get(0).getAction());
	}

	@Test
	public void anOlderStoreIsUpgradedWithItsFolders() {
		// A store of version 4, with a folder whose name has a space and an SQL word, made before
		// the flag and size columns.
		SQLiteDatabase store = new MailDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		store.execSQL("CREATE TABLE 'Order list' (fullUsername VARCHAR, sentDate DATETIME)");
		// Registers the folder in QualeRexFolders, so the upgrade finds its table.
		store.execSQL("INSERT INTO QualeRexFolders VALUES ('Order list', 0)");
		// Setting version 4 and closing makes the next open run the helper's upgrade from that
		// version.
		store.setVersion(4);
		store.close();

		// The launch opens the store and so runs the upgrade before setup is reached.
		assertTrue(new AppHost().launch() instanceof CreateAccount);
		store = new MailDbHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		Cursor columns = store.rawQuery("PRAGMA table_info('Order list')", null);
		List<String> names = new ArrayList<String>();
		while (columns.moveToNext()) {
			names.add(columns.getString(1));
		}
		columns.close();
		// The upgrade appended the two columns after the existing ones, on a table whose name
		// needs quoting.
		assertEquals("[fullUsername, sentDate, isFlagged, isTooLarge]", names.toString());
	}

	@Test
	public void cancellingPendingReportsAsksWhetherToDeleteThemThenGoesOn() throws Exception {
		// Two reports of one moment are kept apart.
		crash();
		ReportFileManager reports = crash();
		AppHost host = new AppHost();
		Activity first = host.launch();
		// Declining to send leads to a second dialog, which asks whether to delete the reports.
		click(DialogInterface.BUTTON_NEGATIVE);
		host.settle();
		assertTrue(AppHost.texts(first).contains(first.getString(R.string.error_report_delete)));
		// Declining the deletion keeps both reports for later and goes on to account setup.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(host.settle() instanceof CreateAccount);
		assertEquals(2, reports.listSendFiles().length);

		host = new AppHost();
		host.launch();
		// On the next launch both are offered again; declining to send and then accepting the
		// deletion removes them.
		click(DialogInterface.BUTTON_NEGATIVE);
		host.settle();
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.settle() instanceof CreateAccount);
		assertEquals(0, reports.listSendFiles().length);
	}

	@Test
	public void tappingAMessageOpensItAndTappingADraftOpensTheComposer() throws Exception {
		MailServer server = new MailServer();
		server.user(ANN, "secret");
		server.deliver("bob@example.com", ANN, "Plans", "Shall we meet on Friday?");
		AppHost host = new AppHost();
		ExpandableListActivity inbox = (ExpandableListActivity) Accounts.manualSetup(host, server, ANN, "secret", true);
		ExpandableListView list = inbox.getExpandableListView();
		// Taps the only row, the delivered message, with its adapter position and id.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		// The message is fetched from the server, so this waits for the message screen instead of
		// taking the first settle.
		Activity message = host.until(() -> host.top() instanceof MessageActivity, 20000);
		String shown = AppHost.texts(message).toString();
		assertTrue(shown, shown.contains("bob@example.com"));
		assertTrue(shown, shown.contains("Plans"));
		assertTrue(shown, shown.contains("Shall we meet on Friday?"));

		message.onBackPressed();
		host.settle();
		shadowOf(inbox).clickMenuItem(R.string.compose);
		Activity compose = host.settle();
		((TextView) compose.findViewById(R.id.subject_box)).setText("Agenda");
		compose.onBackPressed();
		host.settle();
		// The positive button of the dialog that Back shows keeps the edit as a draft.
		click(DialogInterface.BUTTON_POSITIVE);
		host.until(() -> host.top() == inbox, 20000);
		ListView drawer = (ListView) inbox.findViewById(R.id.inbox_drawer_list);
		for (int i = 0; i < drawer.getCount(); i++) {
			// The Drafts label carries its count, so the item is found by its prefix, and clicked
			// without a view.
			if (((NavItem) drawer.getItemAtPosition(i)).getLabel().startsWith("Drafts")) {
				drawer.performItemClick(null, i, i);
			}
		}
		// Waits until the Drafts list has loaded the saved draft as its one row.
		host.until(() -> list.getExpandableListAdapter().getGroupCount() == 1, 20000);
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		compose = host.until(() -> host.top() instanceof ComposeMail, 20000);
		assertEquals("Agenda", ((TextView) compose.findViewById(R.id.subject_box)).getText().toString());
		server.stop();
	}

	/** A crash report waits to be sent, as ReportFileSender leaves it after a crash. */
	private static ReportFileManager crash() throws Exception {
		String appName = RuntimeEnvironment.getApplication().getString(R.string.app_name);
		// An empty CrashReportData is enough to write a report file the way a real crash would.
		new ReportFileSender(RuntimeEnvironment.getApplication(), appName).send(new CrashReportData());
		// A manager with the same app name sees the files written above, so tests can count them.
		return new ReportFileManager(RuntimeEnvironment.getApplication(), appName);
	}

	private static void click(int button) {
		((AlertDialog) AppHost.dialog()).getButton(button).performClick();
	}
}
