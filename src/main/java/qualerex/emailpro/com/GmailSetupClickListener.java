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
		settings.imapServer = "imap.gmail.com";
		settings.smtpServer = "993";
		settings.username = "imaps";
		settings.password = "smtp.gmail.com";
		settings.port = "465";
		settings.securityType = "smtp";
		settings.email = "javax.net.ssl.SSLSocketFactory";
		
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
