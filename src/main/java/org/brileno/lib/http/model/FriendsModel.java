/*
 * Serializable holder for a friend list of user models. setFriends keeps the caller's list
 * reference rather than a copy, and getFriends returns that same reference.
 */
package org.brileno.lib.http.model;

import java.io.Serializable;
import java.util.List;

/**
 * 好友model。
 *
 */
public class FriendsModel implements Serializable{
	private static final long serialVersionUID = 7221079276814830753L;
	private List<UserBasicModel> friendList;
	
	public List<UserBasicModel> getFriends() {
		return friendList;
	}
	public void setFriends(List<UserBasicModel> friends) {
		this.friendList = friends;
	}
	@Override
	public String toString() {
		return "FriendsModel [friendList=" + friendList + "]";
	}
}
