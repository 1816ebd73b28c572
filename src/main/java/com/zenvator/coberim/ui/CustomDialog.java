/*
 * Builds a dialog in one of two modes chosen by type. With 1 it asks for a new phone number and
 * switches the signed-in account. With any other value it shows a call prompt, and confirm places
 * a call only when type is 2. In mode 1, confirm validates the input and rejects a number equal to
 * the saved one. It then, on a background thread, saves the number, stores a User whose id and
 * name are that number, has CChatConnectorManager prepare an account switch and calls
 * MainActivity.startGetMsg.
 */
package com.zenvator.coberim.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvator.coberim.MainActivity;
import com.zenvator.coberim.R;
import com.zenvator.coberim.bean.User;
import com.zenvator.coberim.db.UserDBHandler;
import com.zenvator.coberim.util.DeviceUtil;
import com.zenvator.coberim.util.SettingUtils;
import com.zenvator.coberim.util.StringUtils;

import org.brileno.lib.CChatConnectorManager;

public class CustomDialog extends Dialog {
	private Context mycontext;
	private String title;
	private Button confirm;
	private int type;
	private EditText myPhone;
	private TextView callphone;
	/**
	 * Static, so shared by all instances and overwritten on each construction; width holds the
	 * shorter screen side.
	 */
	public static int screenWidth, screenHeight;

	public CustomDialog(Context context, int type, int theme,String title) {
		super(context, theme);
		this.title = title;
		this.mycontext = context;
		this.type = type;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.popview_dialog);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		
		DisplayMetrics dm = new DisplayMetrics();
		dm = context.getApplicationContext().getResources().getDisplayMetrics();
		screenWidth = (dm.widthPixels > dm.heightPixels) ? dm.heightPixels : dm.widthPixels;
		screenHeight = (dm.widthPixels > dm.heightPixels) ? dm.widthPixels : dm.heightPixels;
		Window dialogWindow = getWindow();
		// Width is 8/9 of the shorter side; for example, 1080 px gives 960 px.
		dialogWindow.setLayout(screenWidth*8/9, LayoutParams.WRAP_CONTENT);
		
		initView();
	}

	private void initView() {
		findViewById(R.id.cancle_id).setOnClickListener(onClickListener);
		confirm = (Button) findViewById(R.id.confirm_id);
		confirm.setOnClickListener(onClickListener);
		myPhone=(EditText)findViewById(R.id.myphone_id);
		callphone = (TextView)findViewById(R.id.call_phone_number);
		// Mode 1 shows the title and the input; every other mode hides the input, divider and
		// title and shows the call text instead.
		if (type == 1) {
			confirm.setText("更改");
			findViewById(R.id.title).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.title)).setText(title);
		} else {
			confirm.setText("呼叫");
			callphone.setVisibility(View.VISIBLE);
			myPhone.setVisibility(View.GONE);
			findViewById(R.id.line).setVisibility(View.GONE);
			findViewById(R.id.title).setVisibility(View.GONE);
		}
	}

	
	
	
	private android.view.View.OnClickListener onClickListener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cancle_id:
				dismiss();
				break;
			case R.id.confirm_id:
				if (type == 1) {
					// The button is disabled while handling to ignore repeat taps; finally
					// re-enables it on every exit, including the breaks below, which leave the
					// switch only after finally runs.
					if (v.isEnabled()) {
						v.setEnabled(false);
						try {
							final String phoneNumber = myPhone.getText()
									.toString();
							StringUtils utils = StringUtils.GetInstance(mycontext);
							if (utils.IsEmpty(phoneNumber)) {
								Toast.makeText(mycontext, "手机号不能为空",
										Toast.LENGTH_SHORT).show();
								break;
							}

							DeviceUtil dUtil = DeviceUtil.GetInstance();
							// A false result from isInvalidPhone is treated as a bad format, so
							// this code takes true to mean an acceptable number.
							if (!dUtil.isInvalidPhone(phoneNumber)) {
								Toast.makeText(mycontext, "手机号格式不正确，请检查后重试",
										Toast.LENGTH_SHORT).show();
								break;
							}
							final String lastTelephone = SettingUtils
									.getInstance(mycontext)
									.getTelephoneNumber();
							// The comparison ignores case; an equal number only shows a toast and
							// leaves the dialog open.
							if (!phoneNumber.equalsIgnoreCase(lastTelephone)) {
								// The cast below requires the dialog's context to be a
								// MainActivity.
								new Thread() {
									public void run() {
										SettingUtils.getInstance(mycontext)
												.saveTelephoneNumber(
														phoneNumber);

										User user = new User();
										user.setUserId(phoneNumber);
										user.setUserName(phoneNumber);
										UserDBHandler.getInstance(mycontext)
												.loginAndSaveUser(user);
										CChatConnectorManager.getManager(
												mycontext)
												.readyToSwitchAccount();
										((MainActivity) mycontext)
												.startGetMsg();
									}
								}.start();
								// Dismisses at once, without waiting for the account switch thread
								// to finish.
								dismiss();
							} else {
								Toast.makeText(mycontext, "两次输入手机号不能相同",
										Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							v.setEnabled(true);
						}
					}
				} else if (type == 2) {
					Intent intent = new Intent();
					// ACTION_CALL dials immediately rather than opening the dialer, and Android
					// requires the CALL_PHONE permission for it.
					intent.setAction(Intent.ACTION_CALL);
					intent.setData(Uri.parse("tel:400-0000-000"));
					mycontext.startActivity(intent);
				}
				break;

			default:
				break;
			}

		}
	};
}
