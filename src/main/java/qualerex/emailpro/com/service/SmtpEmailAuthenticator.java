/*
 * Credential callback for a MailSender's SMTP session. It stores only the sender reference and
 * reads email and password from it on each request.
 */
package qualerex.emailpro.com.service;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Supplies the email address as the login. Used for ports 465 and 587.
 */
final class SmtpEmailAuthenticator extends Authenticator
{    
    private MailSender sender;
    
    SmtpEmailAuthenticator(MailSender sender)
    {
    	super();
    	this.sender = sender;
    }
    
    @Override
    protected final PasswordAuthentication getPasswordAuthentication() 
    {
    	return new PasswordAuthentication(sender.email, sender.password);
    }
}
