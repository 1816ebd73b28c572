/*
 * One callback, onUpdateDownload, with no arguments and no result.
 */
package com.zenvator.coberim.ui;

/**
 * 下载中网络断开时的通知。
 */
public interface UpdateNetListener {
	void onUpdateDownload();
}
