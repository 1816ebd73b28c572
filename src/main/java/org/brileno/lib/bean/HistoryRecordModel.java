/*
 * ToHistoryRecordModel always sets messages to a list, empty when the server sent none.
 */
package org.brileno.lib.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 历史消息记录，由HistoryMessageModel转换而来。
 */
public class HistoryRecordModel implements Serializable {
	private static final long serialVersionUID = 1L;

	public List<CChatMessage> messages;
}
