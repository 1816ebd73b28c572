/*
 * Lazily created single instance offering a phone-number check against a fixed pattern.
 */
package com.zenvator.coberim.util;

import java.util.regex.Pattern;

public class DeviceUtil {
	private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");
	private static DeviceUtil _instance = null;

	public static DeviceUtil GetInstance() {
		if (_instance == null) {
			_instance = new DeviceUtil();
		}
		return _instance;
	}

	/**
	 * 手机号校验：11位、以1开头的大陆手机号返回true。
	 */
	public boolean isInvalidPhone(String phone) {
		// Surrounding spaces are trimmed: " 13812345678 " gives true, "12812345678" gives false,
		// null gives false.
		return phone != null && PHONE.matcher(phone.trim()).matches();
	}
}
