/*
 * After boot completes, this schedules a repeating wakeup alarm that sends the start action to
 * AlarmReceiver every ten seconds, so the connector service keeps getting checked.
 */
package com.zenvator.coberim;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

public class BootBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("BootBroadcastReceiver", "onReceive");
		String action = intent.getAction();
		
		if (action.equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")) {
			Intent mIntent = new Intent(context, AlarmReceiver.class);
			mIntent.setAction(AlarmReceiver.ACTION_START_SERVICE);
			PendingIntent sender = PendingIntent.getBroadcast(context, 0,
					mIntent, 0); 
			// Using the current elapsed time as the first trigger fires the alarm at once; the
			// wakeup type on the elapsed clock also fires while the device sleeps.
			long firstTime = SystemClock.elapsedRealtime();
			// 开机之后多少秒开启闹钟
			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			// 10秒一个周期，不停的发送广播
			am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime,
					10 * 1000, sender);
		}
	}

}
