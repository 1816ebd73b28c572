/*
 * Shows the app name followed by the installed versionName, and closes when the back button is
 * pressed.
 */
package com.zenvator.coberim.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenvator.coberim.R;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 关于：应用名称与版本。
 */
public class AboutUsActivity extends BaseActivity {

	@ViewInject(id = R.id.btn_menu_list, click = "onButtonBackClick")
	View btnBack;

	@ViewInject(id = R.id.tv_version)
	TextView tvVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// BaseActivity.setContentView fills the injected fields, so tvVersion is null before this
		// call.
		setContentView(R.layout.activity_about_us);
		try {
			// With app name "X" and versionName "1.0" the text reads "X 1.0"; on any failure the
			// layout's own text stays.
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			tvVersion.setText(getString(R.string.app_name) + " " + version);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onButtonBackClick(View v) {
		finish();
	}
}
