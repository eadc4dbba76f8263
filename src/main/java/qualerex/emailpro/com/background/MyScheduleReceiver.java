/*
 * Schedules periodic mail checks. It takes account names from the keys of the username preferences
 * file and checks whether any WIFI or MOBILE network reports connected. If one does, it sets an
 * inexact repeating RTC_WAKEUP alarm per account whose "timer" preference is non-zero. Each alarm
 * broadcasts to MyStartServiceReceiver intervalSeconds from now, then every timer period. With no
 * connection, nothing is scheduled or cancelled.
 */
package qualerex.emailpro.com.background;

import qualerex.emailpro.com.R;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import java.util.Calendar;
import java.util.Map;

public class MyScheduleReceiver extends BroadcastReceiver {
	private static int intervalSeconds = 60;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences userNames = context.getSharedPreferences(
                context.getString(R.string.username_file_key),
                Context.MODE_PRIVATE);
		
		Map<String, ?> accounts = userNames.getAll();
		// Keys are copied in the map's iteration order, and that position later becomes each
		// account's AccountNumber.
		String[] userNamesArray = new String[accounts.entrySet().size()];
		
		int i = 0;
		for(Map.Entry<String,?> entry : accounts.entrySet()){
			userNamesArray[i] = entry.getKey();
			i++;
		}

		Log.v("MSR", "Schedule received with " + userNamesArray.length + " accounts");
		
		ConnectivityManager conn = (ConnectivityManager) 
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo[] netInfo = conn.getAllNetworkInfo();
		boolean connected = false;
		// Only networks typed WIFI or MOBILE count; one connected network of either type is
		// enough.
		for (NetworkInfo net : netInfo) {
			if (net.getTypeName().equalsIgnoreCase("WIFI")
					|| net.getTypeName().equalsIgnoreCase("MOBILE")) {
				Log.v("MSR", "Connection: " + net.isConnected());
				if (net.isConnected()) {
					connected = true;
				}
			}

		}
		
		if (connected) {
			// schedule event for each account
			for (i = 0; i < userNamesArray.length; i++) {
				Log.v("MSR", "No. " + i + " Account: " + userNamesArray[i]);
			
				SharedPreferences props = context.getSharedPreferences(userNamesArray[i],
            			Context.MODE_PRIVATE);
            
            
				String s = props.getString("timer", "0");
				// The stored value is in seconds and converted to milliseconds: "300" gives
				// 300000, and the default "0" gives 0.
				int timerprefs = Integer.parseInt(s) * 1000;
				
				Log.v("MSR", "Timer is " + timerprefs);

				AlarmManager schedule = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);	
				Intent startIntent = new Intent(context, MyStartServiceReceiver.class);

				// using a fake uri here to differentiate the intents
				startIntent.setData(Uri.parse("timer:"+userNamesArray[i]));
				startIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startIntent.putExtra("UserName", userNamesArray[i]);
				// The array index i becomes the account number the sync run uses for its
				// notification id.
				startIntent.putExtra("AccountNumber", i);

				// Because the data URI differs per account, each account gets its own
				// PendingIntent, and FLAG_CANCEL_CURRENT replaces that account's previous one.
				PendingIntent scheduledIntent = PendingIntent.getBroadcast(context, 0, startIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				Calendar time = Calendar.getInstance();
				time.add(Calendar.SECOND, intervalSeconds);
			
				// A timer of 0 leaves the account without an alarm.
				if (timerprefs != 0)
					schedule.setInexactRepeating(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), timerprefs, scheduledIntent);
			}
		}
	}
}
