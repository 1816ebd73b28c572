package com.zenvator.coberim;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The Android host's part under Robolectric: starts the push-server stand-in (once a JVM) and points
 * the app's settings at it, launches activities and services that the app starts, keeps the activity
 * stack and the running task, and runs the main looper until the app settles.
 */
public final class Host {
	private static Process server;
	public static int port;

	public final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	/** Intents for other apps (the installer, the dialler): the host only records them. */
	public final List<Intent> external = new ArrayList<Intent>();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<Class<?>, ServiceController<? extends Service>>();

	public Host() throws Exception {
		startServer();
		http("POST", "/push.xml", "{\"version\":\"1\"}"); // no upgrade on offer unless a test puts one up
		resetAppStatics();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		if (System.getenv("HOSTLOG") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
	}

	/** Starts the stand-in on a free port and sets the app's address settings and the HTTP proxy. */
	public static synchronized void startServer() throws Exception {
		if (server != null) {
			return;
		}
		ServerSocket probe = new ServerSocket(0);
		int free = probe.getLocalPort();
		probe.close();
		startServer(free);
	}

	private static void startServer(int free) throws Exception {
		port = free;
		File dir = new File(System.getProperty("user.dir"), "stubs/push-server");
		server = new ProcessBuilder("node", "server.js", String.valueOf(port)).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(System.getProperty("java.io.tmpdir"), "push-server-" + port + ".log")).start();
		final Process started = server;
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				started.destroy();
			}
		});
		String host = "http://127.0.0.1";
		System.setProperty("brileno.server.host", host);
		System.setProperty("brileno.server.port", "1"); // the library's default, unused: the app names its server
		System.setProperty("coberim.push.host", host);
		System.setProperty("coberim.push.port", String.valueOf(port));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		for (int i = 0; i < 100; i++) {
			try {
				http("GET", "/about.htm", null);
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("push server stand-in did not start");
	}

	/** An HTTP call to the stand-in; gives the body. */
	public static String http(String method, String path, String json) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		c.setRequestMethod(method);
		if (json != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			OutputStream out = c.getOutputStream();
			out.write(json.getBytes("UTF-8"));
			out.close();
		}
		InputStream in = c.getInputStream();
		Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String body = s.hasNext() ? s.next() : "";
		in.close();
		return body;
	}

	/** Pushes a message to a number; content is the JSON object ReplyBody.Content reads. */
	public static String push(String tel, String content) throws Exception {
		return http("POST", "/push", "{\"tel\":\"" + tel + "\",\"content\":" + content + "}");
	}

	/** The app's singletons outlive a Robolectric test: drop those that hold the last test's context. */
	private static void resetAppStatics() throws Exception {
		String[] names = { "com.zenvator.coberim.util.SettingUtils", "com.zenvator.coberim.util.Util",
				"com.zenvator.coberim.util.StringUtils", "com.zenvator.coberim.util.IOUtil",
				"com.zenvator.coberim.db.SqliteHandler", "com.zenvator.coberim.db.UserDBHandler",
				"com.zenvator.coberim.db.MessageDBHandler", "com.zenvator.coberim.db.ConversationDBHandler",
				"com.zenvator.coberim.db.StateCategoryDBHandler", "org.brileno.lib.CChatConnectorManager",
				"org.brileno.lib.CChatConnectorService", "net.tsz.afinal.FinalDb" };
		for (String name : names) {
			Class<?> c = Class.forName(name);
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
						&& (f.getType().isAssignableFrom(c) || c.isAssignableFrom(f.getType()) || f.getType() == Context.class)) {
					f.setAccessible(true);
					Object old = f.get(null);
					if (old != null && name.endsWith("CChatConnectorManager")) {
						Field connector = c.getDeclaredField("connector");
						connector.setAccessible(true);
						Object socket = connector.get(old);
						if (socket != null) {
							socket.getClass().getMethod("setInvalidConnection").invoke(socket);
						}
					}
					f.set(null, null);
				}
			}
		}
		CoberIMApplication.aliveActivities.clear();
	}

	/** The user opens the app from the launcher. */
	public Activity launch(Class<? extends Activity> cls) throws Exception {
		start(new Intent(app, cls));
		return top();
	}

	/** Holds once the list's adapter has n rows, header rows counted. */
	public static Callable<Boolean> rows(final android.widget.ListView list, final int n) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == n;
			}
		};
	}

	/** Runs the app until an activity of the class is on top. */
	public boolean showing(final Class<?> cls) throws Exception {
		return until(new Callable<Boolean>() {
			public Boolean call() {
				return cls.isInstance(top());
			}
		}, 8000);
	}

	/** From the app's start: the splash, then the login screen with this number, then the tabs. */
	public MainActivity loginAs(String tel) throws Exception {
		launch(SplashActivity.class);
		if (!showing(LoginActivity.class)) {
			throw new AssertionError("no login screen: " + top());
		}
		((android.widget.EditText) top().findViewById(R.id.et_phone_number)).setText(tel);
		top().findViewById(R.id.btn_login).performClick();
		if (!showing(MainActivity.class)) {
			throw new AssertionError("no main screen: " + top());
		}
		return (MainActivity) top();
	}

	/** Stops the stand-in and starts it again on the same port: every connection drops. */
	public static synchronized void restartServer() throws Exception {
		server.destroy();
		server.waitFor();
		server = null;
		int keep = port;
		startServer(keep);
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> cls) {
		ServiceController<? extends Service> c = services.get(cls);
		return c == null ? null : (T) c.get();
	}

	/** The user leaves the app (home): the top activity stops and the app runs in the background. */
	public void home() throws Exception {
		if (!stack.isEmpty()) {
			stack.get(stack.size() - 1).pause().stop();
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.<ActivityManager.RunningTaskInfo> emptyList());
		settle();
	}

	/** Runs the app until nothing changes for a while. */
	public void settle() throws Exception {
		runFor(600);
	}

	/** Runs the app for ms milliseconds. */
	public void runFor(long ms) throws Exception {
		until(new Callable<Boolean>() {
			public Boolean call() {
				return false;
			}
		}, ms);
	}

	/** Runs the app until the condition holds, for at most ms milliseconds; gives whether it held. */
	public boolean until(Callable<Boolean> condition, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		do {
			step();
			if (condition.call()) {
				return true;
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		step();
		return condition.call();
	}

	private long lastStep = System.currentTimeMillis();

	/** The main looper's clock follows the real one, so delayed messages come due as on a device. */
	private void step() throws Exception {
		long now = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.max(0, now - lastStep)));
		lastStep = now;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			startService(intent);
		}
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && services.containsKey(classOf(intent)) || isService(intent)) {
				startService(intent);
			} else if (intent.getComponent() != null) {
				start(intent);
			} else {
				external.add(intent);
			}
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.get(i);
			if (c.get().isFinishing()) {
				boolean wasTop = i == stack.size() - 1;
				stack.remove(i);
				c.pause().stop().destroy();
				if (wasTop && !stack.isEmpty()) {
					stack.get(stack.size() - 1).restart().resume();
				}
				setTask();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean isService(Intent intent) throws Exception {
		return intent.getComponent() != null && Service.class.isAssignableFrom(classOf(intent));
	}

	private static Class<?> classOf(Intent intent) throws ClassNotFoundException {
		return Class.forName(intent.getComponent().getClassName());
	}

	@SuppressWarnings("unchecked")
	private void startService(Intent intent) throws Exception {
		Class<? extends Service> cls = (Class<? extends Service>) classOf(intent);
		ServiceController<? extends Service> c = services.get(cls);
		if (c == null || c.get() == null) {
			c = Robolectric.buildService(cls, intent).create();
			services.put(cls, c);
		}
		c.withIntent(intent).startCommand(0, 1);
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) throws Exception {
		Class<? extends Activity> cls = (Class<? extends Activity>) classOf(intent);
		ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (below != null && !below.get().isFinishing()) {
			below.pause();
		}
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).create(new Bundle()).start().postCreate(null).resume().visible();
		stack.add(c);
		if (below != null && !below.get().isFinishing()) {
			below.stop();
		}
		setTask();
	}

	private void setTask() {
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
		if (!stack.isEmpty()) {
			ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
			info.topActivity = new ComponentName(app, top().getClass());
			tasks.add(info);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
	}
}
