/*
 * Converts between chat kind strings and enum values: "P2P" or "p2p" gives P2P, "group" in any
 * case gives GROUP, and null or anything else gives OTHER.
 */
package org.brileno.lib.bean;

// 消息类型
public enum CChatMessageType {
	OTHER(""),
	P2P("p2p"),
	GROUP("group");

	private String type;

	CChatMessageType(String type) {
		this.type = type;
	}

	// 到标准类型
	public static CChatMessageType ToCChatMessageType(String typeValue) {
		if (typeValue != null) {
			if (P2P.type.equalsIgnoreCase(typeValue)) {
				return P2P;
			} else if (GROUP.type.equalsIgnoreCase(typeValue)) {
				return GROUP;
			}else{
				return OTHER;
			}
		}
		return OTHER;
	}
	// 获取值
	public String GetValue() {
		return this.type;
	}
}
