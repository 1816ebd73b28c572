package com.zenvator.coberim.ui;

import android.app.Activity;

/**
 * Activity whose setContentView fills the @ViewInject fields.
 */
public class BaseActivity extends Activity {

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		ViewInjector.inject(this, getWindow().getDecorView());
	}
}
