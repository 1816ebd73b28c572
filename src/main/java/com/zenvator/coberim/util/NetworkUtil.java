/*
 * Talks to the push server. addChannel builds a JSON body with tel, id and name fields and posts
 * it to the add-channel path on the configured host and port. It blocks until the reply comes and
 * returns the HTTP status code as a string, or null when building the JSON, encoding or the
 * request fails. apiGetUpgrade starts an asynchronous GET and gives its result to the caller's
 * callback.
 */
package com.zenvator.coberim.util;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkUtil {
	private static final String CONTENT_TYPE_TEXT_JSON = "text/json";
	private static final String APPLICATION_JSON = "application/json;charset=utf-8";
	/**
	 * Host and port are read from system properties once, when ConfigConstant loads, so later
	 * property changes don't alter this URL.
	 */
	private static final String ADD_CHANNEL_URL = ConfigConstant.PUSH_MSG_HOST_NAME + ":" + ConfigConstant.PUSH_MSG_PORT + "/users/add-channel";

	public String addChannel(String tel, String channel, String channelName) {
		String json = null;
		try {
			JSONObject desJson = new JSONObject();
			desJson.put("tel", tel);
			desJson.put("id", channel);
			desJson.put("name", channelName);
			json = desJson.toString();
		} catch (JSONException e1) {
			e1.printStackTrace();
			return null;
		}
 
		Log.d("NetworkUtil", "addChannel:Json->" + json);

		HttpPost httpPost = new HttpPost(ADD_CHANNEL_URL);
		DefaultHttpClient httpClient = new DefaultHttpClient();

		httpPost.addHeader("Content-Type", APPLICATION_JSON);
		StringEntity se;

		try {
			se = new StringEntity(json, "utf-8");
			httpPost.setEntity(se);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}

		HttpResponse response = null;
		try {
			response = httpClient.execute(httpPost);
			if (response == null)
				return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		int statusCode = response.getStatusLine().getStatusCode();

		// Any status is returned as is, for example "200" or "500", so callers must judge success
		// themselves.
		return String.valueOf(statusCode);
	}
	
	public void apiGetUpgrade(Context context,AjaxCallBack<String> callBack) {
		FinalHttp fh = new FinalHttp();
		String url = "http://updates.example/push.xml";
		fh.get(url,callBack);
	}
}
