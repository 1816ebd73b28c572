/*
 * Subclass of FileDownloader that holds an app version string set through setAppVersion and passes
 * each progress update unchanged to the parent's update.
 */
package com.zenvator.coberim.ui;

import android.content.Context;

import java.io.File;

public class ApkDownloader extends FileDownloader {

	
	private String appVersion;
	
	public ApkDownloader(Context context, String downloadUrl, File fileSaveDir,String filename) {
		super(context, downloadUrl, fileSaveDir,filename);
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}
	
	@Override
	protected synchronized void update(int threadId, int pos, String downloadUrl) {
		super.update(threadId, pos, downloadUrl);
	} 

}
