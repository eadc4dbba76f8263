package qualerex.emailpro.com.service;

import android.content.DialogInterface;

// Referenced classes of package qualerex.emailpro.com.service:
//            MyCallback

final class ShowRefreshListener implements android.content.DialogInterface.OnClickListener {

	private MyCallback callback;

	ShowRefreshListener(MyCallback callback) {
		this.callback = callback;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Action 4 trashes the selection like action 2, then also deletes their stored files.
		callback.selectionHelper.action = 4;
		MailAction.perform(callback.selectionHelper);
	}
}
