/*
 * Compares the touch-down and touch-up positions to spot a pull-down at the top; loadingPrevious
 * lets only one request run until previousComplete is called.
 */
package com.zenvator.coberim.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * 聊天记录列表：在顶部下拉时请求更早的一页，加载完成后调用previousComplete。
 */
public class ChatListView extends ListView {
	private OnPreviousListener onPreviousListener;
	private boolean loadingPrevious;
	private float downY;

	public ChatListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnPreviousListener(OnPreviousListener listener) {
		this.onPreviousListener = listener;
	}

	public void previousComplete() {
		loadingPrevious = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			// At the top means the first row is position 0 and fully shown, its top not above the
			// list, or the list is empty.
			boolean atTop = getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
			// The drag must exceed 40 dp; at density 1.5 that is 60 pixels between down and up.
			if (atTop && ev.getY() - downY > getResources().getDisplayMetrics().density * 40 && !loadingPrevious
					&& onPreviousListener != null) {
				loadingPrevious = true;
				onPreviousListener.onPrevious();
			}
			break;
		}
		// The event always reaches ListView, so normal scrolling still works.
		return super.onTouchEvent(ev);
	}

	public interface OnPreviousListener {
		void onPrevious();
	}
}
