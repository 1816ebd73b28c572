/*
 * Names the socket events exchanged with the chat server and converts between each enum constant
 * and its wire string. ToCChatMessageEvent compares the input, ignoring case, against each listed
 * value in turn. It returns NONE for null or for any string that matches none of them.
 */
package org.brileno.lib.bean;

public enum CChatMessageEvent {
	/**
	 * NONE carries a null value, so getValue on NONE returns null rather than a string.
	 */
	NONE(null),
	
	/*
     * 用户验证事件(设备-->socketServer)
     */
	USER_AUTHENTICATION_EVENT("authentication"),
	
	/*
	 * 用户验证返回结果(服务器-->设备)
	 */
	USER_AUTHENTICATION_RESULT("authentication-result"),
	
	/*
	 * 获取历史记录(区分是点对点还是点对群)
	 */
	CHAT_HISTORY_EVENT("chat-history"),
	
	/*
	 * 信息发送事件(设备-->服务器)
	 */
	CHAT_MESSAGE_EVENT("chat-message"),
	
	/*
	 * 信息接收事件(服务器-->设备)
	 */
	CHAT_MESSAGE_RECEIVED("chat-message-received"),
	
	/*
	 * 消息回复事件(服务器-->设备)
	 */
	CHAT_MESSAGE_DELIVERED("chat-message-delivered"),
	
	/*
	 * 消息回复事件(设备-->服务器)
	 */
	CHAT_MESSAGE_DID_RECEIVED("chat-message-did-received"),
	
	/*
	 * 历史消息回复事件(服务器-->设备)
	 */
	CHAT_HISTORY_DELIVERED("chat-history-delivered"),
	
	/*
	 * 用户在其他设备上登陆(服务器-->设备)
	 */
	USER_LOGGED_IN_FROM_OTHER_DEVICE("user-logged-in-from-other-device");
	
	private String event;
	CChatMessageEvent(String  event){
		this.event= event;
	}
	
	/**
	 * Example: "Chat-Message" matches chat-message and returns CHAT_MESSAGE_EVENT, while
	 * "chat-message-received" fails that test and reaches its own branch, because whole strings
	 * are compared.
	 */
	public static CChatMessageEvent ToCChatMessageEvent(String eventValue)
	{
		if (eventValue != null) {
			if (eventValue.equalsIgnoreCase(USER_AUTHENTICATION_EVENT.event)) {
				return USER_AUTHENTICATION_EVENT;
			} else if (eventValue.equalsIgnoreCase(USER_AUTHENTICATION_RESULT.event)) {
				return USER_AUTHENTICATION_RESULT;
			} else if (eventValue.equalsIgnoreCase(CHAT_HISTORY_EVENT.event)) {
				return CHAT_HISTORY_EVENT;
			} else if (eventValue.equalsIgnoreCase(CHAT_MESSAGE_EVENT.event)) {
				return CHAT_MESSAGE_EVENT;
			} else if (eventValue.equalsIgnoreCase(CHAT_MESSAGE_RECEIVED.event)) {
				return CHAT_MESSAGE_RECEIVED;
			} else if (eventValue.equalsIgnoreCase(CHAT_MESSAGE_DELIVERED.event)) {
				return CHAT_MESSAGE_DELIVERED;
			}else if (eventValue.equalsIgnoreCase(CHAT_MESSAGE_DID_RECEIVED.event)) {
				return CHAT_MESSAGE_DID_RECEIVED;
			} else if (eventValue.equalsIgnoreCase(CHAT_HISTORY_DELIVERED.event)) {
				return CHAT_HISTORY_DELIVERED;
			}
			else if (eventValue.equalsIgnoreCase(USER_LOGGED_IN_FROM_OTHER_DEVICE.event)) {
				return USER_LOGGED_IN_FROM_OTHER_DEVICE;
			}else {
				return NONE;
			}
		}
		return NONE;
	}

	/**
	 * Returns the wire string exactly as it was given to the constructor.
	 */
	public String getValue(){
		return this.event;
	}

}
