/*
 * Authentication reply with getters only; its private fields get values through deserialization or
 * reflection, not through this class.
 */
package org.brileno.lib.http.model;

import java.io.Serializable;

/**
 * authentication-result的内容：是否通过验证、是否需要更换设备，以及验证的用户。
 */
public class AuthResult implements Serializable {
	private static final long serialVersionUID = 1L;

	private boolean authed;
	private boolean changeDevice;
	private UserBasicModel user;

	public boolean isAuthed() {
		return authed;
	}

	public boolean isChangeDevice() {
		return changeDevice;
	}

	public UserBasicModel getUser() {
		return user;
	}
}
