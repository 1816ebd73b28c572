/*
 * The size is an int, so a reported total cannot exceed Integer.MAX_VALUE bytes.
 */
package com.zenvator.coberim.ui;

/**
 * 下载进度：目前已下载的总字节数。
 */
public interface DownloadProgressListener {
	void onDownloadSize(int size);
}
