/*
 * Serializable holder of one tel string, readable through getTel and with no setter.
 */
package org.brileno.lib.http.model;

import java.io.Serializable;

/**
 * 用户基本信息，服务器以手机号标识用户。
 */
public class UserBasicModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private String tel;

	public String getTel() {
		return tel;
	}
}
