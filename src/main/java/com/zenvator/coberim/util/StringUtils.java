/*
 * Offers a null-or-empty string check through a lazily created shared instance. CheckNullString
 * maps null or empty to "" and returns other input unchanged.
 */
package com.zenvator.coberim.util;

import android.content.Context;

/** 
 * 字符串工具类
 */
public class StringUtils {
	private static StringUtils _instance;
	private Context ctx;
	private StringUtils(Context context){
		ctx = context;
	}
	
	public static StringUtils GetInstance(Context ctx){
		if(_instance == null)
			_instance = new StringUtils(ctx);
		return _instance;
	}
	
	public boolean IsEmpty(String str){
		return (null == str || "".equalsIgnoreCase(str));
	}
	
	public String CheckNullString(String str){
		return IsEmpty(str) ? "" : str;
	}
}
