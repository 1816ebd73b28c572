/*
 * Ranks listeners, Activity 0 and others 1, and compares by the difference, so Activities sort
 * first.
 */
package org.brileno.lib.bean;

import android.app.Activity;
import android.content.Context;

import java.util.Comparator;

import org.brileno.lib.listener.OnCChatMessageListener;

/**
 * 消息监听者排序：页面（Activity）先于其他监听者收到回调，其余保持注册顺序。
 */
public class CChatMessageReceiveComparator implements Comparator<OnCChatMessageListener> {

	public CChatMessageReceiveComparator(Context context) {
	}

	@Override
	public int compare(OnCChatMessageListener lhs, OnCChatMessageListener rhs) {
		// Equal ranks give 0, so a stable sort such as Collections.sort keeps the existing order
		// within each group.
		return rank(lhs) - rank(rhs);
	}

	private int rank(OnCChatMessageListener listener) {
		return listener instanceof Activity ? 0 : 1;
	}
}
