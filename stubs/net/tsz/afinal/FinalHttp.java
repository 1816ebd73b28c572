/*
 * Stand-in for afinal's FinalHttp (not served by any registry): GET over java.net.HttpURLConnection,
 * so the JVM's proxy settings apply. get() works on a thread of its own and answers on the main
 * thread; getSync() blocks and gives the body, or null on failure.
 */
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.tsz.afinal.http.AjaxCallBack;

public class FinalHttp {

	public FinalHttp() {
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void get(final String url, final AjaxCallBack<?> callBack) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				try {
					final String body = fetch(url);
					main.post(new Runnable() {
						public void run() {
							((AjaxCallBack) callBack).onSuccess(body);
						}
					});
				} catch (final IOException e) {
					main.post(new Runnable() {
						public void run() {
							callBack.onFailure(e, e.getMessage());
						}
					});
				}
			}
		}.start();
	}

	public Object getSync(String url) {
		try {
			return fetch(url);
		} catch (IOException e) {
			return null;
		}
	}

	private static String fetch(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (conn.getResponseCode() >= 400) {
				throw new IOException("HTTP " + conn.getResponseCode() + " " + url);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
