package com.zenvator.coberim.ui;

import android.support.v4.app.FragmentActivity;

/**
 * FragmentActivity whose setContentView fills the @ViewInject fields.
 */
public class FinalFragmentActivity extends FragmentActivity {

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		ViewInjector.inject(this, getWindow().getDecorView());
	}
}
