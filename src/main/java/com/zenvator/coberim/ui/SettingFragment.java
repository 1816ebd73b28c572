/*
 * Settings tab that shows the same four SettingUtils toggles as SettingActivity, plus a
 * phone-number row and an about row. onResume fills in the stored phone number and each flag, and
 * each checkbox handler writes the box's new state back. Tapping the about row opens
 * WebUrlActivity with a title and address. Tapping the phone row starts SettingPhoneNumberActivity
 * for a result. When that screen returns RESULT_OK, onActivityResult tells the host MainActivity
 * to call startGetMsg.
 */
package com.zenvator.coberim.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zenvator.coberim.MainActivity;
import com.zenvator.coberim.R;
import com.zenvator.coberim.util.SettingUtils;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 设置界面
 */
public class SettingFragment extends BaseFragment {
	/**
	 * This request code is matched in onActivityResult. It only needs to differ from any other
	 * request code this fragment starts activities with.
	 */
	private static final int REQUEST_CODE_FOR_CHANGE_TELEPHONE_NUMBER = 1003;

	@ViewInject(id = R.id.tv_top_header_title)
	TextView tvTitle;

	@ViewInject(id = R.id.tv_phone_number)
	TextView tvTelephone;

	@ViewInject(id = R.id.cb_font_large_size, click = "onFontLargeSizeClick")
	CheckBox cbFontLargeSize;

	@ViewInject(id = R.id.cb_audio_rem, click = "onMsgAudioRemClick")
	CheckBox cbAudioRem;

	@ViewInject(id = R.id.cb_viburate_rem, click = "onMsgVibrateRemClick")
	CheckBox cbVibrateRem;
	
	@ViewInject(id = R.id.cb_push, click = "onPushClick")
	CheckBox cbPush;

	/**
	 * The phone row and the about row each open another screen rather than changing a flag.
	 */
	@ViewInject(id=R.id.phone_setting_layout, click="onPhoneSettingViewClick")
    View phoneView;

    @ViewInject(id=R.id.setting_layout, click="onAboutViewClick")
    View settingView;
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.main_tab_setting, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		tvTitle.setText("设置");
	}

	public void onAboutViewClick(View v)
	{
		if (!v.isEnabled())
			return;
		
		v.setEnabled(false);
		try {
			// The about screen receives its title and address as Intent extras under the
			// WebUrlActivity key constants.
			Intent mIntent = new Intent(this.getActivity(), WebUrlActivity.class);
			mIntent.putExtra(WebUrlActivity.KEY_TITLE, "关于示例应用");
			mIntent.putExtra(WebUrlActivity.KEY_URL, "http://www.app.example/about.htm");
			startActivity(mIntent);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			v.setEnabled(true);
		}
	}
	
	public void onPhoneSettingViewClick(View v){
		if (!v.isEnabled())
			return;
		
		v.setEnabled(false);
		try {
			Intent mIntent = new Intent(this.getActivity(), SettingPhoneNumberActivity.class);
			// Because this is started from the fragment, the result comes back to this fragment's
			// onActivityResult along with this request code.
			startActivityForResult(mIntent, REQUEST_CODE_FOR_CHANGE_TELEPHONE_NUMBER);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			v.setEnabled(true);
		}
	}
	
	// 设置推送开启
	public void onPushClick(View v) {
		if (!v.isEnabled())
			return;
		v.setEnabled(false);
		try {
			// Same pattern as SettingActivity: the box already holds its new state, and the view
			// stays disabled only while the write runs.
			SettingUtils.getInstance(getActivity()).setPushEnable(cbPush.isChecked());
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
			SettingUtils.getInstance(getActivity())
					.setFontLargeSizeEnable(cbFontLargeSize.isChecked());
		} catch (Exception e) {
			Log.e("SettingFragment", "onFontLargeSizeClick Exception.", e);
		} finally {
			v.setEnabled(true);
		}
	}

	// 消息提醒选中
	public void onMsgAudioRemClick(View v) {
		if (!v.isEnabled())
			return;
		v.setEnabled(false);
		try {
			SettingUtils.getInstance(getActivity()).setMsgAudioRemEnable(
					cbAudioRem.isChecked());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			v.setEnabled(true);
		}
	}

	// 消息震动提醒
	public void onMsgVibrateRemClick(View v) {
		if (!v.isEnabled())
			return;
		v.setEnabled(false);
		try {
			SettingUtils.getInstance(getActivity()).setMsgVibrateEnable(
					cbVibrateRem.isChecked());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			v.setEnabled(true);
		}
	}

	@Override
	public void onResume() {
		// The phone number is refreshed on each resume, so a number saved by
		// SettingPhoneNumberActivity is shown when this fragment comes back into view.
		tvTelephone.setText(SettingUtils.getInstance(getActivity()).getTelephoneNumber());
		
		/**
		 * 推送开启关闭初始化化显示
		 */
		boolean pushEnable = SettingUtils.getInstance(getActivity()).isPushEnable();
		cbPush.setChecked(pushEnable);
		
		
		/**
		 * 初始化大字体设置显示
		 */
		boolean fontLargeSizeEnable = SettingUtils.getInstance(getActivity())
				.isFontLargeSizeEnable();
		cbFontLargeSize.setChecked(fontLargeSizeEnable);

		/**
		 * 初始化消息提醒设置显示
		 */
		boolean msgAudioRemEnable = SettingUtils.getInstance(getActivity()).isMsgAudioRemEnable();
		cbAudioRem.setChecked(msgAudioRemEnable);

		/**
		 * 初始化消息震动提醒设置显示
		 */
		boolean msgVibrateRemEnable = SettingUtils.getInstance(getActivity()).isMsgVibrateEnable();
		cbVibrateRem.setChecked(msgVibrateRemEnable);
		
		super.onResume();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a completed phone change restarts message fetching. That screen sets RESULT_OK
		// after saving, while its back button finishes without setting a result, which gives
		// RESULT_CANCELED and no call. The cast requires the host activity to be MainActivity.
		if (requestCode == REQUEST_CODE_FOR_CHANGE_TELEPHONE_NUMBER
				&& resultCode == Activity.RESULT_OK) {
			((MainActivity)getActivity()).startGetMsg();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
