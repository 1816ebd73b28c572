/*
 * Turns each incoming chat message broadcast into a status bar notification, unless push is turned
 * off in settings. The serialized message is copied into an IMMessage, which supplies the title
 * and text. Sound and vibration follow the user's settings, and tapping the notification opens
 * MainActivity.
 */
package com.zenvator.coberim;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zenvator.coberim.util.SettingUtils;
import com.zenvator.coberim.util.Util;

import org.brileno.lib.bean.CChatMessage;
import org.brileno.lib.bean.IMMessage;

public final class CChatMessageBroadcastReceiver extends BroadcastReceiver {
	private NotificationManager notificationManager;

	@Override
	public void onReceive(Context context, Intent it) {
		// When push is off, the method returns before any sound plays or any notification is
		// shown.
		if (!SettingUtils.getInstance(context).isPushEnable()) {
			Log.d("CChatMessageBroadcastReceiver", "push notice disable.");
			return;
		}
		CChatMessage msg = (CChatMessage) it.getSerializableExtra("message");
		IMMessage imMessage = new IMMessage();
		imMessage.copyValue(context, msg);
		// get notification manager
		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// cancel notify
		notificationManager.cancel(1);
		// Every message uses notification id 1, so the cancel above and the notify at the end keep
		// only the latest message on screen.
		Notification notification = new Notification();
		notification.icon = R.drawable.icon80;
		// use default lights
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		// set audio remind
		if (SettingUtils.getInstance(context).isMsgAudioRemEnable()) {
			// The sound is played through Util rather than set on the notification, so it does not
			// depend on the notification defaults.
			Util.getInstance(context).playNotificationRem();
		}
		// set vibrate remind
		if (SettingUtils.getInstance(context).isMsgVibrateEnable()) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
		// set notify can cancel automatically
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// The timestamp is in seconds and the long multiply gives milliseconds without int
		// overflow; for example, 5 becomes 5000.
		notification.when = msg.getTimestamp() * 1000L;
		notification.tickerText = imMessage.getContent();
		String title = imMessage.getTitle();
		String content = imMessage.getContent();
		Intent notificationIntent = new Intent(context, MainActivity.class);
		// Request code 1 with FLAG_UPDATE_CURRENT reuses one pending intent for every
		// notification.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 1,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.extras.putCharSequence(Notification.EXTRA_TITLE, title);
		notification.extras.putCharSequence(Notification.EXTRA_TEXT, content);
		notification.contentIntent = contentIntent;
		notificationManager.notify(1, notification);
	}
}
