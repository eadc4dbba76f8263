/*
 * Handles a tap in the remove-account list by asking for confirmation, with the chosen account
 * name shown above the warning text. Yes passes the names and the tapped index to
 * ConfirmRemoveClickListener; no only closes the dialog.
 */
package qualerex.emailpro.com;

import android.app.AlertDialog;
import android.content.DialogInterface;

final class RemoveAccountClickListener implements DialogInterface.OnClickListener {
	
	/**
	 * Package-visible so ConfirmRemoveClickListener can reach the menu listener's editor and
	 * activity.
	 */
	final InboxMenuClickListener menuListener;
	private final String[] accountNames;
	
	RemoveAccountClickListener(InboxMenuClickListener menuListener,
			String[] accountNames) {
		this.menuListener = menuListener;
		this.accountNames = accountNames;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		AlertDialog.Builder builder = new AlertDialog.Builder(menuListener.inboxList.context);
    	String warning = menuListener.inboxList.getApplicationContext().
    			getString(R.string.ask_remove_account);

    	builder.setTitle(R.string.remove_account);
    	
    	builder.setMessage(accountNames[which] + "\n" + warning);
    	
    	builder.setPositiveButton(R.string.yes, 
				new ConfirmRemoveClickListener(this, accountNames, which));
    	
    	builder.setNegativeButton(R.string.no, null);
    	builder.show();   
	}

}
