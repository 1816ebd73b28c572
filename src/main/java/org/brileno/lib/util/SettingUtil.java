/*
 * Stores and reads three string settings in Android SharedPreferences: the user id, the server URL
 * and the device uid. Each one lives in its own preferences file, named by a KEY_ constant, under
 * a fixed entry name. The save methods use commit, which writes synchronously and returns whether
 * the write succeeded. The getters return an empty string when nothing has been saved.
 * isChangeNewDevice reads the stored uid back through GetNewDeviceUid and compares it with the one
 * given.
 */
package org.brileno.lib.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 设置工具类
 *
 */
public class SettingUtil {
	
	private static SettingUtil _instance = null;
	private final static String KEY_SERVER_URL = "key_server_url";
	private final static String KEY_USER_INFO = "key_user_info";
	private final static String KEY_NEW_DEVICE_UID = "key_device_uid";
	public static SettingUtil GetInstance(){
		if(_instance==null){
			_instance = new SettingUtil();
		}
		return _instance;
	}
	
	/**
	 * 保存用户信息
	 * @param context
	 * @param userId
	 * @return
	 */
	public boolean SaveUserInfo(Context context,String userId){
		SharedPreferences sp = context.getSharedPreferences(KEY_USER_INFO, Context.MODE_PRIVATE);
		// commit blocks the calling thread until the write finishes; its boolean is what the
		// caller receives.
		return sp.edit().putString("userId", userId).commit();
	}
	
	/**
	 * 获取用户信息。
	 * @param context
	 * @return
	 */
	public String GetUserId(Context context){
		SharedPreferences sp = context.getSharedPreferences(KEY_USER_INFO, Context.MODE_PRIVATE);
		// The entry name "userId" must match the one SaveUserInfo writes, or this returns the
		// empty default.
		return sp.getString("userId", "");
	}
	
	/**
	 * 保存服务地址
	 * @param context
	 * @param serverUrl 服务地址。
	 * @return
	 */
	public boolean SaveServerUrl(Context context,String serverUrl){
		SharedPreferences sp = context.getSharedPreferences(KEY_SERVER_URL, Context.MODE_PRIVATE);
		// Saving again replaces the previous URL, because the entry name is fixed.
		return sp.edit().putString("serverUrl", serverUrl).commit();
	}
	
	/**
	 * 获取服务地址
	 * @return
	 */
	public String GetServerUrl(Context context){
		SharedPreferences sp = context.getSharedPreferences(KEY_SERVER_URL, Context.MODE_PRIVATE);
		return sp.getString("serverUrl", "");
	}
	
	/**
	 * 保存设备号。
	 * @return
	 */
	public boolean SaveNewDeviceUid(Context context,String deviceUid){
		SharedPreferences sp = context.getSharedPreferences(KEY_NEW_DEVICE_UID, Context.MODE_PRIVATE);
		return sp.edit().putString("deviceUid", deviceUid).commit();
	}
	
	/**
	 * 获取设备uid。
	 * @return
	 */
	public String GetNewDeviceUid(Context context){
		SharedPreferences sp = context.getSharedPreferences(KEY_NEW_DEVICE_UID, Context.MODE_PRIVATE);
		// Reads the same "deviceUid" entry that SaveNewDeviceUid writes.
		return sp.getString("deviceUid", "");
	}
	
	/**
	 * 是否更换新的手机设备了。
	 * @param context
	 * @param newDeviceUid
	 * @return
	 */
	public boolean isChangeNewDevice(Context context,String newDeviceUid){
		// Returns true when the stored uid equals newDeviceUid, ignoring case. Before any save,
		// the stored default empty string is compared. A null newDeviceUid gives false.
		String oldDeviceUid = GetNewDeviceUid(context);
		return oldDeviceUid.equalsIgnoreCase(newDeviceUid);
	}
}
