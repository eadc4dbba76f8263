/*
 * On click, fills an EmailSettings with Gmail's servers (IMAP over SSL on port 993, SMTP on port
 * 465 through an SSL socket factory) and opens LoginActivity with those settings and the domain
 * label Gmail. The new intent copies the current one, so extras already on it carry over.
 * Initialize is added when no account exists yet, CLEAR_TOP is set, and the account screen
 * finishes.
 */
package qualerex.emailpro.com;

import qualerex.emailpro.com.interfaces.EmailSettings;

import android.content.Intent;
import android.view.View;

public final class GmailSetupClickListener implements View.OnClickListener 
{
	private CreateAccount activity;

	public GmailSetupClickListener(CreateAccount activity) 
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) 
	{
		EmailSettings settings = new EmailSettings();
		settings.incomingHost = "imap.gmail.com";
		settings.incomingPort = "993";
		settings.incomingProtocol = "imaps";
		settings.outgoingHost = "smtp.gmail.com";
		settings.outgoingPort = "465";
		settings.outgoingProtocol = "smtp";
		settings.socketFactory = "javax.net.ssl.SSLSocketFactory";
		
		Intent setupIntent = new Intent(activity.getIntent());
		setupIntent.setClass(activity.context, LoginActivity.class);
		setupIntent.putExtra("Domain", "Gmail");
		setupIntent.putExtra("EmailSettings",settings);

		if (activity.noAccountsExist) 
		{
			setupIntent.putExtra("Initialize", 0);
		}

		setupIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(setupIntent);
		activity.finish();
	}
}
