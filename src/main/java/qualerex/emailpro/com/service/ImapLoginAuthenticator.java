/*
 * Authenticator for the IMAP session a LoginTask opens; it hands back a new PasswordAuthentication
 * on each call.
 */
package qualerex.emailpro.com.service;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Supplies the task's username (not loginName) and password when the IMAP session asks.
 */
final class ImapLoginAuthenticator extends Authenticator {

    private LoginTask loginTask;

    ImapLoginAuthenticator(LoginTask loginTask) {
        this.loginTask = loginTask;
    }

    @Override
    protected final PasswordAuthentication getPasswordAuthentication() {
        // Fields are read at request time, so changes the task makes before the session
        // authenticates are picked up.
        return new PasswordAuthentication(loginTask.username,
                loginTask.password);
    }
}
