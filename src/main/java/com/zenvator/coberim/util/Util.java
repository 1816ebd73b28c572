/*
 * Single instance that plays the new-message sound and shows the other-device login notice.
 */
package com.zenvator.coberim.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaPlayer;

import com.zenvator.coberim.R;

public class Util {
	private static Util _instance = null;
	private Context context;

	private Util(Context context) {
		// Keeps the application context, so the instance holds no Activity; only the first
		// caller's context is used.
		this.context = context.getApplicationContext();
	}

	public static Util getInstance(Context context) {
		if (_instance == null) {
			_instance = new Util(context);
		}
		return _instance;
	}

	/**
	 * 播放新消息提示音（res/raw/alert）。
	 */
	public void playNotificationRem() {
		// create returns null when the sound cannot be prepared; each call makes a new player,
		// released when it completes.
		MediaPlayer player = MediaPlayer.create(context, R.raw.alert);
		if (player != null) {
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			player.start();
		}
	}

	/**
	 * 提示用户：该手机号已在其他设备登录，再次登录即可在本设备使用。
	 */
	public void showChangeDeviceRem(Activity activity) {
		// A dialog cannot attach to an activity that is finishing, so it is skipped.
		if (activity.isFinishing()) {
			return;
		}
		new AlertDialog.Builder(activity).setTitle("提示")
				.setMessage("您的手机号已在其他设备登录。如需在本设备使用，请重新登录。")
				.setPositiveButton("确定", null).show();
	}
}
