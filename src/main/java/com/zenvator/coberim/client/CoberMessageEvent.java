package com.zenvator.coberim.client;

/**
 * Maps chat protocol event names to constants. ToCChatMessageEvent turns a received name into a
 * constant, and getValue gives the name to send. NONE stands for a missing or unknown name.
 */
public enum CoberMessageEvent {
    /**
     * NONE carries a null name, so getValue on it returns null.
     */
    NONE(null),
    USER_AUTHENTICATION_EVENT("authentication"),
    USER_AUTHENTICATION_RESULT("authentication-result"),
    CHAT_HISTORY_EVENT("chat-history"),
    CHAT_MESSAGE_EVENT("chat-message"),
    CHAT_MESSAGE_RECEIVED("chat-message-received"),
    CHAT_MESSAGE_DELIVERED("chat-message-delivered"),
    CHAT_MESSAGE_DID_RECEIVED("chat-message-did-received"),
    CHAT_HISTORY_DELIVERED("chat-history-delivered"),
    USER_LOGGED_IN_FROM_OTHER_DEVICE("user-logged-in-from-other-device");

    private String event;

    CoberMessageEvent(String event) {
        this.event = event;
    }

    /**
     * Matches without regard to case, so "Chat-Message" gives CHAT_MESSAGE_EVENT. Null, empty or
     * unlisted names give NONE. Each literal repeats a constructor argument, so a new constant
     * also needs its own branch here.
     */
    public static CoberMessageEvent ToCChatMessageEvent(String value) {
        CoberMessageEvent event = NONE;
        // The null check comes first because calling equalsIgnoreCase on a null value would throw.
        if (value != null) {
            if (value.equalsIgnoreCase("authentication")) {
                event = USER_AUTHENTICATION_EVENT;
            } else if (value.equalsIgnoreCase("authentication-result")) {
                event = USER_AUTHENTICATION_RESULT;
            } else if (value.equalsIgnoreCase("chat-history")) {
                event = CHAT_HISTORY_EVENT;
            } else if (value.equalsIgnoreCase("chat-message")) {
                event = CHAT_MESSAGE_EVENT;
            } else if (value.equalsIgnoreCase("chat-message-received")) {
                event = CHAT_MESSAGE_RECEIVED;
            } else if (value.equalsIgnoreCase("chat-message-delivered")) {
                event = CHAT_MESSAGE_DELIVERED;
            } else if (value.equalsIgnoreCase("chat-message-did-received")) {
                event = CHAT_MESSAGE_DID_RECEIVED;
            } else if (value.equalsIgnoreCase("chat-history-delivered")) {
                event = CHAT_HISTORY_DELIVERED;
            } else if (value.equalsIgnoreCase("user-logged-in-from-other-device")) {
                event = USER_LOGGED_IN_FROM_OTHER_DEVICE;
            }
        }
        return event;
    }

    public String getValue() {
        return this.event;
    }
}
