/*
 * Starts the connector service when a broadcast with the start action arrives and no service
 * instance is recorded yet, so repeated alarms do not start it twice.
 */
package com.zenvator.coberim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.brileno.lib.CChatConnectorService;

public class AlarmReceiver extends BroadcastReceiver {

	public static final String ACTION_START_SERVICE = "com.zenvator.coberim.action.START_SERVICE";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("BootBroadcastReceiver", "AlarmReceiver onReceive");
		String action = intent.getAction();
		// The action match ignores case, and any other action is dropped without logging.
		if (ACTION_START_SERVICE.equalsIgnoreCase(action)) {
			// A non-null static instance is taken to mean the service is already running.
			if (CChatConnectorService._instance == null) {
				Log.d("BootBroadcastReceiver", "AlarmReceiver start service");
				Intent startService = new Intent(context,
						CChatConnectorService.class);
				context.startService(startService);
			} else {
				Log.d("BootBroadcastReceiver", "AlarmReceiver service has started.");
			}
		}

	}
}
