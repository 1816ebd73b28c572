/*
 * Serializable holder for a list of user models. The setter stores the caller's list reference as
 * is, so later changes to that list show through getBlackList.
 */
package org.brileno.lib.http.model;

import java.io.Serializable;
import java.util.List;

/**
 * 黑名单model
 *
 */
public class BlackListModel implements Serializable{
	private static final long serialVersionUID = -6114876464504020273L;
	private List<UserBasicModel> blackListData;
	
	
	public List<UserBasicModel> getBlackList() {
		return blackListData;
	}
	public void setBlackList(List<UserBasicModel> blackList) {
		this.blackListData = blackList;
	}
	@Override
	public String toString() {
		// A null list prints as "blackListData=null".
		return "BlackListModel [blackListData=" + blackListData + "]";
	}
}
