/*
 * Screen for changing the stored phone number, which also serves as the login identity. Taps on
 * the OK button go through onClick to onButtonChangePhoneNumberClick. That method first checks the
 * input on the UI thread: it must not be empty, it must pass the DeviceUtil check, and it must
 * differ from the stored number. It then saves the number on a background thread, logs in a User
 * whose id and name are both that number, and asks CChatConnectorManager to prepare an account
 * switch. Finally, back on the UI thread, it returns RESULT_OK, which SettingFragment uses to
 * restart message fetching.
 */
package com.zenvator.coberim.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zenvator.coberim.R;
import com.zenvator.coberim.bean.User;
import com.zenvator.coberim.db.UserDBHandler;
import com.zenvator.coberim.util.DeviceUtil;
import com.zenvator.coberim.util.SettingUtils;
import com.zenvator.coberim.util.StringUtils;

import org.brileno.lib.CChatConnectorManager;

public class SettingPhoneNumberActivity extends IMBaseActivity implements View.OnClickListener {
	private static final String TAG = SettingPhoneNumberActivity.class.getSimpleName();

	private EditText etPhone;
	private Button btnOK;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_phone);

		initViews();
	}

	private void initViews() {
		etPhone = (EditText) findViewById(R.id.et_phone_number);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btnOK = (Button) findViewById(R.id.btn_ok);
		btnOK.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			onButtonChangePhoneNumberClick(v);
			break;
		default:
			break;
		}
	}
	
	private void onButtonChangePhoneNumberClick(View v) {
		if (!v.isEnabled())
			return;
		v.setEnabled(false);
		try {
			final String phoneNumber = etPhone.getText().toString();
			
			// Each failed check shows a toast and returns. The finally block still re-enables the
			// button.
			if(StringUtils.GetInstance(this).IsEmpty(phoneNumber)){
				Toast.makeText(this, "手机号不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
			
			// When DeviceUtil.isInvalidPhone returns false, the number is rejected with a format
			// toast.
			if(!DeviceUtil.GetInstance().isInvalidPhone(phoneNumber)){
				Toast.makeText(this, "手机号格式不正确，请检查后重试", Toast.LENGTH_SHORT).show();
				return;
			}
			
			String lastTelephone = SettingUtils.getInstance(this).getTelephoneNumber();
			
			// The comparison ignores case. If getTelephoneNumber returns null, equalsIgnoreCase
			// gives false and the change goes ahead.
			if(phoneNumber.equalsIgnoreCase(lastTelephone)){
				Toast.makeText(this, "两次输入手机号不能相同", Toast.LENGTH_SHORT).show();
				return;
			}

			new Thread() {

				@Override
				public void run() {

					// The number is saved first, then the new user is logged in, and only after
					// both is the account switch requested.
					SettingUtils.getInstance(SettingPhoneNumberActivity.this).saveTelephoneNumber(phoneNumber);
					
					//同时切换登陆用户， userId 和 userName 都用新手机号
					User user = new User();
					user.setUserId(phoneNumber);
					user.setUserName(phoneNumber);
					UserDBHandler.getInstance(SettingPhoneNumberActivity.this).loginAndSaveUser(user);
					
					//userId 改变了， 准备切换账号
					CChatConnectorManager.getManager(
							SettingPhoneNumberActivity.this)
							.readyToSwitchAccount();
					
					// setResult and finish are sent through runOnUiThread because this code runs
					// on the background thread.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							setResult(Activity.RESULT_OK);
							finish();
						}
					});
				}

			}.start();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			v.setEnabled(true);
		}
	}
}
