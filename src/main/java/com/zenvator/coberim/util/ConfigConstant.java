package com.zenvator.coberim.util;

/**
 * 静态配置常量
 */

public class ConfigConstant {
	
	/*服务器IP*/
	public static final String PUSH_MSG_HOST_NAME = System.getProperty("coberim.push.host", "http://203.0.113.1");
	/*服务器 端口*/
	public static final String PUSH_MSG_PORT = System.getProperty("coberim.push.port", "6789");
}
