/*
 * Base activity that, while alive, registers itself as a message listener on the chat connector
 * manager and keeps itself in the application's list of live activities. Registration is repeated
 * on restart and undone in both finish() and onDestroy(). It also holds one reusable progress
 * dialog and gives empty defaults for every listener callback, so subclasses override only what
 * they use.
 */
package com.zenvator.coberim.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.zenvator.coberim.CoberIMApplication;

import org.brileno.lib.CChatConnectorManager;
import org.brileno.lib.bean.CChatMessage;
import org.brileno.lib.bean.HistoryRecordModel;
import org.brileno.lib.http.model.AuthResult;
import org.brileno.lib.http.model.SendResult;
import org.brileno.lib.listener.OnCChatMessageListener;

public class IMBaseActivity extends Activity implements OnCChatMessageListener {

	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// registMessageListener
		CChatConnectorManager.getManager(this).registMessageListener(this);
		CoberIMApplication.aliveActivities.add(this);
	}

	@Override
	protected void onRestart() {
		// in case while the phone to be sleep, and not to receive the message,
		// the executed after resumed
		CChatConnectorManager.getManager(this).registMessageListener(this);

		super.onRestart();
	}

	@Override
	public void finish() {
		// removeMessageListener
		CChatConnectorManager.getManager(this).removeMessageListener(this);
		// Removal happens both here and in onDestroy, so an activity destroyed by the system
		// without finish() is still unregistered and dropped from the list.
		CoberIMApplication.aliveActivities.remove(this);
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// removeMessageListener
		hideProgressDialog();
		CChatConnectorManager.getManager(this).removeMessageListener(this);
		CoberIMApplication.aliveActivities.remove(this);
		super.onDestroy();
	}

	public void showProgressDialog(String title, String content) {
		if (progressDialog == null) {
			// Created once, indeterminate and not cancelable by the user; later calls reuse it and
			// only change its title and message.
			progressDialog = ProgressDialog.show(this, title, content, true, false);
		} else {
			progressDialog.setTitle(title);
			progressDialog.setMessage(content);
		}

		// Not shown while the activity is finishing, which avoids putting a dialog on an activity
		// that is on its way out.
		if (!progressDialog.isShowing() && !isFinishing()) {
			progressDialog.show();
		}

	}

	public void hideProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * The listener callbacks from here down are empty defaults for subclasses to override.
	 */
	@Override
	public void onConnectionClosed() {

	}

	@Override
	public void onConnectionSuccessful() {

	}

	@Override
	public void onConnectionFailed(Exception ex) {

	}

	@Override
	public void onDisconnectSuccessful() {

	}

	@Override
	public void onDisconnectionFailed(Exception ex) {

	}

	@Override
	public void onAuthSuccessful(AuthResult authResult) {

	}

	@Override
	public void onAuthFailed(Exception ex) {

	}

	@Override
	public void onExceptionCaught(Throwable ex) {

	}

	@Override
	public void onMessageReceived(CChatMessage message) {

	}

	@Override
	public void onReplyReceived(SendResult replyResult) {

	}

	@Override
	public void onSentSuccessful(SendResult sentResult) {

	}

	@Override
	public void onSentFailed(Exception ex, SendResult sentResult) {

	}

	@Override
	public void onNetworkChanged(boolean isExistsNetwork) {

	}

	@Override
	public void onGetHistorySuccessful(HistoryRecordModel histroyModel) {

	}

	@Override
	public void onGetHistoryFailed(Exception ex) {

	}

	@Override
	public boolean onUserLoggedInOnOtherDevice() {
		// By default reports false to the connector when a login on another device is signalled.
		return false;
	}

	@Override
	public void onUploadFileProgressChanged(CChatMessage message, int progress) {

	}

}
