/*
 * Dialog button that moves the selection back to the inbox by running action 0 on the callback's
 * existing selection helper, which must already be set.
 */
package qualerex.emailpro.com.service;

import android.content.DialogInterface;

final class ShowInboxListener implements DialogInterface.OnClickListener {

	private MyCallback callback;

	ShowInboxListener(MyCallback callback) {
		this.callback = callback;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		callback.selectionHelper.action = 0;
		MailAction.perform(callback.selectionHelper);
	}
}
