/*
 * Shows the task's errorMessage in an alert dialog with an OK button; finishLoading posts it to
 * the UI thread after a failed fetch.
 */
package qualerex.emailpro.com.service;

import qualerex.emailpro.com.R;

import android.app.AlertDialog;

final class ErrorDialogRunner
implements Runnable
{
	private CancellableTask owner;

	ErrorDialogRunner(CancellableTask task)
	{
		this.owner = task;
	}

	@Override
	public final void run()
	{
		// Exceptions while building or showing the dialog are dropped and do not reach the caller.
		try
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this.owner.activity);
			builder.setMessage(this.owner.errorMessage);
			builder.setNeutralButton(R.string.ok, null);
			builder.show();
			
		}
		catch (Exception ignored)
		{
		}
	}
}
