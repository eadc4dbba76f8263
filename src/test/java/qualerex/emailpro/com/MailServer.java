/*
 * Wraps one GreenMail instance for a test. The constructor starts SMTP, IMAPS and POP3 at once.
 * The port getters tell the app under test where to connect, and user and deliver fill mailboxes.
 * Each owner must call stop, or the servers keep running.
 */
package qualerex.emailpro.com;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * A GreenMail server on 127.0.0.1 with SMTP, IMAPS and POP3 on free ports. The JVM trusts its
 * IMAPS certificate through the trust store that pom.xml sets for the tests.
 */
public final class MailServer {

	public static final String HOST = "127.0.0.1";
	public final GreenMail mail;

	public MailServer() {
		// The ports are chosen only when the servers start, which is why the getters ask the
		// running servers rather than holding numbers.
		mail = new GreenMail(new ServerSetup[] { ServerSetupTest.SMTP.dynamicPort(),
				ServerSetupTest.IMAPS.dynamicPort(), ServerSetupTest.POP3.dynamicPort() });
		mail.start();
	}

	public int smtpPort() {
		return mail.getSmtp().getPort();
	}

	public int imapsPort() {
		return mail.getImaps().getPort();
	}

	public int pop3Port() {
		return mail.getPop3().getPort();
	}

	/** A mailbox with the given address, which is also its login. */
	public void user(String address, String password) {
		mail.setUser(address, address, password);
	}

	/** Delivers a plain text message to the mailbox of {@code to} through the server's SMTP. */
	public void deliver(String from, String to, String subject, String body) {
		GreenMailUtil.sendTextEmail(to, from, subject, body, mail.getSmtp().getServerSetup());
	}

	public void stop() {
		mail.stop();
	}
}
