/*
 * JavaMail Authenticator for the IMAP fetch session that builds its credentials from the owning
 * MailFetcher's username and password fields.
 */
package qualerex.emailpro.com.service;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * IMAP Authenticator
 *  
 *
 */
final class ImapFetcherAuthenticator extends Authenticator {
	private MailFetcher owner;

	/**
	 * Keeps a reference to the owner, not copies of its credentials.
	 */
	ImapFetcherAuthenticator(MailFetcher owner) {
		this.owner = owner;
	}
	
	/**
	 * Creates the Auth Object for IMAP
	 */
	@Override
	protected final PasswordAuthentication getPasswordAuthentication() {		
		// Reads the owner's fields when JavaMail asks, so credentials set after construction are
		// used.
		return new PasswordAuthentication(owner.username, owner.password);
	}
}
