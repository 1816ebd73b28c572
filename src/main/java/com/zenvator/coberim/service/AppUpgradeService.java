/*
 * Runs in the background to fetch an APK whose URL arrives in the start intent, then hands the
 * saved file to AppUpgradeActivity. onStartCommand filters each request in turn (empty URL, URL
 * already in downloadMap, a download in progress, no SD card). If a file named after the URL
 * already sits in the download directory, it opens the upgrade screen at once. Otherwise
 * readyToDownloadApp starts one worker thread that runs startToDownload, writes the body to a
 * temporary file, renames it to the final name and only then launches the activity. The
 * downloadState and downloadThread fields are shared by the main thread and the worker.
 */
package com.zenvator.coberim.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.zenvator.coberim.ui.AppUpgradeActivity;
import com.zenvator.coberim.util.IOUtil;
import com.zenvator.coberim.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AppUpgradeService extends Service {

	/**
	 * Intent extra key under which callers pass the APK URL; onStartCommand ignores intents that
	 * lack it.
	 */
	public static final String KEY_APP_DOWNLOAD_URL="key_app_download_url";
	private static final String TAG=AppUpgradeService.class.getSimpleName();
	
	/**
	 * Lifecycle of one attempt: Init before it, Ready once the worker is created, Downloading
	 * while it runs, then Suc or Fail, until the finally block in startToDownload sets Init again.
	 */
	public enum DownloadState{
		Init,Ready,Downloading,Suc,Fail;
	}
	
	/**
	 * onStartCommand reads this to refuse a new URL while the worker reports Downloading.
	 */
	private DownloadState downloadState=DownloadState.Init;
	
	@Override
	public IBinder onBind(Intent intent) {
		
		// Started-only service; returning null means no client can bind to it.
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if(intent!=null){
			if(intent!=null && intent.hasExtra(KEY_APP_DOWNLOAD_URL)){
				String appUrl=intent.getStringExtra(KEY_APP_DOWNLOAD_URL);
				
				// The checks run in order and the first match wins; for example an empty URL is
				// logged and dropped before the SD card is looked at.
				if(StringUtils.GetInstance(this).IsEmpty(appUrl)){
					Log.e(TAG, "app download url is empty.");
					checkWhetherToStopDownloadService();
				}else if(downloadMap.containsKey(appUrl)){
					Log.e(TAG, "app download ing...");
					checkWhetherToStopDownloadService();
				}else if(downloadState==DownloadState.Downloading){
					Log.e(TAG, "has other app download...");
					checkWhetherToStopDownloadService();
				}else if(!IOUtil.GetInstance().IsExistsSDCard()){
					Log.e(TAG, "app Upgrade Failed:not exists sdCard");
					checkWhetherToStopDownloadService();
				}else if(checkWhetherToHasDownloaded(appUrl)){
					Log.w(TAG, "app has downloaded");
					// The path is built the same way as in checkWhetherToHasDownloaded, so an
					// existing file skips the network entirely.
					String fileName=IOUtil.GetInstance().GetFileNameByUrl(appUrl);
					String parentDir=IOUtil.GetInstance().GetAppDownloadDir();
					String filePath=parentDir+File.separator+fileName;
					startUpgradeActivity(filePath);
				}else{
					// The worker thread reads this field rather than its argument, so it must be
					// set before the thread runs.
					appDownloadUrl=appUrl;
					readyToDownloadApp(appDownloadUrl);
				}
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	private String appDownloadUrl=null;
	
	private void checkWhetherToStopDownloadService(){
		if(downloadState!=DownloadState.Downloading){
		}
	}
	
	private Map<String,String> downloadMap=new HashMap<String,String>();
	/**
	 * check this app has downloaded?
	 */
	private boolean checkWhetherToHasDownloaded(String appUrl){
		// Path is download dir + separator + file name from the URL; only the file's presence is
		// tested, so any file at that path counts as downloaded.
		String fileName=IOUtil.GetInstance().GetFileNameByUrl(appUrl);
		String parentDir=IOUtil.GetInstance().GetAppDownloadDir();
		String filePath=parentDir+File.separator+fileName;
		
		return new File(filePath).exists();
	}
	
	/**
	 * start app upgrade
	 */
	private void startUpgradeActivity(String filePath){
		Log.v("zenvator", "startUpgradeActivity");
		// Failures to start the activity are logged and swallowed, so the worker thread carries on
		// to its finally block.
		try {
			Intent mIntent=new Intent(this, AppUpgradeActivity.class);
			// NEW_TASK is required because the activity is started from a Service context rather
			// than from an Activity.
			mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mIntent.putExtra(AppUpgradeActivity.KEY_APP_UPGRADE_FILE_PATH, filePath);
			startActivity(mIntent);
		} catch (Exception e) {
			Log.e(TAG, "startUpgradeActivity Exception",e);
		}
	}
	
	/**
	 * Set while a worker exists; startToDownload clears it in its finally block so that a later
	 * request can start a new one.
	 */
	private Thread downloadThread;
	
	private void readyToDownloadApp(String appUrl){
		appDownloadUrl=appUrl;
		downloadState=DownloadState.Init;
		
		//start a thread to download app
		if(downloadThread==null){
			downloadThread=new Thread(){
				@Override
				public void run() {
					downloadState=DownloadState.Downloading;
					startToDownload(appDownloadUrl);
					super.run();
				}
			};
			
			downloadState=DownloadState.Ready;
			downloadThread.start();
		}else{
			Log.w(TAG, "current App apk file downloading...");
		}
	}
	
	/**
	 * Runs on the worker thread; only an HTTP 200 response is saved, and any other status writes
	 * nothing before the finally block resets the state.
	 */
	private void startToDownload(String appUrl){
		
		try {
			
			HttpResponse response=null;
			HttpClient client=null;
			File tmpFile=null;
			File downloadFile=null;
			try {
				/**
				 * download
				 */
				HttpGet httpGet=new HttpGet(appUrl);
				client=new DefaultHttpClient();
				response=client.execute(httpGet);
				if(response!=null && response.getStatusLine().getStatusCode()==HttpURLConnection.HTTP_OK){
					InputStream instream = response.getEntity().getContent();
					String fileName=IOUtil.GetInstance().GetFileNameByUrl(appUrl);
					String newFileName=IOUtil.GetInstance().GetFileNamePrefix(fileName); 
					String filePath=IOUtil.GetInstance().GetAppDownloadDir()+File.separator+newFileName;
					String endFilePath=IOUtil.GetInstance().GetAppDownloadDir()+File.separator+fileName;
					tmpFile=new File(filePath);
					// A leftover temp file from an earlier attempt is removed before the new body
					// is written.
					if(tmpFile.exists()){
						tmpFile.delete();
					}
					
					FileOutputStream out = new FileOutputStream(tmpFile);
					// Copies in chunks of 1024*8 = 8192 bytes until read returns -1 at the end of
					// the stream.
					byte[] buffer = new byte[1024*8];
					int len = -1;
					while((len = instream.read(buffer)) != -1){
						out.write(buffer,0,len);
					}
					out.close(); 
					instream.close();
					downloadFile=new File(endFilePath);
					// Renaming only after the copy ends means the final path, which
					// checkWhetherToHasDownloaded tests, appears only once the whole body is
					// written.
					if(tmpFile.renameTo(downloadFile)){
						downloadState=DownloadState.Suc;
						startUpgradeActivity(endFilePath);
					}else{
						Log.e(TAG, "Download File Rename Failed");
						tmpFile.delete();
						downloadState=DownloadState.Fail;
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "download failed",e);
				
				// On any exception the temp file and any final file are both deleted, so a partial
				// download is not later taken as finished.
				if(tmpFile!=null && tmpFile.exists()){
					tmpFile.delete();
				}
				
				if(downloadFile!=null && downloadFile.exists()){
					downloadFile.delete();
				}
				
				downloadState=DownloadState.Fail;
			}
			
		}finally{
			// Setting Init and clearing downloadThread here, after Suc or Fail was recorded, lets
			// onStartCommand accept the next URL.
			checkWhetherToStopDownloadService();
			downloadState=DownloadState.Init;
			downloadThread=null;
		}
		
	}
	
}
