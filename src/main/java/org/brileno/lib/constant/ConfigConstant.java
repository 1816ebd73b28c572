/*
 * Holds configuration constants. The server host and port are read from system properties when the
 * class loads, each with a built-in default, and GetServerHostUrl joins them as host:port.
 */
package org.brileno.lib.constant;

/**
 * 配置相关常量。
 *
 */
public class ConfigConstant {
	public static final int CCHATMESSAGE_DEFAULT_MESSAGE_ORDER = 1;
	/**
	 * 服务地址
	 */
	public static final String SERVER_HOST_URL = System.getProperty("brileno.server.host", "http://203.0.113.1");
	public static final String SERVER_PORT_CODE = System.getProperty("brileno.server.port", "6789");
	
	public static String GetServerHostUrl(){
		// With neither property set, this gives the default host followed by ":6789".
		return SERVER_HOST_URL + ":" + SERVER_PORT_CODE;
	}
	public ConfigConstant() {
	}
}
