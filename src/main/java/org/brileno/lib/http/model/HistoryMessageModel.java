/*
 * Server history list of ReplyBody items, converted into a HistoryRecordModel for listeners.
 */
package org.brileno.lib.http.model;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.brileno.lib.bean.CChatMessage;
import org.brileno.lib.bean.HistoryRecordModel;

/**
 * 历史消息（chat-history-delivered）：服务器保存的消息列表。
 */
public class HistoryMessageModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<ReplyBody> messages;

	/**
	 * A null list yields an empty record; otherwise each ReplyBody is copied into a new
	 * CChatMessage with copyValue, in the server's order.
	 */
	public HistoryRecordModel ToHistoryRecordModel(Context context) {
		HistoryRecordModel record = new HistoryRecordModel();
		record.messages = new ArrayList<CChatMessage>();
		if (messages != null) {
			for (ReplyBody body : messages) {
				CChatMessage message = new CChatMessage();
				message.copyValue(body);
				record.messages.add(message);
			}
		}
		return record;
	}
}
