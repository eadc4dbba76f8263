/*
 * On click, fills an EmailSettings with Outlook's servers (IMAP over SSL on port 993, SMTP on port
 * 587 through an SSL socket factory) and opens LoginActivity with those settings and the domain
 * label Outlook. The new intent copies the current one, so extras already on it carry over.
 * Initialize is added when no account exists yet, CLEAR_TOP is set, and the account screen
 * finishes.
 */
package qualerex.emailpro.com;

import qualerex.emailpro.com.interfaces.EmailSettings;

import android.content.Intent;
import android.view.View;

public final class OutlookSetupClickListener implements View.OnClickListener 
{
	private CreateAccount account;

	public OutlookSetupClickListener(CreateAccount activity) 
	{
		account = activity;
	}

	@Override
	public final void onClick(View v) 
	{
		EmailSettings settings = new EmailSettings();
		settings.incomingHost = "imap-mail.outlook.com";
		settings.incomingPort = "993";
		settings.incomingProtocol = "imaps";
		settings.outgoingHost = "smtp.live.com";
		settings.outgoingPort = "587";
		settings.outgoingProtocol = "smtp";
		settings.socketFactory = "javax.net.ssl.SSLSocketFactory";

		Intent setupIntent = new Intent(account.getIntent());
		setupIntent.setClass(account.context, LoginActivity.class);
		setupIntent.putExtra("Domain", "Outlook");
		setupIntent.putExtra("EmailSettings",settings);

		if (account.noAccountsExist) 
		{
			setupIntent.putExtra("Initialize", 0);
		}

		setupIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		account.startActivity(setupIntent);
		account.finish();
	}
}
