/*
 * Clears the local login when the broadcast says the account signed in on another device. It
 * cancels notification id 1 and empties the saved phone number and the saved device uid. With an
 * empty number, the splash screen sends the next launch to LoginActivity.
 */
package com.zenvator.coberim;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenvator.coberim.util.SettingUtils;

import org.brileno.lib.util.SettingUtil;

public class UserLoggedInFromOtherDeviceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Calling equalsIgnoreCase on the constant avoids a call on a null action; a null action
        // just doesn't match.
        if ("com.zenvator.coberim.action.USER_LOGGED_IN_FROM_OTHER_DEVICE".equalsIgnoreCase(action)) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(1);

            SettingUtils.getInstance(context).saveTelephoneNumber("");
            SettingUtil.GetInstance().SaveNewDeviceUid(context, "");
        }
    }
}
