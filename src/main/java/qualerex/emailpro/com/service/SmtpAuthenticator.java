/*
 * Supplies the sender's username and password when a mail session asks for authentication, reading
 * both fields afresh on each request.
 */
package qualerex.emailpro.com.service;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

final class SmtpAuthenticator extends Authenticator
{    
    private MailSender sender;
    
    SmtpAuthenticator(MailSender sender)
    {
    	super();
    	this.sender = sender;
    }
    
    @Override
    protected final PasswordAuthentication getPasswordAuthentication() 
    {
        return new PasswordAuthentication(sender.username, sender.password);
    }
}
