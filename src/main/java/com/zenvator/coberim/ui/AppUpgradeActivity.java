/*
 * Asks the user to confirm installation of a downloaded APK whose path comes in as an intent
 * extra. init closes the activity when the path is empty or the file is missing. Otherwise it
 * records that the reminder was shown and opens a dialog the user cannot cancel. Confirming hands
 * the file to IOUtil for installation and then kills the app's own process, while declining only
 * closes the activity.
 */
package com.zenvator.coberim.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;

import com.zenvator.coberim.util.IOUtil;
import com.zenvator.coberim.util.SettingUtils;

import java.io.File;

import org.brileno.lib.util.StringUtil;

/**
 * app upgrade activity
 */
public class AppUpgradeActivity extends BaseActivity {

	private static final String TAG="AppUpgradeActivity";
	/**
	 * Extra key AppUpgradeService uses to pass the full path of the saved APK.
	 */
	public static final String KEY_APP_UPGRADE_FILE_PATH="key_app_upgrade_file_path";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// An empty layout serves only as a backdrop behind the dialog.
		setContentView(new RelativeLayout(this));
		
		init();
	}
	
	private String appUpgradeFilePath=null;
	private void init(){
		
		Log.v("zenvator", "startUpgradeActivity init..");
		
		Intent startIntent=getIntent();
		if(startIntent!=null){
			if(startIntent.hasExtra(KEY_APP_UPGRADE_FILE_PATH)){
				appUpgradeFilePath=startIntent.getStringExtra(KEY_APP_UPGRADE_FILE_PATH);
			}
		}
		
		if(StringUtil.IsEmpty(appUpgradeFilePath)){
			finish();
		}else{
			File appUpgradeFile=new File(appUpgradeFilePath);
			
			if(appUpgradeFile!=null && appUpgradeFile.exists()){
				
				showUpgradeDialog();
			}else{
				Log.e(TAG, "appUpgradeFile not exist:path->"+appUpgradeFilePath);
				finish();
			}
		}
		
	}
	
	

	private void showUpgradeDialog(){
		
		//save app show upgrade reminder info
		SettingUtils.getInstance(this).SaveShowAppUpgradeRemInfo(this);
		
		final String message="有新的版本，您需要升级么？";
		final String title="宇信通";
		
		//begin upgrade
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setTitle(title);
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.v("nanoha", "Install upgrade apk:"+appUpgradeFilePath);
				// The install request is made first and the process is killed right after, ending
				// the running app.
				IOUtil.GetInstance().InstallApk(AppUpgradeActivity.this, appUpgradeFilePath);
				dialog.dismiss();
				
				//exit the app
				android.os.Process.killProcess(android.os.Process.myPid());
				
				finish();
			}
		});
		
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		// Back presses and outside touches cannot close it, so the user must pick one of the two
		// buttons.
		builder.setCancelable(false);
		final AlertDialog upgradeDialog=builder.create();
		
		upgradeDialog.show();
	}
}
