/*
 * Gives JavaMail the account name and password taken from the MailReader's account and password
 * fields each time the session asks for authentication.
 */
package qualerex.emailpro.com.service;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

final class MailAuthenticator
extends Authenticator
{
	private MailReader reader;

	MailAuthenticator(MailReader reader)
	{
		this.reader = reader;
	}

	@Override
	protected final PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(this.reader.account, this.reader.password);
	}
}
