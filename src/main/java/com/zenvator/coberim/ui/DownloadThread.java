/*
 * Fetches one byte range over HTTP with a Range header and writes it at the same offset of a
 * shared local file, reporting to the FileDownloader after each read. The loop stops early when
 * finish is set or the downloader reports exit.
 */
package com.zenvator.coberim.ui;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 分段下载的一个线程：第threadId段（从1起）为[block*(threadId-1), block*threadId)，从已下载的downLength处续传。
 * 失败时getDownLength()为-1，由FileDownloader重新开始。
 */
public class DownloadThread extends Thread {
	private final FileDownloader downloader;
	private final URL downUrl;
	private final File saveFile;
	private final int block;
	private final int threadId;
	private final int fileSize;
	private int downLength;
	private volatile boolean finish = false;

	public DownloadThread(FileDownloader downloader, URL downUrl, File saveFile, int block, int downLength, int threadId, int fileSize) {
		this.downloader = downloader;
		this.downUrl = downUrl;
		this.saveFile = saveFile;
		this.block = block;
		this.downLength = downLength;
		this.threadId = threadId;
		this.fileSize = fileSize;
	}

	@Override
	public void run() {
		// Resuming example: block 1000, threadId 2, fileSize 1500 and downLength 200 give start
		// 1200 and end 1499, so the request asks for bytes=1200-1499.
		int start = block * (threadId - 1) + downLength;
		int end = Math.min(block * threadId, fileSize) - 1;
		// A segment that is already complete, or that lies past the end of the file, is marked
		// finished without any request.
		if (start > end) {
			finish = true;
			return;
		}
		HttpURLConnection http = null;
		try {
			http = (HttpURLConnection) downUrl.openConnection();
			http.setConnectTimeout(5 * 1000);
			http.setRequestProperty("Range", "bytes=" + start + "-" + end);
			InputStream in = http.getInputStream();
			// Mode "rwd" writes file content through to storage on each write; seeking to start
			// lets every thread write its range into the one file.
			RandomAccessFile out = new RandomAccessFile(saveFile, "rwd");
			out.seek(start);
			byte[] buffer = new byte[8192];
			int len;
			// downLength is capped at the segment length (500 in the example), and each read asks
			// for no more than the bytes still left in the range.
			while (!finish && !downloader.getExit() && downLength < end - block * (threadId - 1) + 1
					&& (len = in.read(buffer, 0, Math.min(buffer.length, end - start + 1))) != -1) {
				out.write(buffer, 0, len);
				start += len;
				downLength += len;
				downloader.update(threadId, downLength, downUrl.toString());
				downloader.append(len);
			}
			out.close();
			in.close();
			finish = true;
		} catch (Exception e) {
			downLength = -1;
		} finally {
			if (http != null) {
				http.disconnect();
			}
		}
	}

	public boolean isFinish() {
		return finish;
	}

	/**
	 * Setting true from another thread stops the loop at its next check, which is why finish is
	 * volatile.
	 */
	public void setFinish(boolean finish) {
		this.finish = finish;
	}

	public int getDownLength() {
		return downLength;
	}
}
