/*
 * Persists user settings and upgrade-prompt bookkeeping in SharedPreferences. Typed saveValue and
 * getValue pairs use one private preference file, and each setting accessor is a thin wrapper that
 * supplies its own key and default. The current user is derived from the stored telephone number
 * alone. Upgrade bookkeeping uses a second file: a per-day flag records that the prompt was shown,
 * and a timestamp records the last check, which is compared by calendar date.
 */
package com.zenvator.coberim.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvator.coberim.bean.User;

import java.util.Calendar;

import org.brileno.lib.util.SettingUtil;

public class SettingUtils {
	public static final String KEY_APP_UPGRADE_DISPLAY_COUNT = "key_app_upgrade_display_count_";
	public static final String KEY_APP_UPGRADE_TIME_DIVIDER = "key_app_upgrade_time_divider";
	
	private static final String TAG = SettingUtils.class.getSimpleName();
	private static final String SETTING_PREF = "yuxintong_pref";
	private static final String KEY_DB_IS_INITED = "key_db_is_inited";
	private static final String KEY_TELEPHONE_NUMBER = "key_telephone_number";
	
	
	
	private static final String KEY_FONT_LARGE_SIZE_ENABLE = "key_font_large_size_enable";
	private static final String KEY_PUSH_ENABLE = "key_push_enable";
	private static final String KEY_MSG_AUDIO_REM_ENABLE = "key_msg_audio_rem_enable";
	private static final String KEY_MSG_VIBRATE_REM_ENABLE = "key_msg_vibrate_rem_enable";
	
	
	private static SettingUtils _instance;
	private static final String CACHE_FOR_IMMESSAGE = "cache_for_immessage";
	
	/**
	 * Set by the first getInstance call; later calls return the same instance and ignore their
	 * context.
	 */
	private Context ctx;
	private SettingUtils(Context context){
		this.ctx = context;
	}
	
	public static SettingUtils getInstance(Context context){
		if(_instance == null){
			_instance = new SettingUtils(context);
		}
		return _instance;
	}
	
	public boolean saveValue(String key, boolean value){
		SharedPreferences sp = ctx.getSharedPreferences(CACHE_FOR_IMMESSAGE, Context.MODE_PRIVATE);
		// commit writes synchronously and returns whether the write succeeded, and each setter
		// passes that result back.
		return sp.edit().putBoolean(key, value).commit();
	}
	
	public boolean getValue(String key, boolean defaultValue){
		SharedPreferences sp = ctx.getSharedPreferences(CACHE_FOR_IMMESSAGE, Context.MODE_PRIVATE);
		return sp.getBoolean(key, defaultValue);
	}
	
	public boolean saveValue(String key, String value){
		SharedPreferences sp = ctx.getSharedPreferences(CACHE_FOR_IMMESSAGE, Context.MODE_PRIVATE);
		return sp.edit().putString(key, value).commit();
	}
	
	public String getValue(String key, String defaultValue){
		SharedPreferences sp = ctx.getSharedPreferences(CACHE_FOR_IMMESSAGE, Context.MODE_PRIVATE);
		return sp.getString(key, defaultValue);
	}
	
	public boolean isDBInitied(){
		return getValue(KEY_DB_IS_INITED, false);
	}
	
	public boolean setDBInitied(boolean isInited){
		return saveValue(KEY_DB_IS_INITED, isInited);
	}
	
	public boolean saveTelephoneNumber(String phone){
		// For a null or empty number, an empty string is also saved as user info through
		// SettingUtil, and the empty value is still stored under this key.
		if(StringUtils.GetInstance(ctx).IsEmpty(phone)){
			SettingUtil.GetInstance().SaveUserInfo(ctx, "");
		}
		return saveValue(KEY_TELEPHONE_NUMBER, phone);
	}
	
	public String getTelephoneNumber(){
		return getValue(KEY_TELEPHONE_NUMBER, null);
	}
	
	public User getCurrentUser(){
		String userId = getTelephoneNumber();
		
		User user = null;
		// Both id and name are set to the phone number; when no number is stored, null is returned
		// instead of a user.
		if(!StringUtils.GetInstance(ctx).IsEmpty(userId)){
			user = new User();
			user.setUserId(userId);
			user.setUserName(userId);
		}
		return user;
	}
	
	public boolean setFontLargeSizeEnable(boolean isEnable){
		return saveValue(KEY_FONT_LARGE_SIZE_ENABLE, isEnable);
	}
	
	public boolean isFontLargeSizeEnable(){
		return getValue(KEY_FONT_LARGE_SIZE_ENABLE, false);
	}
	
	public boolean setPushEnable(boolean isEnable){
		return saveValue(KEY_PUSH_ENABLE, isEnable);
	}
	
	/**
	 * Push, audio and vibrate reminders default to on when never saved, while large font defaults
	 * to off.
	 */
	public boolean isPushEnable(){
		return getValue(KEY_PUSH_ENABLE, true);
	}
	
	public boolean setMsgAudioRemEnable(boolean isEnable){
		return saveValue(KEY_MSG_AUDIO_REM_ENABLE, isEnable);
	}
	
	public boolean isMsgAudioRemEnable(){
		return getValue(KEY_MSG_AUDIO_REM_ENABLE, true);
	}
	
	public boolean setMsgVibrateEnable(boolean isEnable){
		return saveValue(KEY_MSG_VIBRATE_REM_ENABLE, isEnable);
	}
	
	public boolean isMsgVibrateEnable(){
		return getValue(KEY_MSG_VIBRATE_REM_ENABLE, true);
	}

	/**
	 * 是否显示程序升级提示.
	 */
	public boolean IsShowAppUpgradeRem(Context mContext) {
		SharedPreferences pref = mContext.getSharedPreferences(SETTING_PREF, Context.MODE_PRIVATE);
		String endFix = CalendarUtil.GetInstance().GetDisplayCountConfigKey(Calendar.getInstance());
		// The key is the prefix plus today's yyyyMMdd string, so each new day has no entry, reads
		// 0, and allows the prompt once.
		int displayCount = pref.getInt(KEY_APP_UPGRADE_DISPLAY_COUNT + endFix, 0);
		return displayCount<1;
	}
	
	/**
	 * 保存程序升级提示信息.
	 */
	public void SaveShowAppUpgradeRemInfo(Context mContext){
		SharedPreferences pref = mContext.getSharedPreferences(SETTING_PREF, Context.MODE_PRIVATE);
		String endFix = CalendarUtil.GetInstance().GetDisplayCountConfigKey(Calendar.getInstance());
		// Stores 1 rather than incrementing, and writes only today's key.
		pref.edit().putInt(KEY_APP_UPGRADE_DISPLAY_COUNT + endFix, 1).commit();
	}
	/**
	 * 是否需要检查程序升级信息
	 */
	public boolean IsNeedCheckAppUpgradeInfo(Context mContext){
		boolean result = false;
		SharedPreferences pref = mContext.getSharedPreferences(SETTING_PREF, Context.MODE_PRIVATE);
		long lastCheckTime = pref.getLong(KEY_APP_UPGRADE_TIME_DIVIDER, 0);
		// A value of 0 means no check was ever saved, so a check is needed.
		if(lastCheckTime > 0){
			Calendar lastCal = Calendar.getInstance();
			lastCal.setTimeInMillis(lastCheckTime);
			Calendar currCal = Calendar.getInstance();
			
			// A single-pass loop, so break skips the remaining comparisons. A difference in day,
			// month or year means the last check was on another date; for example, the same day of
			// the month in a different month still counts.
			do{
				if(lastCal.get(Calendar.DAY_OF_MONTH) != currCal.get(Calendar.DAY_OF_MONTH)){
					result = true;
					break;
				}
				
				if(lastCal.get(Calendar.MONTH) != currCal.get(Calendar.MONTH)){
					result = true;
					break;
				}
				
				if(lastCal.get(Calendar.YEAR) != currCal.get(Calendar.YEAR)){
					result = true;
					break;
				}
			}while(false);
			
		}
		else
			result = true;
		
		return result;
	}
	/**
	 * 保存系统升级检查信息.
	 */
	public void SaveCheckAppUpgradeInfo(Context mContext){
		SharedPreferences pref = mContext.getSharedPreferences(SETTING_PREF, Context.MODE_PRIVATE);
		// Once now is stored, IsNeedCheckAppUpgradeInfo returns false until the local date
		// changes.
		pref.edit().putLong(KEY_APP_UPGRADE_TIME_DIVIDER, Calendar.getInstance().getTimeInMillis()).commit();
	}
}
