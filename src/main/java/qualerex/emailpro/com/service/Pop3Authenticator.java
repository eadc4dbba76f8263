/*
 * Gives JavaMail the owning task's userName and password, read when asked, for POP3 sessions that
 * are built with a socket factory class.
 */
package qualerex.emailpro.com.service;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

final class Pop3Authenticator extends Authenticator {
	private MailFetchTask task;

	Pop3Authenticator(MailFetchTask task) {
		this.task = task;
	}

	@Override
	protected final PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(task.userName, task.password);
	}
}
