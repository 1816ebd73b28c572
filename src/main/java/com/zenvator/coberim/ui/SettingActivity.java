/*
 * Settings screen with four checkboxes for push, large font, sound alerts and vibration alerts,
 * each mirroring a flag kept by SettingUtils. onResume reads every flag into its box, and each
 * click handler writes the box's new checked state back through SettingUtils.getInstance(this).
 * The ViewInject annotations bind the views and route each checkbox tap to the handler method
 * named in its click attribute. Each handler disables the tapped view while it writes and
 * re-enables it in finally. The back button simply finishes the activity.
 */
package com.zenvator.coberim.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zenvator.coberim.R;
import com.zenvator.coberim.util.SettingUtils;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 设置界面
 */
public class SettingActivity extends BaseActivity {
	@ViewInject(id = R.id.btn_back)
	TextView btnBack;
	
	@ViewInject(id = R.id.tv_msg_title)
	TextView tvTitle;

	/**
	 * The click attribute names the method below that handles taps on this box; the other three
	 * checkboxes are bound to their handlers the same way.
	 */
	@ViewInject(id = R.id.cb_font_large_size, click = "onFontLargeSizeClick")
	CheckBox cbFontLargeSize;

	@ViewInject(id = R.id.cb_audio_rem, click = "onMsgAudioRemClick")
	CheckBox cbAudioRem;

	@ViewInject(id = R.id.cb_viburate_rem, click = "onMsgVibrateRemClick")
	CheckBox cbVibrateRem;
	
	@ViewInject(id = R.id.cb_push, click = "onPushClick")
	CheckBox cbPush;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine_setting);
		initViews();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initViews() {
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		tvTitle.setText("设置");
	}

	// 设置推送开启
	public void onPushClick(View v) {
		// A tap on a view that is still disabled by an earlier tap returns here without writing.
		// Disabling at the start and re-enabling in finally brackets the SettingUtils call, even
		// when the write throws.
		if (!v.isEnabled())
			return;
		v.setEnabled(false);
		try {
			// A CheckBox flips its checked state before the click handler runs, so isChecked()
			// here is the new value the user just chose.
			SettingUtils.getInstance(this).setPushEnable(cbPush.isChecked());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			v.setEnabled(true);
		}
	}
	
	// 设置消息处理 处理大字体选中
	public void onFontLargeSizeClick(View v) {
		if (!v.isEnabled())
			return;
		v.setEnabled(false);
		try {
			SettingUtils.getInstance(this).setFontLargeSizeEnable(
					cbFontLargeSize.isChecked());
		} catch (Exception e) {
			Log.e("SettingFragment", "onFontLargeSizeClick Exception.", e);
		} finally {
			v.setEnabled(true);
		}
	}

	//消息提醒  音频    消息来了的话有声音
	public void onMsgAudioRemClick(View v) {
		if (!v.isEnabled())
			return;
		v.setEnabled(false);
		try {
			SettingUtils.getInstance(this).setMsgAudioRemEnable(
					cbAudioRem.isChecked());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			v.setEnabled(true);
		}
	}

	// 是否有振动
	public void onMsgVibrateRemClick(View v) {
		if (!v.isEnabled())
			return;
		v.setEnabled(false);
		try {
			SettingUtils.getInstance(this).setMsgVibrateEnable(
					cbVibrateRem.isChecked());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			v.setEnabled(true);
		}
	}

	@Override
	public void onResume() {
		/**
		 * 推送开启关闭初始化化显示
		 */
		boolean pushEnable = SettingUtils.getInstance(this).isPushEnable();
		// Reading from SettingUtils on every resume, not once in onCreate, keeps the boxes in step
		// with values written elsewhere, such as by SettingFragment through the same setters.
		cbPush.setChecked(pushEnable);
		
		
		/**
		 * 初始化大字体设置显示
		 */
		boolean fontLargeSizeEnable = SettingUtils.getInstance(this)
				.isFontLargeSizeEnable();
		cbFontLargeSize.setChecked(fontLargeSizeEnable);

		/**
		 * 初始化消息提醒设置显示
		 */
		boolean msgAudioRemEnable = SettingUtils.getInstance(this).isMsgAudioRemEnable();
		cbAudioRem.setChecked(msgAudioRemEnable);

		/**
		 * 初始化消息震动提醒设置显示
		 */
		boolean msgVibrateRemEnable = SettingUtils.getInstance(this).isMsgVibrateEnable();
		cbVibrateRem.setChecked(msgVibrateRemEnable);
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		return super.onKeyDown(keyCode, event);
	}
}
