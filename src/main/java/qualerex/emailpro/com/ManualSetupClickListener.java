package qualerex.emailpro.com;

import android.content.Intent;
import android.view.View;

public final class ManualSetupClickListener implements View.OnClickListener {

	private CreateAccount account;
	
	public ManualSetupClickListener(CreateAccount activity) {
		account = activity;
	}
	
	@Override
	public final void onClick(View v) {
		// Opens ManualSetup with a copy of the account screen's intent, adding Initialize when no
		// account exists so the first account is made default, then finishes that screen.
		Intent setupIntent = new Intent(account.getIntent());
		setupIntent.setClass(account.context, ManualSetup.class);

		if (account.noAccountsExist) {
			setupIntent.putExtra("Initialize", 0);
		}
		
		account.startActivity(setupIntent);
		account.finish();
	}
}
