package com.zenvator.coberim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.zenvator.coberim.db.MessageDBHandler;
import com.zenvator.coberim.ui.AboutUsActivity;
import com.zenvator.coberim.ui.MyCollectActivity;
import com.zenvator.coberim.ui.SettingActivity;
import com.zenvator.coberim.ui.SettingPhoneNumberActivity;
import com.zenvator.coberim.util.SettingUtils;

import java.util.concurrent.Callable;

import org.brileno.lib.CChatConnectorService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * The content object for Host.push. The mine-tab test sends it a second time with one word
	 * replaced, so the two messages differ.
	 */
	static final String MSG = "{\"producename\":\"尿素\",\"produceclass\":\"尿素快讯\",\"smsbody\":\"尿素出厂价持稳\",\"senddate\":\"2026-12-17 10:00\",\"type\":\"0\"}";

	/**
	 * Condition for Host.until that holds once the message table's total equals count. A test
	 * waits on it until pushed messages are stored, rather than sleeping for a fixed time.
	 */
	static Callable<Boolean> stored(final Host host, final int count) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return MessageDBHandler.getInstance(host.app).queryTotalSum() == count;
			}
		};
	}

	@Test
	public void laterStartGoesStraightToTheTabs() throws Exception {
		Host host = new Host();
		host.loginAs("13700000001");
		// Host drops the finished activity on its next step, so the launch below starts the app
		// with the number already stored.
		host.top().finish();
		host.settle();
		host.launch(SplashActivity.class);
		assertTrue(host.showing(MainActivity.class));
	}

	@Test
	public void mineTabShowsTheMessageCountAndOpensItsScreens() throws Exception {
		Host host = new Host();
		MainActivity main = host.loginAs("13700000002");
		Host.push("13700000002", MSG);
		Host.push("13700000002", MSG.replace("持稳", "上调"));
		// Both pushes must be stored within 8 seconds before the mine tab is opened; its total
		// must then read 2.
		assertTrue(host.until(stored(host, 2), 8000));
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("mine");
		assertEquals("2", ((TextView) main.findViewById(R.id.msg_total)).getText().toString());

		// screens[i] is the activity that entries[i] opens. Each one is finished to get back to
		// the same main instance before the next click.
		Class<?>[] screens = { MyCollectActivity.class, SettingActivity.class, AboutUsActivity.class };
		int[] entries = { R.id.collect_id, R.id.setup_id, R.id.about_us };
		for (int i = 0; i < entries.length; i++) {
			main.findViewById(entries[i]).performClick();
			assertTrue(host.showing(screens[i]));
			host.top().finish();
			assertTrue(host.showing(MainActivity.class));
		}
		// This entry opens a dialog instead of a screen, so the test checks the dialog's confirm
		// button text.
		main.findViewById(R.id.contact_us).performClick();
		Dialog call = ShadowDialog.getLatestDialog();
		assertEquals("呼叫", ((TextView) call.findViewById(R.id.confirm_id)).getText().toString());
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		Host host = new Host();
		host.launch(AboutUsActivity.class);
		assertEquals("CoberIM 1.0", ((TextView) host.top().findViewById(R.id.tv_version)).getText().toString());
	}

	@Test
	public void pushSettingSurvivesARestartAndSilencesNotifications() throws Exception {
		Host host = new Host();
		host.loginAs("13700000003");
		host.top().findViewById(R.id.setup_id).performClick();
		assertTrue(host.showing(SettingActivity.class));
		CheckBox push = (CheckBox) host.top().findViewById(R.id.cb_push);
		assertTrue(push.isChecked());
		// Unchecks push; reopening SettingActivity below checks that the unchecked state was kept.
		push.performClick();
		host.top().finish();
		assertTrue(host.showing(MainActivity.class));
		host.top().findViewById(R.id.setup_id).performClick();
		assertTrue(host.showing(SettingActivity.class));
		assertFalse(((CheckBox) host.top().findViewById(R.id.cb_push)).isChecked());

		// home() stops the top activity and clears the running tasks, so the message below arrives
		// with the app in the background. With push off, the assertion expects no notification.
		host.home();
		Host.push("13700000003", MSG);
		assertTrue(host.until(stored(host, 1), 8000));
		// Gives the app time after storing the message, so a notification posted late would still
		// be counted.
		host.settle();
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void changingTheNumberSwitchesTheAccountOnTheServer() throws Exception {
		Host host = new Host();
		MainActivity main = host.loginAs("13700000004");
		// The phone entry opens a dialog with the number field. The wait below polls the settings
		// for up to 5 seconds until the new number is stored.
		main.findViewById(R.id.phone_setting_layout).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.myphone_id)).setText("13700000005");
		dialog.findViewById(R.id.confirm_id).performClick();
		assertTrue(host.until(new Callable<Boolean>() {
			public Boolean call() {
				return "13700000005".equals(SettingUtils.getInstance(host.app).getTelephoneNumber());
			}
		}, 5000));
		host.settle();
		Host.push("13700000005", MSG);
		assertTrue(host.until(stored(host, 1), 8000));
	}

	@Test
	public void phoneSettingScreenChecksAndSwitchesTheNumber() throws Exception {
		Host host = new Host();
		host.loginAs("13700000006");
		host.top().startActivity(new Intent(host.app, SettingPhoneNumberActivity.class));
		assertTrue(host.showing(SettingPhoneNumberActivity.class));
		EditText phone = (EditText) host.top().findViewById(R.id.et_phone_number);
		// Entering the current number again must be refused with a toast; a different number must
		// then be accepted and lead back to MainActivity.
		phone.setText("13700000006");
		host.top().findViewById(R.id.btn_ok).performClick();
		assertEquals("两次输入手机号不能相同", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		phone.setText("13700000007");
		host.top().findViewById(R.id.btn_ok).performClick();
		assertTrue(host.showing(MainActivity.class));
		assertEquals("13700000007", SettingUtils.getInstance(host.app).getTelephoneNumber());
		host.settle();
		Host.push("13700000007", MSG);
		assertTrue(host.until(stored(host, 1), 8000));
	}

	@Test
	public void loggedInElsewhereWithNoScreenOpenClearsTheNumber() throws Exception {
		final Host host = new Host();
		host.loginAs("13700000008");
		host.top().finish();
		host.settle();
		// another phone takes the number over
		io.socket.client.IO.Options options = new io.socket.client.IO.Options();
		options.forceNew = true;
		final io.socket.client.Socket other = io.socket.client.IO.socket("http://127.0.0.1:" + Host.port, options);
		other.on(io.socket.client.Socket.EVENT_CONNECT, new io.socket.emitter.Emitter.Listener() {
			public void call(Object... args) {
				try {
					// Claims the same number with changeDevice set. The wait below expects the app
					// to set its stored number to an empty string.
					other.emit("authentication", new org.json.JSONObject("{\"tel\":\"13700000008\",\"changeDevice\":true,\"device\":{\"uuid\":\"x\"}}"));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		other.connect();
		try {
			assertTrue(host.until(new Callable<Boolean>() {
				public Boolean call() {
					return "".equals(SettingUtils.getInstance(host.app).getTelephoneNumber());
				}
			}, 8000));
		} finally {
			other.close();
		}
	}

	@Test
	public void bootAndUnlockStartTheConnectorService() throws Exception {
		Host host = new Host();
		// Boot completion must schedule an alarm. The unlock broadcast must then lead the app to
		// ask for the connector service, which Host builds and records.
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		host.settle();
		AlarmManager am = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
		assertNotNull(shadowOf(am).getNextScheduledAlarm());
		host.app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		host.settle();
		assertNotNull(host.service(CChatConnectorService.class));
	}
}
