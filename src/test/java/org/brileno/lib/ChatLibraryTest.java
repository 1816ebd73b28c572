/*
 * Tests the chat library against the running push server. A test either logs the app in through
 * Host or opens extra plain socket.io clients with device, which stand for other phones. Recorder
 * collects the library's listener callbacks as strings, and has polls those lists or a client's
 * received events by prefix. The tests cover storing, acknowledgement and redelivery, background
 * notification, clashes between devices, reconnecting, sending and history, and the checks made
 * before the service runs. Every client that device opens is closed after each test.
 */
package org.brileno.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.zenvator.coberim.Host;
import com.zenvator.coberim.LoginActivity;
import com.zenvator.coberim.MainActivity;
import com.zenvator.coberim.R;
import com.zenvator.coberim.db.MessageDBHandler;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.brileno.lib.bean.CChatMessage;
import org.brileno.lib.bean.CChatMessageEvent;
import org.brileno.lib.bean.HistoryRecordModel;
import org.brileno.lib.http.model.AuthResult;
import org.brileno.lib.http.model.SendResult;
import org.brileno.lib.listener.OnCChatMessageListener;
import org.brileno.lib.util.Util;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ChatLibraryTest {
	/**
	 * Holds every client opened by device so closeDevices can close them after each test. The list
	 * is copy-on-write because it is read while sockets may still be delivering events.
	 */
	private final List<Socket> devices = new CopyOnWriteArrayList<Socket>();

	/** Records the library's calls to a registered listener. */
	static class Recorder implements OnCChatMessageListener {
		/**
		 * Socket callbacks arrive on other threads while the test thread polls. So calls is a
		 * copy-on-write list and history is volatile. Only some callbacks record anything.
		 */
		final List<String> calls = new CopyOnWriteArrayList<String>();
		volatile HistoryRecordModel history;

		public void onConnectionClosed() {}
		public void onConnectionSuccessful() { calls.add("connected"); }
		public void onConnectionFailed(Exception e) {}
		public void onDisconnectSuccessful() {}
		public void onDisconnectionFailed(Exception e) {}
		public void onExceptionCaught(Throwable e) {}
		public void onMessageReceived(CChatMessage m) { calls.add("message:" + m.getContent().getSmsbody()); }
		public void onNetworkChanged(boolean b) {}
		public void onAuthSuccessful(AuthResult r) { calls.add("authed:" + r.getUser().getTel()); }
		public void onAuthFailed(Exception e) { calls.add("authFailed"); }
		public void onReplyReceived(SendResult r) { calls.add("reply"); }
		public void onSentSuccessful(SendResult r) { calls.add("sent"); }
		public void onSentFailed(Exception e, SendResult r) { calls.add("sentFailed"); }
		public void onGetHistorySuccessful(HistoryRecordModel h) { history = h; calls.add("history"); }
		public void onGetHistoryFailed(Exception e) { calls.add("historyFailed"); }
		public void onUploadFileProgressChanged(CChatMessage m, int p) {}
		public boolean onUserLoggedInOnOtherDevice() { return false; }
	}

	/** Another phone: a plain socket.io client that authenticates the number with its own uuid. */
	Socket device(String tel, String uuid, boolean changeDevice, final List<String> events) throws Exception {
		// The auth payload carries the number, the changeDevice flag and a device object. The uuid
		// is taken from the argument, and the token is derived from it.
		final JSONObject auth = new JSONObject().put("tel", tel).put("changeDevice", changeDevice)
				.put("device", new JSONObject().put("os", "Android").put("uuid", uuid).put("token", "imei" + uuid));
		IO.Options options = new IO.Options();
		// forceNew gives each simulated phone its own connection instead of sharing one with
		// another client for the same address.
		options.forceNew = true;
		final Socket socket = IO.socket("http://127.0.0.1:" + Host.port, options);
		// Authentication is sent from the connect handler, so it goes out again on every connect,
		// reconnects included.
		socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
			public void call(Object... args) {
				socket.emit("authentication", auth);
			}
		});
		socket.onAnyIncoming(new Emitter.Listener() {
			public void call(Object... args) {
				// Records each incoming event as its name followed by its first argument, or by
				// nothing when there is no argument. has matches on that prefix.
				events.add(args[0] + " " + (args.length > 1 ? args[1] : ""));
			}
		});
		socket.connect();
		devices.add(socket);
		return socket;
	}

	@After
	public void closeDevices() {
		for (Socket s : devices) {
			s.close();
		}
	}

	static Callable<Boolean> has(final List<String> list, final String prefix) {
		return new Callable<Boolean>() {
			public Boolean call() {
				for (String s : list) {
					if (s.startsWith(prefix)) {
						return true;
					}
				}
				return false;
			}
		};
	}

	static String content(String body) {
		return "{\"producename\":\"甲醇\",\"produceclass\":\"甲醇日评\",\"smsbody\":\"" + body + "\",\"senddate\":\"2026-12-17 09:00\",\"type\":\"0\"}";
	}

	@Test
	public void pushedMessageIsStoredAcknowledgedAndHandedToListeners() throws Exception {
		Host host = new Host();
		host.loginAs("13900000001");
		Recorder recorder = new Recorder();
		// The recorder is registered before the push so it cannot miss the callback.
		CChatConnectorManager.getManager(host.app).registMessageListener(recorder);
		Host.push("13900000001", content("今日甲醇上涨"));
		assertTrue(host.until(has(recorder.calls, "message:今日甲醇上涨"), 8000));
		assertEquals(1, MessageDBHandler.getInstance(host.app).queryTotalSum());

		// acknowledged: the same phone authenticating again is sent nothing more
		List<String> events = new CopyOnWriteArrayList<String>();
		// This client uses the app's own device id, so the server sees the same phone
		// authenticating again.
		device("13900000001", Util.GetInstance().GetDeviceID(host.app), false, events);
		assertTrue(host.until(has(events, "authentication-result"), 5000));
		// assertFalse waits the full second. No message arriving in that time shows the earlier
		// one was acknowledged and is not sent again.
		assertFalse(host.until(has(events, "chat-message-received"), 1000));
	}

	@Test
	public void messageInTheBackgroundIsBroadcastAndNotified() throws Exception {
		Host host = new Host();
		host.loginAs("13900000002");
		// With the app in the background, an incoming message must become a notification.
		host.home();
		Host.push("13900000002", content("后台消息"));
		final NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(host.until(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(nm).getAllNotifications().size() == 1;
			}
		}, 8000));
		// The notification's ticker text is the message body.
		assertEquals("后台消息", shadowOf(nm).getAllNotifications().get(0).tickerText);
	}

	@Test
	public void undeliveredMessagesGoOutAgainAtTheNextAuthentication() throws Exception {
		new Host();
		List<String> first = new CopyOnWriteArrayList<String>();
		Socket phone = device("13900000003", "phone-3", false, first);
		Host host = new Host();
		assertTrue(host.until(has(first, "authentication-result"), 5000));
		Host.push("13900000003", content("未确认"));
		// The plain client receives the message but never acknowledges it, so the server still
		// holds it as undelivered.
		assertTrue(host.until(has(first, "chat-message-received"), 5000));
		phone.close();
		List<String> again = new CopyOnWriteArrayList<String>();
		device("13900000003", "phone-3", false, again);
		// Authenticating again with the same uuid sends the unacknowledged message once more.
		assertTrue(host.until(has(again, "chat-message-received"), 5000));
	}

	@Test
	public void loginOnAnotherDeviceAsksToChangeThenLogsThisOneOutForGood() throws Exception {
		Host host = new Host();
		host.loginAs("13900000004");
		List<String> other = new CopyOnWriteArrayList<String>();
		device("13900000004", "other-phone", false, other);
		// A second phone without changeDevice is refused and asked whether to change device, and
		// the app stays on its main screen.
		assertTrue(host.until(has(other, "authentication-result {\"authed\":false,\"changeDevice\":true"), 5000));
		assertTrue(host.top() instanceof MainActivity);

		// The same phone retries with changeDevice true. That sends the app back to login with a
		// dialog and sets the force-logout mark.
		device("13900000004", "other-phone", true, other);
		assertTrue(host.showing(LoginActivity.class));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("其他设备"));
		assertTrue(CChatConnectorService.isForceLogOut(host.app));
		// After four seconds the client must have disconnected and must not have reconnected.
		host.runFor(4000);
		assertFalse(BrileNoClient.isConnect());
	}

	@Test
	public void numberBoundElsewhereIsRemindedThenMovedByTheNextLogin() throws Exception {
		Host host = new Host();
		List<String> other = new CopyOnWriteArrayList<String>();
		// The number is first bound to another phone before the app tries to log in with it.
		device("13900000005", "first-phone", false, other);
		assertTrue(host.until(has(other, "authentication-result"), 5000));
		host.launch(com.zenvator.coberim.SplashActivity.class);
		assertTrue(host.showing(LoginActivity.class));
		((android.widget.EditText) host.top().findViewById(R.id.et_phone_number)).setText("13900000005");
		host.top().findViewById(R.id.btn_login).performClick();
		// Waits until the progress dialog is replaced, which is the reminder that the number is
		// bound elsewhere. The app stays on LoginActivity.
		assertTrue(host.until(new Callable<Boolean>() {
			public Boolean call() {
				return !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog);
			}
		}, 8000));
		assertTrue(host.top() instanceof LoginActivity);

		// A second login press moves the number to this phone, and the other phone is then told
		// that it was logged in from another device.
		host.top().findViewById(R.id.btn_login).performClick();
		assertTrue(host.showing(MainActivity.class));
		assertTrue(host.until(has(other, "user-logged-in-from-other-device"), 5000));
	}

	@Test
	public void droppedConnectionReconnects() throws Exception {
		Host host = new Host();
		host.loginAs("13900000006");
		// Restarting the server drops the connection. The client must connect and authenticate
		// again by itself, within 15 seconds.
		Host.restartServer();
		Recorder recorder = new Recorder();
		CChatConnectorManager.getManager(host.app).registMessageListener(recorder);
		assertTrue(host.until(has(recorder.calls, "authed:13900000006"), 15000));
		assertTrue(BrileNoClient.isConnect());
	}

	@Test
	public void disconnectAskingToClearForgetsTheUser() throws Exception {
		Host host = new Host();
		host.launch(com.zenvator.coberim.SplashActivity.class); // starts the connector service
		assertTrue(host.showing(LoginActivity.class));
		// A stored user id is written as an earlier login would leave it, so the disconnect below
		// has something to clear.
		org.brileno.lib.util.SettingUtil.GetInstance().SaveUserInfo(host.app, "13900000009"); // as an earlier login left it
		// disconnect(true) clears the stored user, which leaves an empty user id.
		CChatConnectorService._instance.disconnect(true);
		assertEquals("", org.brileno.lib.util.SettingUtil.GetInstance().GetUserId(host.app));
	}

	@Test
	public void eventNamesParseBackToTheirEvents() {
		for (CChatMessageEvent event : CChatMessageEvent.values()) {
			// NONE is skipped, so only the named events are checked to parse back from their
			// values.
			if (event != CChatMessageEvent.NONE) {
				assertEquals(event, CChatMessageEvent.ToCChatMessageEvent(event.getValue()));
			}
		}
		for (com.zenvator.coberim.client.CoberMessageEvent event : com.zenvator.coberim.client.CoberMessageEvent.values()) {
			if (event != com.zenvator.coberim.client.CoberMessageEvent.NONE) {
				assertEquals(event, com.zenvator.coberim.client.CoberMessageEvent.ToCChatMessageEvent(event.getValue()));
			}
		}
	}

	@Test
	public void sendMessageAndHistoryComeBackToTheListeners() throws Exception {
		Host host = new Host();
		host.loginAs("13900000007");
		Recorder recorder = new Recorder();
		CChatConnectorManager.getManager(host.app).registMessageListener(recorder);
		CChatMessage msg = new CChatMessage();
		msg.setTel("13900000007");
		CChatMessage.MsgContentRsp content = msg.new MsgContentRsp();
		content.setSmsbody("发给自己");
		content.setProducename("甲醇");
		msg.setContent(content);
		// Sending to the app's own number produces a reply and a sent callback, and then the same
		// message comes back as a received one.
		BrileNoClient.sendMessage(host.app, msg);
		assertTrue(host.until(has(recorder.calls, "reply"), 5000));
		assertTrue(recorder.calls.contains("sent"));
		assertTrue(host.until(has(recorder.calls, "message:发给自己"), 5000));

		// The history call's result reaches the recorder, and its first message is the one sent
		// above.
		BrileNoClient.getHistory(host.app, 0, "p2p", 1);
		assertTrue(host.until(has(recorder.calls, "history"), 5000));
		assertEquals("发给自己", recorder.history.messages.get(0).getContent().getSmsbody());
	}

	@Test
	public void callsAreRefusedUntilTheServiceRunsAndAuthResultsParseFromTheirFirstElement() throws Exception {
		Host host = new Host();
		try {
			// connect is refused before the connector service is started, and the exception
			// message names the cause.
			BrileNoClient.connect(host.app, "13900000008", "http://127.0.0.1", String.valueOf(Host.port));
			throw new AssertionError("connect passed without a running service");
		} catch (Exception expected) {
			assertEquals("CChatConnectorService not start.", expected.getMessage());
		}
		AuthResult result = org.brileno.lib.util.JsonUtil.GetInstance().GetAuthResultByJson(
				new org.json.JSONArray("[{\"authed\":true,\"changeDevice\":false,\"user\":{\"tel\":\"13900000008\"}}]"));
		assertTrue(result.isAuthed());
		assertEquals("13900000008", result.getUser().getTel());
		// Only the array's first element is parsed. When that element is not an object, the result
		// is null.
		assertEquals(null, org.brileno.lib.util.JsonUtil.GetInstance().GetAuthResultByJson(new org.json.JSONArray("[1]")));
	}
}
