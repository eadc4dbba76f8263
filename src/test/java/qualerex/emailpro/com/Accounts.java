/*
 * Drives the setup screens through AppHost in the order a user taps them. openManualSetup turns
 * Wi-Fi on, launches the app and taps manual setup, and fillSetup types the server details.
 * manualSetup or addAccount then tap Next and return whatever screen the host settles on. Every
 * step ends in host.settle(), so each next step sees the screen the app has reached.
 */
package qualerex.emailpro.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Spinner;

/** Sets up a mail account the way a user does: from the app's start through manual setup. */
public final class Accounts {

	/** Fills ManualSetup for the account on the server and taps Next; returns the screen reached. */
	public static Activity manualSetup(AppHost host, MailServer server, String address, String password, boolean imaps) {
		Activity screen = openManualSetup(host);
		fillSetup(host, screen, server, address, password, imaps);
		// Next is a menu item, so it is clicked through the activity's shadow rather than through
		// a view.
		shadowOf(screen).clickMenuItem(R.id.action_next);
		return host.settle();
	}

	/** From the app's start, with a network, to the ManualSetup screen. */
	static Activity openManualSetup(AppHost host) {
		// The network is set before launch, so the first screen already sees a connected Wi-Fi
		// network.
		AppHost.wifi(true);
		host.launch().findViewById(R.id.manual_account_button).performClick();
		return host.settle();
	}

	/** Inbox menu > Add account > Manual setup, for a further account on the IMAPS server. */
	static Activity addAccount(AppHost host, MailServer server, String address, String password) {
		shadowOf(host.top()).clickMenuItem(R.string.add_account);
		host.settle().findViewById(R.id.manual_account_button).performClick();
		Activity setup = host.settle();
		fillSetup(host, setup, server, address, password, true);
		shadowOf(setup).clickMenuItem(R.id.action_next);
		return host.settle();
	}

	/** Fills the ManualSetup screen for the account on the server. */
	static void fillSetup(AppHost host, Activity screen, MailServer server, String address, String password, boolean imaps) {
		fill(screen, R.id.manual_username, address);
		fill(screen, R.id.manual_password, password);
		fill(screen, R.id.manual_incoming_mail_server, MailServer.HOST);
		// With imaps true the incoming port is the server's IMAPS port, otherwise its POP3 port;
		// the outgoing port is always the SMTP one.
		fill(screen, R.id.manual_incoming_port, Integer.toString(imaps ? server.imapsPort() : server.pop3Port()));
		fill(screen, R.id.manual_outgoing_mail_server, MailServer.HOST);
		fill(screen, R.id.manual_outgoing_port, Integer.toString(server.smtpPort()));
		// account_type_array is {pop3, imaps}; security_type_array is {None, SSL}.
		((Spinner) screen.findViewById(R.id.account_type_spinner)).setSelection(imaps ? 1 : 0);
		((Spinner) screen.findViewById(R.id.security_type_spinner)).setSelection(imaps ? 1 : 0);
		// Settling lets the spinners' selection changes reach the screen before the caller taps
		// Next.
		host.settle();
	}

	/**
	 * Replaces the field's whole text with setText, so any earlier content is gone.
	 */
	static void fill(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}
}
