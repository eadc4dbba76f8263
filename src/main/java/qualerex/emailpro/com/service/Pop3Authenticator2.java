package qualerex.emailpro.com.service;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Reads the username and password from the task each time the POP3 session asks.
 */
final class Pop3Authenticator2 extends Authenticator {

    private LoginTask loginTask;

    Pop3Authenticator2(LoginTask loginTask) {
        this.loginTask = loginTask;
    }

    @Override
    protected final PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(loginTask.username,
                loginTask.password);
    }
}
