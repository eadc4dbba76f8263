/*
 * Background task that saves the markdown of one child message to the database while a
 * non-cancelable progress dialog is shown. Callers set the group position and child index before
 * execute. onPreExecute creates the dialog on the UI thread and doInBackground does the save off
 * it. onPostExecute dismisses the dialog and calls the adapter's onMessageLoaded.
 */
package qualerex.emailpro.com.adapters;

import qualerex.emailpro.com.R;
import qualerex.emailpro.com.interfaces.MailMessage;

import android.app.ProgressDialog;
import android.os.AsyncTask;

final class ChildLoadTask extends AsyncTask {

	private int position;
	/**
	 * Defaults to 0, the first child of the group.
	 */
	private int childIndex = 0;
	public final void setPosition(int pos) {
		this.position = pos;
	}
	public final void setChildIndex(int pos) {
		this.childIndex = pos;
	}
	private ProgressDialog dialog;
	private MyMainExpandableAdapter adapter;

	ChildLoadTask(MyMainExpandableAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	protected final Object doInBackground(Object... params) {
		// load markdown of child
		adapter.saveMarkDownMessageToDB(
				(MailMessage) adapter.getChild(position, childIndex));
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
