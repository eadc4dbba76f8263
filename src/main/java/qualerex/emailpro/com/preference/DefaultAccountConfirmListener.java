/*
 * Applies a confirmed default-account choice. It records the chosen position on the list
 * preference, so the list opens with that row checked next time. It then clears the stored default
 * and stores the chosen account name as the new default, in that order.
 */
package qualerex.emailpro.com.preference;

import android.content.DialogInterface;
import android.util.Log;

final class DefaultAccountConfirmListener implements DialogInterface.OnClickListener
{
	/**
	 * The position captured when the prompt was built; this method's own which parameter refers to
	 * the yes button, not to a list row.
	 */
	private final int index;
	private DefaultAccountClickListener parent;
	
	DefaultAccountConfirmListener(final DefaultAccountClickListener parent, final int index)
	{
		this.parent = parent;
		this.index = index;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) 
	{					
		Log.v("Default", parent.preference.accountNames[index] + " as default");
		parent.preference.selectedIndex = index;
		parent.preference.accountManager.clearDefaultAccount();
		parent.preference.accountManager.setDefaultAccount(parent.preference.accountNames[index]);
		dialog.dismiss();
	}
	

} //end class
