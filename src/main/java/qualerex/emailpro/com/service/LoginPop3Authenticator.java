/*
 * Authenticator passed to the POP3 session a LoginTask opens; it holds only a reference to that
 * task.
 */
package qualerex.emailpro.com.service;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Reads the username and password from the task each time the POP3 session asks.
 */
final class LoginPop3Authenticator extends Authenticator {

    private LoginTask loginTask;

    LoginPop3Authenticator(LoginTask loginTask) {
        this.loginTask = loginTask;
    }

    @Override
    protected final PasswordAuthentication getPasswordAuthentication() {
        // loginTask must be non-null, as it is dereferenced on every request.
        return new PasswordAuthentication(loginTask.username,
                loginTask.password);
    }
}
