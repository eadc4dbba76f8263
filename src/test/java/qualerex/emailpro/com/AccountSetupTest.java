/*
 * Robolectric end-to-end tests that drive the real account screens through AppHost and the
 * Accounts helpers against a local MailServer. Before each test a fresh server gets two users and
 * three messages (two for ANN, one for BOB), and it is stopped afterwards. Results are checked
 * where the app keeps them: the accounts preferences file, each account's own preferences file,
 * EmailDatabase, the afdiskemaildb tables and the per-account external folders. Screens are read
 * through AppHost.texts and dialogs through AppHost.dialog. idle runs the main looper, and
 * host.settle returns the screen reached, so clicks take effect before the assertions read them.
 */
package qualerex.emailpro.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import qualerex.emailpro.com.database.EmailDatabase;
import qualerex.emailpro.com.interfaces.Account;
import qualerex.emailpro.com.preference.AccountSettingsActivity;
import qualerex.emailpro.com.preference.EmailProSettingsActivity;
import qualerex.emailpro.com.preference.GenSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/** Account setup, editing, removal and settings, from the app's start against a mail server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AccountSetupTest {

	private static final String ANN = "ann@example.com";
	private static final String BOB = "bob@example.com";
	/**
	 * Both users share this password on the server, and assertSaved expects it back from the
	 * database.
	 */
	private static final String PASSWORD = "secret1";
	/**
	 * The folders that setup creates per account under the external files directory and that
	 * removal deletes; assertSaved and assertGone walk them.
	 */
	private static final String[] FOLDERS = { "encrypted", "decrypted", "attachment", "outbox", "sent" };

	/**
	 * JUnit makes a new instance per test, so every test gets its own AppHost.
	 */
	private final AppHost host = new AppHost();
	private final Context app = RuntimeEnvironment.getApplication();
	private MailServer server;

	@Before
	public void startServer() {
		// A fresh server for each test. ANN's two messages are the ones the setup tests expect in
		// the inbox, and BOB's single message lets the removal test tell the inboxes apart.
		server = new MailServer();
		server.user(ANN, PASSWORD);
		server.user(BOB, PASSWORD);
		server.deliver("carol@example.com", ANN, "First", "one");
		server.deliver("carol@example.com", ANN, "Second", "two");
		server.deliver("carol@example.com", BOB, "For Bob", "three");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void manualImapsSetupSavesTheAccountAndListsItsMail() {
		Activity setup = Accounts.openManualSetup(host);
		// The last argument true picks IMAPS; false, as in the POP3 test, picks POP3.
		Accounts.fillSetup(host, setup, server, ANN, PASSWORD, true);
		// settings_frequency_words[1] = "Every 5 minutes" = 300 s
		select(setup, R.id.update_manual_spinner, 1);
		shadowOf(setup).clickMenuItem(R.id.action_next);
		Activity inbox = host.settle();

		assertTrue(inbox instanceof InboxList);
		assertTrue(AppHost.texts(inbox).containsAll(Arrays.asList("First", "Second")));
		// IMAPS stores the SSL socket factory class name, while the POP3 case stores an empty
		// string.
		assertSaved(ANN, "imaps", server.imapsPort(), "javax.net.ssl.SSLSocketFactory", "300");
		// Both messages delivered to ANN were written to the inbox table.
		assertEquals(2, rows("inbox", ANN));
	}

	@Test
	public void manualPop3SetupSavesTheAccountAndListsItsMail() {
		Activity inbox = Accounts.manualSetup(host, server, ANN, PASSWORD, false);

		assertTrue(inbox instanceof InboxList);
		assertTrue(AppHost.texts(inbox).containsAll(Arrays.asList("First", "Second")));
		// A first account checks every hour unless the user picks otherwise.
		assertSaved(ANN, "pop3", server.pop3Port(), "", "3600");
		assertEquals(2, rows("inbox", ANN));
	}

	@Test
	public void setupErrorsShowTheirMessagesAndSaveNothing() throws Exception {
		Activity setup = Accounts.openManualSetup(host);
		Accounts.fillSetup(host, setup, server, ANN, "wrong", true);
		// The server's own reason is shown.
		assertEquals("Login failed", next(setup).get(0));
		// dialogTexts lists the title, the message, then the button, so get(1) is the message.
		assertTrue(dialogTexts().get(1).contains("Invalid login/password"));
		closeDialog();

		Accounts.fill(setup, R.id.manual_password, PASSWORD);
		// Binding port 0 and closing the socket at once gives a port number on which nothing
		// listens, so the connect is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		Accounts.fill(setup, R.id.manual_incoming_port, Integer.toString(closed.getLocalPort()));
		// The error names the host, then the port that was tried.
		assertTrue(next(setup).get(1).startsWith("Couldn't connect to host, port: 127.0.0.1, " + closed.getLocalPort()));
		closeDialog();

		// A POP3 server that takes the connection and then says nothing: the login gives up
		// after its read timeout.
		ServerSocket silent = new ServerSocket(0);
		// fillSetup with false switches back to POP3 with the right password before the port is
		// pointed at the silent socket.
		Accounts.fillSetup(host, setup, server, ANN, PASSWORD, false);
		Accounts.fill(setup, R.id.manual_incoming_port, Integer.toString(silent.getLocalPort()));
		shadowOf(setup).clickMenuItem(R.id.action_next);
		// Up to 30000 ms is allowed for the failure dialog to appear.
		host.until(() -> dialogTexts().contains("Login failed"), 30000);
		closeDialog();
		// The silent socket is closed only after the dialog, so the whole wait sees a server that
		// listens but stays mute.
		silent.close();
		// Back to IMAPS with valid credentials, so each following case differs from a good setup
		// by one setting.
		Accounts.fillSetup(host, setup, server, ANN, PASSWORD, true);

		Accounts.fill(setup, R.id.manual_incoming_port, Integer.toString(server.imapsPort()));
		Accounts.fill(setup, R.id.manual_username, "");
		assertEquals(Arrays.asList("Login failed", "Invalid username", "OK"), next(setup));
		closeDialog();

		Accounts.fill(setup, R.id.manual_username, ANN);
		// wifi is a static AppHost switch; the presets test turns it back on before it needs a
		// connection.
		AppHost.wifi(false);
		assertEquals(Arrays.asList("Login failed", "No network connection.", "OK"), next(setup));
		closeDialog();

		// Every failure must leave no trace: no key in the accounts file and no per-account
		// shared_prefs file.
		assertTrue(host.top() instanceof ManualSetup);
		assertTrue(accountNames().isEmpty());
		assertFalse(new File(app.getFilesDir().getParent(), "shared_prefs/" + ANN + ".xml").exists());
	}

	@Test
	public void presetsUseTheirServersAndEndInTheLoginError() {
		// Switched on explicitly because the error test turns it off through the same static
		// helper.
		AppHost.wifi(true);
		Activity screen = host.launch();
		// Each preset's incoming server and port, as its login error names them. These hosts do
		// not resolve in the tests (pom.xml gives the JVM a hosts file with loopback only).
		Object[][] presets = {
				{ R.id.gmail_account_button, "Gmail", "imap.gmail.com, 993" },
				{ R.id.yahoo_account_button, "Yahoo!", "imap.mail.yahoo.com, 993" },
				{ R.id.outlook_account_button, "Outlook", "imap-mail.outlook.com, 993" },
				{ R.id.pop3_account_button, "POP3", "mail.example.com, 110" } };
		// Each pass opens one preset's LoginActivity, checks its title, tries an empty login and
		// then a filled one, and goes back to CreateAccount for the next preset.
		for (Object[] preset : presets) {
			screen.findViewById((Integer) preset[0]).performClick();
			Activity login = host.settle();
			assertTrue(login instanceof LoginActivity);
			assertEquals(preset[1], login.getActionBar().getTitle());

			// Clicking login with both boxes empty must give the Notice dialog, not a connection
			// error.
			login.findViewById(R.id.login).performClick();
			assertEquals(Arrays.asList("Notice", "Invalid username or password.", "OK"), dialogTexts());
			closeDialog();

			Accounts.fill(login, R.id.emailbox, ANN);
			Accounts.fill(login, R.id.passwordbox, PASSWORD);
			login.findViewById(R.id.login).performClick();
			host.settle();
			List<String> error = dialogTexts();
			assertEquals("Login failed", error.get(0));
			// The message is passed as the assertion text, so a failure shows what the app
			// reported.
			assertTrue(error.get(1), error.get(1).startsWith("Couldn't connect to host, port: " + preset[2]));
			closeDialog();

			login.onBackPressed();
			// screen is reassigned to the CreateAccount instance now on top, whose buttons the
			// next pass clicks.
			screen = host.settle();
			assertTrue(screen instanceof CreateAccount);
		}
		// No preset login succeeded, so nothing was saved.
		assertTrue(accountNames().isEmpty());
	}

	@Test
	public void editAccountKeepsItAndStoresTheChangedSettings() {
		Activity inbox = Accounts.manualSetup(host, server, ANN, PASSWORD, true);
		shadowOf(inbox).clickMenuItem(R.string.edit_account);
		Activity edit = host.settle();

		assertTrue(edit instanceof ManualSetup);
		EditText address = (EditText) edit.findViewById(R.id.manual_username);
		assertEquals(ANN, address.getText().toString());
		// The address field is shown but disabled, while the other fields come back filled with
		// the saved values.
		assertFalse(address.isEnabled());
		assertEquals(PASSWORD, text(edit, R.id.manual_password));
		assertEquals(Integer.toString(server.imapsPort()), text(edit, R.id.manual_incoming_port));
		assertEquals("imaps", ((Spinner) edit.findViewById(R.id.account_type_spinner)).getSelectedItem());
		assertEquals("SSL", ((Spinner) edit.findViewById(R.id.security_type_spinner)).getSelectedItem());
		assertEquals("Every hour", ((Spinner) edit.findViewById(R.id.update_manual_spinner)).getSelectedItem());

		Accounts.fill(edit, R.id.manual_outgoing_port, "2525");
		// Spinner position 4 is stored as a timer of 1800, as asserted below.
		select(edit, R.id.update_manual_spinner, 4);
		shadowOf(edit).clickMenuItem(R.id.action_next);
		inbox = host.settle();

		assertTrue(inbox instanceof InboxList);
		assertTrue(AppHost.texts(inbox).containsAll(Arrays.asList("First", "Second")));
		// Saving an edit updates the existing account rather than adding one: there is still one
		// name and one accounts row.
		assertEquals(Arrays.asList(ANN), accountNames());
		assertEquals(1, rows("accounts", ANN));
		assertEquals(2525, new EmailDatabase(app).getAccount(ANN).outgoingPort);
		assertEquals("1800", app.getSharedPreferences(ANN, 0).getString("timer", null));
	}

	@Test
	public void removeAccountDeletesItsDataThenTheLastLeadsToSetup() {
		Accounts.manualSetup(host, server, ANN, PASSWORD, true);
		// addAccount sets up BOB as a second account and returns the inbox, which then lists BOB's
		// message.
		Activity inbox = Accounts.addAccount(host, server, BOB, PASSWORD);
		assertTrue(AppHost.texts(inbox).contains("For Bob"));

		// Removing ANN, the default, must leave BOB as the default and the inbox showing only
		// BOB's mail.
		inbox = remove(inbox, ANN);
		assertTrue(inbox instanceof InboxList);
		assertGone(ANN);
		assertEquals(Arrays.asList(BOB), accountNames());
		assertEquals(BOB, new EmailDatabase(app).getDefaultAccount().fullUsername);
		assertTrue(AppHost.texts(inbox).contains("For Bob"));
		assertFalse(AppHost.texts(inbox).contains("First"));

		// Removing the last account leads to CreateAccount, which offers Manual setup.
		Activity screen = remove(inbox, BOB);
		assertTrue(screen instanceof CreateAccount);
		assertTrue(AppHost.texts(screen).contains("Manual setup"));
		assertGone(BOB);
		assertTrue(accountNames().isEmpty());
	}

	@Test
	public void defaultAccountIsChosenInSettingsAndWhenNoneIsLeft() {
		Accounts.manualSetup(host, server, ANN, PASSWORD, true);
		Activity inbox = Accounts.addAccount(host, server, BOB, PASSWORD);
		EmailDatabase database = new EmailDatabase(app);
		// The first account set up is the default; adding BOB does not change that.
		assertEquals(ANN, database.getDefaultAccount().fullUsername);

		// Settings > General > Change default account > Bob > Yes
		Activity general = openGeneralSettings(inbox);
		clickPreference(general, 0);
		AlertDialog choice = (AlertDialog) AppHost.dialog();
		// The choice list follows the key order of the accounts preferences file, which
		// accountNames mirrors.
		shadowOf(choice).clickOnItem(accountNames().indexOf(BOB));
		((AlertDialog) AppHost.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(BOB, database.getDefaultAccount().fullUsername);

		// Bob edited as no longer default: the inbox asks which account is the default.
		general.onBackPressed();
		// A second back leaves the settings list as well, so the inbox menu can be used again.
		host.settle().onBackPressed();
		host.settle();
		shadowOf(inbox).clickMenuItem(R.string.edit_account);
		// With two accounts, Edit account first asks which one.
		shadowOf((AlertDialog) AppHost.dialog()).clickOnItem(accountNames().indexOf(BOB));
		Activity edit = host.settle();
		// The click unticks default for BOB, the current default.
		edit.findViewById(R.id.default_checkbox).performClick();
		shadowOf(edit).clickMenuItem(R.id.action_next);
		host.settle();
		// Unticking the only default leaves no default account until the user picks one.
		assertNull(database.getDefaultAccount());
		List<String> ask = dialogTexts();
		assertEquals(app.getString(R.string.pref_change_default_account), ask.get(0));
		// ask holds the title first, so an account's item index is its text index minus one; for
		// example, the title at 0 and ANN at 1 give item 0.
		shadowOf((AlertDialog) AppHost.dialog()).clickOnItem(ask.indexOf(ANN) - 1);
		host.settle();
		assertEquals(ANN, database.getDefaultAccount().fullUsername);
	}

	@Test
	public void settingsStoreAccountPreferencesAndTheEncryptionPassword() {
		Activity inbox = Accounts.manualSetup(host, server, ANN, PASSWORD, true);
		// Settings lists General, then the account: its check frequency and signature.
		shadowOf(inbox).clickMenuItem(R.string.settings);
		GenSettings settings = (GenSettings) host.settle();
		assertTrue(AppHost.texts(settings).containsAll(Arrays.asList("General", ANN)));
		// Item 1 is the account's entry, after General at 0.
		shadowOf(settings.getListView()).performItemClick(1);
		Activity account = host.settle();
		assertTrue(account instanceof AccountSettingsActivity);
		// Preference 0 is the check frequency; list item 2 is stored as 600, shown as Every 10
		// minutes.
		clickPreference(account, 0);
		shadowOf((AlertDialog) AppHost.dialog()).clickOnItem(2);
		idle();
		// Preference 2 is the signature, edited in a text dialog whose EditText has the id
		// android.R.id.edit.
		clickPreference(account, 2);
		EditText signature = (EditText) AppHost.dialog().findViewById(android.R.id.edit);
		signature.setText("Regards, Ann");
		((AlertDialog) AppHost.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("600", app.getSharedPreferences(ANN, 0).getString("timer", null));
		assertEquals("Regards, Ann", app.getSharedPreferences(ANN, 0).getString("signatureName", null));
		assertTrue(AppHost.texts(account).containsAll(Arrays.asList("Every 10 minutes", "Regards, Ann")));

		// The encryption password: set, then changed, under the key the composer reads.
		account.onBackPressed();
		host.settle();
		shadowOf(settings.getListView()).performItemClick(0);
		Activity general = host.settle();
		String key = app.getString(R.string.key);
		// With no password stored yet, preference 1 opens the set dialog with an input box and a
		// confirm box.
		clickPreference(general, 1);
		fillDialog(R.id.set_input_password_box, "first1");
		fillDialog(R.id.set_confirm_password_box, "first1");
		((AlertDialog) AppHost.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("first1", PreferenceManager.getDefaultSharedPreferences(app).getString(key, null));

		// Once a password exists, the same preference opens the change dialog, which also asks for
		// the current password.
		clickPreference(general, 1);
		fillDialog(R.id.change_input_current_password_box, "first1");
		fillDialog(R.id.change_input_new_password_box, "second2");
		fillDialog(R.id.change_confirm_new_password_box, "second2");
		((AlertDialog) AppHost.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("second2", PreferenceManager.getDefaultSharedPreferences(app).getString(key, null));
	}

	/** Inbox menu > Remove account > the account > Yes; returns the screen reached. */
	private Activity remove(Activity inbox, String address) {
		shadowOf(inbox).clickMenuItem(R.string.remove_account);
		shadowOf((AlertDialog) AppHost.dialog()).clickOnItem(accountNames().indexOf(address));
		// The confirmation message begins with the address on its own line.
		assertTrue(dialogTexts().get(1).startsWith(address + "\n"));
		return host.button(DialogInterface.BUTTON_POSITIVE);
	}

	/** Inbox menu > Settings (it lists General and each account) > General. */
	private Activity openGeneralSettings(Activity inbox) {
		shadowOf(inbox).clickMenuItem(R.string.settings);
		GenSettings settings = (GenSettings) host.settle();
		// Both account names must be listed, so this helper suits only tests with two accounts.
		assertTrue(AppHost.texts(settings).containsAll(Arrays.asList("General", ANN, BOB)));
		shadowOf(settings.getListView()).performItemClick(0);
		Activity general = host.settle();
		assertTrue(general instanceof EmailProSettingsActivity);
		return general;
	}

	private void clickPreference(Activity screen, int position) {
		// Preference screens here are ListViews with the id android.R.id.list; position counts
		// rows from the top.
		shadowOf((ListView) screen.findViewById(android.R.id.list)).performItemClick(position);
		idle();
	}

	/** Taps Next on ManualSetup and returns the texts of the dialog it shows. */
	private List<String> next(Activity setup) {
		shadowOf(setup).clickMenuItem(R.id.action_next);
		host.settle();
		return dialogTexts();
	}

	private static List<String> dialogTexts() {
		// Passing null reads the dialog on screen instead of an activity.
		return AppHost.texts(null);
	}

	private void closeDialog() {
		((AlertDialog) AppHost.dialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
	}

	/** Runs the main looper, as Android does between two taps (a dialog lays out its list; a button's listener runs). */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void fillDialog(int id, String text) {
		((EditText) AppHost.dialog().findViewById(id)).setText(text);
	}

	private void select(Activity screen, int spinner, int position) {
		((Spinner) screen.findViewById(spinner)).setSelection(position);
		// settle follows so the screen reacts to the selection before the next step.
		host.settle();
	}

	private static String text(Activity screen, int id) {
		return ((EditText) screen.findViewById(id)).getText().toString();
	}

	/** The account names the app keeps in its accounts preferences file, in its own order. */
	private List<String> accountNames() {
		// Only the keys matter here; the values stored under them are ignored.
		return new ArrayList<String>(app.getSharedPreferences(app.getString(R.string.username_file_key), 0).getAll().keySet());
	}

	private int rows(String table, String address) {
		// The database file is opened read-only and directly, so the count shows what was written
		// without going through EmailDatabase.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("afdiskemaildb").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		// table is concatenated into the SQL, so only the fixed table names used in this class may
		// be passed; the address is a bound argument.
		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + table + " WHERE fullUsername=?", new String[] { address });
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		db.close();
		return count;
	}

	private void assertSaved(String address, String protocol, int port, String security, String timer) {
		assertEquals(Arrays.asList(address), accountNames());
		EmailDatabase database = new EmailDatabase(app);
		// The login password is kept in the database and read back through getPassword.
		assertEquals(PASSWORD, database.getPassword(address));
		Account account = database.getAccount(address);
		assertEquals(protocol, account.incomingProtocol);
		// Both servers are the MailServer host; only the ports and the protocol differ between the
		// cases.
		assertEquals(MailServer.HOST, account.incomingHost);
		assertEquals(port, account.incomingPort);
		assertEquals(security, account.socketFactory);
		assertEquals(MailServer.HOST, account.outgoingHost);
		assertEquals(server.smtpPort(), account.outgoingPort);
		assertTrue(account.isDefault);
		assertEquals(timer, app.getSharedPreferences(address, 0).getString("timer", null));
		// Every new account gets this same default signature.
		assertEquals("Sent from Email Pro", app.getSharedPreferences(address, 0).getString("signatureName", null));
		// Setup makes a directory named after the address inside each folder under the external
		// files directory.
		for (String folder : FOLDERS) {
			assertTrue(folder, new File(new File(app.getExternalFilesDir(null), folder), address).isDirectory());
		}
	}

	private void assertGone(String address) {
		assertFalse(accountNames().contains(address));
		// Removal must delete the account's own shared_prefs XML file, not only its key in the
		// accounts file.
		assertFalse(new File(app.getFilesDir().getParent(), "shared_prefs/" + address + ".xml").exists());
		// Every table holding rows keyed by fullUsername must have none left for the removed
		// address.
		for (String table : new String[] { "accounts", "credentials", "inbox" }) {
			assertEquals(table, 0, rows(table, address));
		}
		for (String folder : FOLDERS) {
			assertFalse(folder, new File(new File(app.getExternalFilesDir(null), folder), address).exists());
		}
	}
}
