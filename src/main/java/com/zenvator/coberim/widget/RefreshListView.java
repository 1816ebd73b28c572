/*
 * A ListView that calls refreshing on a downward drag released at the top and calls more when the
 * last row comes into view; the refreshing and loadingMore flags stop a second request while one
 * runs.
 */
package com.zenvator.coberim.widget;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * 下拉刷新、滑到底部加载更多的列表。refreshing与more在后台线程执行，refreshed回到主线程。
 */
public class RefreshListView extends ListView implements AbsListView.OnScrollListener {
	private RefreshListener refreshListener;
	private boolean loadingMore;
	private boolean refreshing;
	private float downY;

	public RefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnScrollListener(this);
	}

	public void setOnRefreshListener(RefreshListener listener) {
		this.refreshListener = listener;
	}

	/**
	 * 加载更多结束。
	 */
	public void finishFootView() {
		loadingMore = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_UP && getFirstVisiblePosition() == 0 && !refreshing
				&& ev.getY() - downY > getResources().getDisplayMetrics().density * 40 && refreshListener != null) {
			refreshing = true;
			new AsyncTask<Void, Void, Object>() {
				@Override
				protected Object doInBackground(Void... params) {
					return refreshListener.refreshing();
				}

				@Override
				protected void onPostExecute(Object result) {
					// The flag is cleared on the main thread just before refreshed gets the
					// background result.
					refreshing = false;
					refreshListener.refreshed(result);
				}
			}.execute();
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// onScroll fires many times, and loadingMore allows one call to more until finishFootView
		// runs; requiring visibleItemCount below totalItemCount skips lists that fit on screen.
		if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount && !loadingMore
				&& refreshListener != null && visibleItemCount < totalItemCount) {
			loadingMore = true;
			new Thread() {
				@Override
				public void run() {
					refreshListener.more();
				}
			}.start();
		}
	}

	public interface RefreshListener {
		Object refreshing();

		void refreshed(Object obj);

		void more();
	}
}
