/*
 * Maps content type strings to enum values, ignoring case; for example "Picture" gives PICTURE and
 * "audio" gives OTHER.
 */
package org.brileno.lib.bean;

public enum CChatMessageContentType {
	OTHER(""),
	VOICE("voice"),
	PICTURE("picture"),
	TEXT("text");

	private String type;

	CChatMessageContentType(String type) {
		this.type = type;
	}

	public static CChatMessageContentType ToCChatMessageContentType(String typeValue)
	{
		// Null input returns OTHER without any comparison.
		if (typeValue != null) {
			if (typeValue.equalsIgnoreCase(VOICE.type)) {
				return VOICE;
			} else if (typeValue.equalsIgnoreCase(PICTURE.type)) {
				return PICTURE;
			} else if (typeValue.equalsIgnoreCase(TEXT.type)) {
				return TEXT;
			} else {
				return OTHER;
			}
		}

		return OTHER;
	}

	public String GetValue()
	{
		return this.type;
	}
}
