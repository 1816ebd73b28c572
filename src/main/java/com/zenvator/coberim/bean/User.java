/*
 * Plain holder for the logged-in user; the setters store values unchanged, and both fields stay
 * null until set.
 */
package com.zenvator.coberim.bean;

/**
 * 登录用户，以手机号作为id和名称。
 */
public class User {
	private String userId;
	private String userName;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
