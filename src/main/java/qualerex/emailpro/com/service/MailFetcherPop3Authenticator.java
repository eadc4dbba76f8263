/*
 * JavaMail Authenticator for the POP3 fetch session, built around a reference to the owning
 * MailFetcher rather than copied credentials.
 */
package qualerex.emailpro.com.service;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * POP3 Authenticator
 *  
 *
 */
final class MailFetcherPop3Authenticator extends Authenticator {
	private MailFetcher owner;

	MailFetcherPop3Authenticator(MailFetcher owner) {
		// owner must be non-null; it is used only inside getPasswordAuthentication.
		this.owner = owner;
	}

	/**
	 * Creates the Auth Object for POP3
	 */
	@Override
	protected final PasswordAuthentication getPasswordAuthentication() {		
		// Reads the owner's fields when JavaMail asks. It supplies username, never the email
		// field.
		return new PasswordAuthentication(owner.username, owner.password);
	}
}
