/*
 * Serializable, with private fields filled by deserialization; instances reach the listener
 * callbacks.
 */
package org.brileno.lib.http.model;

import java.io.Serializable;

/**
 * 消息发送结果（chat-message-delivered）：服务器给出的消息id、接收方和时间。
 */
public class SendResult implements Serializable {
	private static final long serialVersionUID = 1L;

	private String mid;
	private String tel;
	private long timestamp;
}
