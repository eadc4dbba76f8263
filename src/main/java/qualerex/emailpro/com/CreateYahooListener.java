/*
 * Button handler that opens the login screen with Yahoo! settings: IMAP over SSL to port 993 and
 * SMTP to port 465 through the SSL socket factory. It copies the current intent, marks first-time
 * setup with Initialize when no account exists, clears the activities above the target and
 * finishes the account-creation screen.
 */
package qualerex.emailpro.com;

import qualerex.emailpro.com.interfaces.EmailSettings;

import android.content.Intent;
import android.view.View;

public final class CreateYahooListener implements View.OnClickListener
{
	private CreateAccount main;

	public CreateYahooListener(CreateAccount instance)
	{
		main = instance;
	}

	@Override
	public void onClick(View v)
	{
		Intent intent;
		EmailSettings values = new EmailSettings();
		values.incomingHost = "imap.mail.yahoo.com";
		values.incomingPort = "993";
		values.incomingProtocol = "imaps";
		values.outgoingHost = "smtp.mail.yahoo.com";
		values.outgoingPort = "465";
		values.outgoingProtocol = "smtp";
		values.socketFactory = "javax.net.ssl.SSLSocketFactory";

		intent = new Intent(main.getIntent());
		intent.setClass(main.context, LoginActivity.class);
		intent.putExtra("Domain", "Yahoo!");
		intent.putExtra("EmailSettings", values);

		if (main.noAccountsExist)
		// uninitialized
		{
			intent.putExtra("Initialize", 0);
		}

		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		main.startActivity(intent);
		main.finish();
	}

}
