/*
 * Sends an explicit broadcast to MyScheduleReceiver with the GenSettings activity as context;
 * GenSettings runs it on a new thread after leaving the screen.
 */
package qualerex.emailpro.com.preference;

import qualerex.emailpro.com.background.MyScheduleReceiver;

import android.content.Intent;

final class ScheduleReceiverRunnable implements Runnable
{
	private GenSettings settings;
	ScheduleReceiverRunnable(final GenSettings settings)
	{
		this.settings = settings;
	}
	
	@Override
	public final void run()
	{
		Intent startSrvce = new Intent(settings, MyScheduleReceiver.class);
		settings.sendBroadcast(startSrvce);
	}

} //End Runnable
