/*
 * Orders maps of category to message by message time, newest first.
 */
package com.zenvator.coberim.parse;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.brileno.lib.bean.IMMessage;
import org.brileno.lib.bean.StateCategory;

public class MessageTimeDescComparator implements Comparator<HashMap<StateCategory, IMMessage>> {

	@Override
	public int compare(HashMap<StateCategory, IMMessage> lhs, HashMap<StateCategory, IMMessage> rhs) {
		long leftSendTime = getCreateTime(lhs);
		long rightSendTime = getCreateTime(rhs);
		// Times 5 and 3 give -1, so the map holding 5 sorts first.
		return (leftSendTime > rightSendTime ? -1 : 
			(leftSendTime < rightSendTime ? 1 : 0));
	}

	/**
	 * Reads the timestamp of the message under the first key the iterator returns; an empty map
	 * counts as time 0.
	 */
	private long getCreateTime(HashMap<StateCategory, IMMessage> data) {
		long timestamp = 0l;
		Set<StateCategory> keySet = data.keySet();
		Iterator<StateCategory> it = keySet.iterator();
		if (it.hasNext()) {
			StateCategory cate = it.next();
			IMMessage msg = data.get(cate);
			timestamp = msg.getTimestamp();
		}
		return timestamp;
	}

}
