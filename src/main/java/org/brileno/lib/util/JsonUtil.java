/*
 * Lazily created singleton that turns the first element of a JSON array into an AuthResult. It
 * serialises that object back to text and parses the text with Gson.
 */
package org.brileno.lib.util;

import android.util.Log;

import com.google.gson.Gson;

import org.brileno.lib.http.model.AuthResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtil {
	private static JsonUtil _instance = null;

	public static JsonUtil GetInstance() {
		if (_instance == null) {
			_instance = new JsonUtil();
		}

		return _instance;
	}
	
	public AuthResult GetAuthResultByJson(JSONArray results){
		AuthResult result = null;
		try {
			// A null or empty array, a non-object first element, or a Gson parse error all reach
			// the catch below and give null.
			JSONObject jsonObj = results.getJSONObject(0);
			if(jsonObj != null){
				String str = jsonObj.toString();
				Log.d("JsonUtil","GetAuthResultByJson:Json->" + str);
				Gson gson = new Gson();
				result = gson.fromJson(str, AuthResult.class);
			}
		} catch (Exception e) {
			result = null;
			e.printStackTrace();
		}
		return result;
	}
	
}
