/*
 * Opens the manual setup screen for the account tapped in the edit-account list, passing along the
 * account loaded from the database by name.
 */
package qualerex.emailpro.com;

import qualerex.emailpro.com.interfaces.Account;

import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

final class EditAccountClickListener implements DialogInterface.OnClickListener {

	private InboxMenuClickListener menuListener;
	private final String[] accountNames;
	
	EditAccountClickListener(InboxMenuClickListener menuListener,
			String[] accountNames) {
		this.menuListener = menuListener;
		this.accountNames = accountNames;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		Account account = new Account();
    	// The value of which is the position tapped in the list dialog, and accountNames is the
    	// same array shown there, so the position maps straight to the name; the Account created
    	// on the line above is replaced by this lookup.
    	account = menuListener.inboxList.database.getAccount(accountNames[which]);
    	
    	Intent intent = new Intent(menuListener.inboxList.context, ManualSetup.class);

	    // FLAG_ACTIVITY_CLEAR_TOP brings an existing ManualSetup to the top and finishes the
	    // activities above it, rather than stacking another copy.
	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	  	// The account type and the whole account both go to the setup screen.
	  	intent.putExtra("ToEdit", account.totalMessages);
	  	
	  	Log.i("InboxList", "Username to edit: " + accountNames[which]);
	  	Log.i("InboxList", "Username to edit number: " + which);

	  	intent.putExtra("Account", account);
	  	menuListener.inboxList.startActivity(intent);
	}
}
