/*
 * Supports downloading and installing the app. It takes a file name from the last path segment of
 * a URL and turns a name into a temporary one ending in .tmp. It resolves a download directory
 * under external storage, creating it when absent, checks whether a file with the URL's name
 * already exists there, and hands an APK file to the system installer. Each method works only from
 * its arguments and the fixed directory constant.
 */
package com.zenvator.coberim.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;

import org.brileno.lib.util.StringUtil;

public class IOUtil {
	private static IOUtil _instance;
	private static final String DEFAULT_APP_DOWNLOAD_DIR = "/YuXinTong/app";
	private IOUtil(){}
	
	public static IOUtil GetInstance(){
		if(_instance == null)
			_instance = new IOUtil();
		return _instance;
	}
	
	public String GetFileNameByUrl(String url){
		String fileName = null;
		
		if(!StringUtil.IsEmpty(url)){
			// Takes the text after the last slash, so "a/b/app.apk" gives "app.apk". With no slash
			// the whole string is the name, and a trailing slash gives an empty name.
			int start = url.lastIndexOf("/");
			if(start == - 1)
				start = 0;
			else
				start ++;
			int end = url.length();
			fileName = url.substring(start, end);
		}
		
		return fileName;
	}
	
	public String GetAppDownloadDir(){
		String basicPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		String dirPath = basicPath + IOUtil.DEFAULT_APP_DOWNLOAD_DIR;
		File dirFile = new File(dirPath);
		if(!dirFile.exists())
			dirFile.mkdirs();
		
		return dirPath;
	}
	
	/**
	 * Get temp file name for downloading.
	 */
	public String GetFileNamePrefix(String fileName){
		String desFileName = null;
		if(!StringUtil.IsEmpty(fileName)){
			int start = 0;
			// Cuts at the last dot, so "app.v2.apk" becomes "app.v2.tmp", and ".apk" becomes
			// ".tmp".
			int end = fileName.lastIndexOf(".");
			// no extension: keep the whole name
			if(end == -1)
				end = fileName.length();
			desFileName = fileName.substring(start, end) + ".tmp";
		}
		
		return desFileName;
	}
	
	public void InstallApk(Context context, String filename) {
		try {
			File file = new File(filename);
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			String type = "application/vnd.android.package-archive";
			intent.setDataAndType(Uri.fromFile(file), type);
			context.startActivity(intent);
		} catch (Exception e) {
			Log.e("AppUpgradeService", "open app installer failed.", e);
		}
	}
	
	
	// 判断sdcard是否存在
	public boolean IsExistsSDCard() {
		return Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED);
	}
	
	
	
	public boolean checkWhetherToHasDownloaded(String appUrl){
		String fileName = IOUtil.GetInstance().GetFileNameByUrl(appUrl);
		// GetAppDownloadDir also creates the directory if it is missing. When the URL is empty,
		// fileName is null and the path ends in "null".
		String parentDir = IOUtil.GetInstance().GetAppDownloadDir();
		
		String filePath = parentDir+File.separator+fileName;
		return new File(filePath).exists();
	}
	 
}
