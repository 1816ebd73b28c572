/*
 * "Mine" tab: shows the phone number from settings and the count of stored messages, and opens
 * dialogs or activities from its entries. onResume refreshes both values each time the tab is
 * shown, and each received message triggers a recount from the database.
 */
package com.zenvator.coberim.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvator.coberim.R;
import com.zenvator.coberim.db.MessageDBHandler;
import com.zenvator.coberim.util.SettingUtils;

import net.tsz.afinal.annotation.view.ViewInject;

import org.brileno.lib.bean.CChatMessage;

/**
 * 我的：消息总数，以及更换手机号、客服电话、我的收藏、设置、关于的入口。
 */
public class MineFragment extends BaseFragment {

	@ViewInject(id = R.id.msg_total)
	TextView tvMsgTotal;

	@ViewInject(id = R.id.phone_num_id)
	TextView tvPhone;

	@ViewInject(id = R.id.phone_setting_layout, click = "onPhoneSettingClick")
	View phoneView;

	@ViewInject(id = R.id.contact_us, click = "onContactUsClick")
	View contactView;

	@ViewInject(id = R.id.collect_id, click = "onCollectClick")
	View collectView;

	@ViewInject(id = R.id.setup_id, click = "onSettingClick")
	View settingView;

	@ViewInject(id = R.id.about_us, click = "onAboutUsClick")
	View aboutView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.main_tab_mine, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Read again on every resume, so a number changed elsewhere shows when the user comes
		// back.
		tvPhone.setText(SettingUtils.getInstance(getActivity()).getTelephoneNumber());
		getMsgTotal();
	}

	/**
	 * 显示本地保存的消息总数。
	 */
	public int getMsgTotal() {
		int total = MessageDBHandler.getInstance(getActivity()).queryTotalSum();
		// The count is still queried and returned when the view field has not been filled yet.
		if (tvMsgTotal != null) {
			tvMsgTotal.setText(String.valueOf(total));
		}
		return total;
	}

	@Override
	public void onMessageReceived(CChatMessage message) {
		// Recounts from the database instead of adding one, so the shown total matches the stored
		// one.
		getMsgTotal();
	}

	public void onPhoneSettingClick(View v) {
		// Dialog mode 1 with the title "change phone number"; mode 2 below uses "customer service
		// phone".
		new CustomDialog(getActivity(), 1, R.style.Dialog, "更换手机号").show();
	}

	public void onContactUsClick(View v) {
		new CustomDialog(getActivity(), 2, R.style.Dialog, "客服电话").show();
	}

	public void onCollectClick(View v) {
		startActivity(new Intent(getActivity(), MyCollectActivity.class));
	}

	public void onSettingClick(View v) {
		startActivity(new Intent(getActivity(), SettingActivity.class));
	}

	public void onAboutUsClick(View v) {
		startActivity(new Intent(getActivity(), AboutUsActivity.class));
	}
}
