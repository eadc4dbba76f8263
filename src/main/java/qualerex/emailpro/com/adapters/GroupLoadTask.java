/*
 * Background task that saves the markdown of one group's message to the database behind a
 * non-cancelable progress dialog, then calls the adapter's onMessageLoaded. The position defaults
 * to 0, the first group. It must be set before execute, since doInBackground reads it off the UI
 * thread.
 */
package qualerex.emailpro.com.adapters;

import qualerex.emailpro.com.R;
import qualerex.emailpro.com.interfaces.MailMessage;

import android.app.ProgressDialog;
import android.os.AsyncTask;

final class GroupLoadTask extends AsyncTask {

	private int position = 0;
	public final void setPosition(int pos) {
		this.position = pos;
	}
	private ProgressDialog dialog;
	private MyMainExpandableAdapter adapter;

	GroupLoadTask(MyMainExpandableAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	protected final Object doInBackground(Object... params) {
		// load markdown of group
		adapter.saveMarkDownMessageToDB(
				(MailMessage) adapter.groups.get(position));
		return null;
	}

	protected final void onPostExecute(Object result) {
		super.onPostExecute(result);
		dialog.dismiss();
		adapter.onMessageLoaded();
	}

	protected final void onPreExecute() {
		super.onPreExecute();
		dialog = new ProgressDialog(adapter.context);
		dialog.setMessage(adapter.context
				.getString(R.string.reading_mail));
		dialog.setCancelable(false);
		dialog.show();
	}
}
