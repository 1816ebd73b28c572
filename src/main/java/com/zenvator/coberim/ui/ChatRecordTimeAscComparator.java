/*
 * Sorts messages by ascending timestamp and places null messages after all non-null ones. Equal
 * timestamps, or two nulls, compare as 0.
 */
package com.zenvator.coberim.ui;

import java.util.Comparator;

import org.brileno.lib.bean.IMMessage;

public class ChatRecordTimeAscComparator implements Comparator<IMMessage> {

	@Override
	public int compare(IMMessage leftMsg, IMMessage rightMsg) {
		if (leftMsg == null && rightMsg == null) {
			return 0;
		} else if (leftMsg != null && rightMsg == null) {
			return -1;
		} else if (leftMsg == null && rightMsg != null) {
			return 1;
		}

		long leftSendTime = leftMsg.getTimestamp();
		long rightSendTime = rightMsg.getTimestamp();
		if (leftSendTime != rightSendTime) {
			return leftSendTime > rightSendTime ? 1 : -1;
		}
		return 0;
	}
}
