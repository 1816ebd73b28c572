/*
 * Login screen: the entered phone number is checked locally, then a background thread asks the
 * client library to connect with it. Results arrive through the base activity's onAuthFailed and
 * onAuthSuccessful callbacks. On success, the number is saved to the settings and the user
 * database, and MainActivity replaces this screen. A progress dialog stays up from the connect
 * request until one of the callbacks hides it.
 */
package com.zenvator.coberim;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zenvator.coberim.bean.User;
import com.zenvator.coberim.db.UserDBHandler;
import com.zenvator.coberim.ui.IMBaseActivity;
import com.zenvator.coberim.util.ConfigConstant;
import com.zenvator.coberim.util.DeviceUtil;
import com.zenvator.coberim.util.SettingUtils;
import com.zenvator.coberim.util.StringUtils;
import com.zenvator.coberim.util.Util;

import org.brileno.lib.BrileNoClient;
import org.brileno.lib.exception.DeviceNotBindException;
import org.brileno.lib.http.model.AuthResult;

public class LoginActivity extends IMBaseActivity implements View.OnClickListener {
	/**
	 * When this intent extra is true, the screen opens with the change-device prompt.
	 */
	public static final String KEY_IS_LOGIN_FROM_OTHER_DEVICE = "key_is_login_from_other_device";
	private static final String TAG = LoginActivity.class.getSimpleName();
	private EditText etPhone;
	private Button btnLogin;
	private ProgressDialog pd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initViews();
	}

	private void initViews() {
		etPhone = (EditText) this.findViewById(R.id.et_phone_number);
		btnLogin = (Button) this.findViewById(R.id.btn_login);
		btnLogin.setOnClickListener(this);
		// 是否从其他设备登录过来
		Intent startIntent = this.getIntent();
		if (startIntent != null) {
			if (startIntent.hasExtra(KEY_IS_LOGIN_FROM_OTHER_DEVICE)) {
				boolean hasLoginFromOtherDevice = startIntent
						.getBooleanExtra(KEY_IS_LOGIN_FROM_OTHER_DEVICE, false);
				if (hasLoginFromOtherDevice) {
					Util.getInstance(this).showChangeDeviceRem(this);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			onButtonLoginClick(v);
			break;
		default:
			break;
		}
	}

	private void onButtonLoginClick(final View v) {
		// Disabling the view guards against repeated taps during validation; the finally block
		// enables it again as soon as this method returns, including right after the thread
		// starts.
		if (!v.isEnabled()) {
			return;
		}
		v.setEnabled(false);
		try {
			final String phoneNumber = etPhone.getText().toString();
			if (StringUtils.GetInstance(this).IsEmpty(phoneNumber)) {
				Toast.makeText(this, "手机号不能为空", Toast.LENGTH_SHORT).show();
				return;
			}

			// The code goes on only when isInvalidPhone returns true; false shows the format
			// error.
			if (!DeviceUtil.GetInstance().isInvalidPhone(phoneNumber)) {
				Toast.makeText(this, "手机号格式不正确，请检查后重试", Toast.LENGTH_SHORT)
						.show();
				return;
			}
			showRemLoading();
			// The connect call runs off the UI thread, and the dialog shown just before stays up
			// until an auth callback hides it.
			new Thread() {
				@Override
				public void run() {
					readyToConnectToService(phoneNumber);
				}
			}.start();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			v.setEnabled(true);
		}
	}

	private void readyToConnectToService(final String userId) {
		try {
			// Exceptions thrown by connect are only printed.
			BrileNoClient.connect(this, userId, ConfigConstant.PUSH_MSG_HOST_NAME,
					ConfigConstant.PUSH_MSG_PORT);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showRemLoading() {
		pd = ProgressDialog.show(this, "", "正在登录");
		pd.setCancelable(true);
	}

	private void hideRemLoading() {
		// Does nothing when no dialog was ever shown or it is already closed, which lets onDestroy
		// call it unconditionally.
		if (pd != null && pd.isShowing()) {
			pd.cancel();
		}
	}

	@Override
	protected void onDestroy() {
		hideRemLoading();
		super.onDestroy();
	}

	@Override
	public void onAuthFailed(Exception e) {
		hideRemLoading();
		if (e != null) {
			// A device-not-bound failure shows the same change-device prompt as arriving from
			// another device.
			if (e instanceof DeviceNotBindException) {
				Util.getInstance(this).showChangeDeviceRem(this);
			}
		}
		super.onAuthFailed(e);
	}

	@Override
	public void onAuthSuccessful(AuthResult authResult) {
		final String uid = authResult.getUser().getTel();
		// The user is saved on a worker thread and the UI work returns to the main thread; both
		// the user id and the name are set to the phone number from the auth result.
		new Thread() {
			@Override
			public void run() {
				SettingUtils.getInstance(LoginActivity.this).saveTelephoneNumber(uid);
				User user = new User();
				user.setUserId(uid);
				user.setUserName(uid);
				UserDBHandler.getInstance(LoginActivity.this).loginAndSaveUser(user);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hideRemLoading();
						Intent mIntent = new Intent(LoginActivity.this,
								MainActivity.class);
						startActivity(mIntent);
						finish();
					}
				});
			};
		}.start();

		// The base callback runs right after the thread starts, not after the save finishes.
		super.onAuthSuccessful(authResult);
	}

}
