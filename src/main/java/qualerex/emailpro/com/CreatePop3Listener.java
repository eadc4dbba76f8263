/*
 * Button handler that opens the login screen preset for POP3: incoming on port 110 and SMTP on
 * port 25, with both hosts and the socket factory left empty. The account-creation screen's own
 * intent is copied so its extras travel on, and that screen finishes afterwards.
 */
package qualerex.emailpro.com;

import qualerex.emailpro.com.interfaces.EmailSettings;

import android.content.Intent;
import android.view.View;

public final class CreatePop3Listener implements View.OnClickListener
{
	private CreateAccount main;

	public CreatePop3Listener(CreateAccount instance)
	{
		main = instance;
	}

	@Override
	public void onClick(View v)
	{
		Intent intent;
		EmailSettings values = new EmailSettings();
		values.incomingPort = "110";
		values.incomingProtocol = "pop3";
		values.incomingHost = "";
		values.outgoingHost = "";
		values.outgoingPort = "25";
		values.outgoingProtocol = "smtp";
		values.socketFactory = "";

		intent = new Intent(main.getIntent());
		intent.setClass(main.context, LoginActivity.class);
		intent.putExtra("Domain", "POP3");
		intent.putExtra("EmailSettings", values);

		// Initialize is put only when no account exists yet; otherwise the extra is absent.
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
