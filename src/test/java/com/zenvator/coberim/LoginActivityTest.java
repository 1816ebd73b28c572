/*
 * Walks the login flow through Host from the splash screen. It presses login with an empty number,
 * then with a ten-digit number, checking the toast each time. It then enters an eleven-digit
 * number, which must reach MainActivity, store the number in the settings and build tabs tagged
 * conversation, analysis, product and mine.
 */
package com.zenvator.coberim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TabHost;

import com.zenvator.coberim.util.SettingUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void numberIsCheckedThenLoginOpensTheFourTabs() throws Exception {
		Host host = new Host();
		host.launch(SplashActivity.class);
		assertTrue(host.showing(LoginActivity.class));
		LoginActivity login = (LoginActivity) host.top();
		EditText phone = (EditText) login.findViewById(R.id.et_phone_number);

		// Nothing has been typed yet, so this click must give the empty-number toast.
		login.findViewById(R.id.btn_login).performClick();
		assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
		// Ten digits, one fewer than the number accepted below, so the format toast is expected
		// instead.
		phone.setText("2380013800");
		login.findViewById(R.id.btn_login).performClick();
		assertEquals("手机号格式不正确，请检查后重试", ShadowToast.getTextOfLatestToast());

		phone.setText("13800138001");
		login.findViewById(R.id.btn_login).performClick();
		assertTrue(host.showing(MainActivity.class));
		assertEquals("13800138001", SettingUtils.getInstance(host.app).getTelephoneNumber());
		TabHost tabs = (TabHost) host.top().findViewById(android.R.id.tabhost);
		for (String tag : new String[] { "conversation", "analysis", "product", "mine" }) {
			assertNotNull(shadowOf(tabs).getSpecByTag(tag));
		}
	}
}
