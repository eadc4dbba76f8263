/*
 * Forwards an alarm broadcast to UpdateService by copying the UserName and AccountNumber extras
 * into a start intent, with AccountNumber defaulting to 0 when absent.
 */
package qualerex.emailpro.com.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MyStartServiceReceiver extends BroadcastReceiver {
	
	public MyStartServiceReceiver() {
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v("MSSR", "start: " + intent.getStringExtra("UserName"));
		Intent serviceIntent = new Intent(context, UpdateService.class);
		serviceIntent.putExtra("UserName", intent.getStringExtra("UserName"));
		serviceIntent.putExtra("AccountNumber", intent.getIntExtra("AccountNumber", 0));
		context.startService(serviceIntent);
	}
}
