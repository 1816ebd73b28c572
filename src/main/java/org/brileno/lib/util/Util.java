/*
 * Lazily created singleton that builds a device identifier. GetDeviceID uses the telephony device
 * id, or, when that is null, the Wi-Fi MAC address with hyphens removed. GetDeviceSn prefixes the
 * result with "imei".
 */
package org.brileno.lib.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public class Util {
	private static Util _instance = null;

	public static Util GetInstance() {
		if (_instance == null) {
			_instance = new Util();
		}
		return _instance;
	}

	public String GetDeviceSn(Context ctx) {
		// If both sources give null, string concatenation yields "imeinull".
		return "imei" + this.GetDeviceID(ctx);
	}
	public String GetDeviceID(Context ctx) {
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		if (imei == null) {
			WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifiManager.getConnectionInfo();
			// Used only when the telephony id is null. Hyphens are stripped, but any other
			// separators stay.
			imei = info.getMacAddress();
			if (imei != null)
				imei = imei.replace("-", "");
		}
		return imei;
	}
}
