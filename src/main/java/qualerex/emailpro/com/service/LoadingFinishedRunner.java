/*
 * Shows a short toast with the loading-finished text over the task's activity; finishLoading posts
 * it when the fetch did not fail.
 */
package qualerex.emailpro.com.service;

import qualerex.emailpro.com.R;

import android.widget.Toast;

final class LoadingFinishedRunner
implements Runnable
{
	private CancellableTask owner;

	LoadingFinishedRunner(CancellableTask task)
	{
		this.owner = task;
	}

	@Override
	public final void run()
	{
		Toast.makeText(this.owner.activity, R.string.loading_finished, 
				Toast.LENGTH_SHORT).show();
	}
}
