/*
 * Base fragment activity that subscribes to chat connector events and keeps itself in
 * CoberIMApplication.aliveActivities while it lives. It offers the same reusable progress dialog
 * and empty listener callbacks as BaseFragment. Registration happens in onCreate and again in
 * onRestart. Removal runs in both finish() and onDestroy, so whichever comes first unregisters the
 * activity and the second repeats the removal.
 */
package com.zenvator.coberim.ui;

import android.app.ProgressDialog;
import android.os.Bundle;

import com.zenvator.coberim.CoberIMApplication;

import org.brileno.lib.CChatConnectorManager;
import org.brileno.lib.bean.CChatMessage;
import org.brileno.lib.bean.HistoryRecordModel;
import org.brileno.lib.http.model.AuthResult;
import org.brileno.lib.http.model.SendResult;
import org.brileno.lib.listener.OnCChatMessageListener;

public class BaseFragmentActivity extends FinalFragmentActivity implements OnCChatMessageListener {

	private ProgressDialog progressDialog;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		CChatConnectorManager.getManager(this).registMessageListener(this);
		// Adds this activity to the application-wide list; the removals in finish and onDestroy
		// undo it.
		CoberIMApplication.aliveActivities.add(this);
	}
	
	@Override
	protected void onRestart() {
		
		// Registers again when the activity returns from being stopped, before super.onRestart
		// runs.
		CChatConnectorManager.getManager(this).registMessageListener(this);
		super.onRestart();
	}
	
	@Override
	public void finish() {
		// Unregisters as soon as finish is called, so chat events stop reaching an activity that
		// is closing.
		CChatConnectorManager.getManager(this).removeMessageListener(this);
		CoberIMApplication.aliveActivities.remove(this);
		super.finish();
	}
	
	@Override
	protected void onDestroy() {
		// The dialog is dismissed before super.onDestroy so it does not outlive the activity's
		// window.
		hideProgressDialog();
		CChatConnectorManager.getManager(this).removeMessageListener(this);
		CoberIMApplication.aliveActivities.remove(this);
		super.onDestroy();
	}
	
	/**
	 * 显示progress Dialog
	 */
	public void showProgressDialog(String title,String content){
		if(progressDialog==null){
			// Indeterminate and not cancelable, so the back key cannot close it and callers must
			// call hideProgressDialog.
			progressDialog=ProgressDialog.show(BaseFragmentActivity.this, title, content,true, false);
		}else{
			progressDialog.setTitle(title);
			progressDialog.setMessage(content);
		}
		
		// Shows the dialog again only when it is hidden and the activity is not finishing.
		if(progressDialog!=null && !progressDialog.isShowing() && !isFinishing()){
			progressDialog.show();
		}
	}
	
	public void hideProgressDialog(){
		if(progressDialog!=null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}
	@Override
	public void onConnectionClosed() {	}

	@Override
	public void onConnectionSuccessful() {	}

	@Override
	public void onConnectionFailed(Exception exception) {	}

	@Override
	public void onDisconnectSuccessful() {	}

	@Override
	public void onDisconnectionFailed(Exception exception) {	}

	@Override
	public void onAuthSuccessful(AuthResult authResult) {	}

	@Override
	public void onAuthFailed(Exception exception) {	}

	@Override
	public void onExceptionCaught(Throwable exception) {	}

	@Override
	public void onMessageReceived(CChatMessage message) {	}

	@Override
	public void onReplyReceived(SendResult replyResult) {	}

	@Override
	public void onSentSuccessful(SendResult sentResult) {	}

	@Override
	public void onSentFailed(Exception exception, SendResult sentResult) {	}

	@Override
	public void onNetworkChanged(boolean isExistsNetwork) {	}

	@Override
	public void onGetHistorySuccessful(HistoryRecordModel history) {	}

	@Override
	public void onGetHistoryFailed(Exception exception) {	}

	@Override
	public void onUploadFileProgressChanged(CChatMessage msg, int progress) {	}

	@Override
	public boolean onUserLoggedInOnOtherDevice() {
		// Default answer for the logged-in-elsewhere event; subclasses override it to return true.
		return false; 
	}
	
}
