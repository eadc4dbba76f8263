/*
 * Authenticator for a MailReader's POP3 session that logs in with the reader's account field as
 * the user name.
 */
package qualerex.emailpro.com.service;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

final class MailReaderPop3Authenticator
extends Authenticator
{
	private MailReader reader;

	MailReaderPop3Authenticator(MailReader reader)
	{
		// The reader must be non-null; this holds a reference and copies nothing.
		this.reader = reader;
	}

	@Override
	protected final PasswordAuthentication getPasswordAuthentication() {
		// Reads the reader's current account and password each time authentication is requested.
		return new PasswordAuthentication(this.reader.account, this.reader.password);
	}
}
