package com.zenvator.coberim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.brileno.lib.CChatConnectorService;

/**
 * On device unlock, restarts the chat connection when it is not running. It sends AlarmReceiver's
 * start action if the service's static instance is null; otherwise it does nothing.
 */
public class UserPresentBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v("UserPresentBroadcastReceiver", "UserPresentBroadcastReceiver onReceive...");

        if (intent.getAction().equalsIgnoreCase(Intent.ACTION_USER_PRESENT)) {
            if (CChatConnectorService._instance == null) {
                Intent mIntent = new Intent(context, AlarmReceiver.class);
                mIntent.setAction(AlarmReceiver.ACTION_START_SERVICE);
                context.sendBroadcast(mIntent);
            }
        }
    }
}
