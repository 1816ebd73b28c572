/*
 * Formats a calendar's date as a yyyyMMdd string, which callers use as a per-day key suffix,
 * through one lazily created shared instance.
 */
package com.zenvator.coberim.util;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CalendarUtil {
	private static CalendarUtil _instance;
	
	private CalendarUtil(){}
	
	public static CalendarUtil GetInstance(){
		if(_instance == null)
			_instance = new CalendarUtil();
		return _instance;
	}
	
	@SuppressLint("SimpleDateFormat")
	public String GetDisplayCountConfigKey(Calendar cal){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		return sdf.format(cal.getTime());
	}
}
