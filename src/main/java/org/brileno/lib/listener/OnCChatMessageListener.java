/*
 * Callbacks for connection, authentication, messaging, history and upload events; failures arrive
 * as exceptions and results as model objects.
 */
package org.brileno.lib.listener;

import org.brileno.lib.bean.CChatMessage;
import org.brileno.lib.bean.HistoryRecordModel;
import org.brileno.lib.http.model.AuthResult;
import org.brileno.lib.http.model.SendResult;

/**
 * 应用监听聊天服务器事件的接口，由CChatConnectorManager回调。
 */
public interface OnCChatMessageListener {
	void onConnectionClosed();

	void onConnectionSuccessful();

	void onConnectionFailed(Exception exception);

	void onDisconnectSuccessful();

	void onDisconnectionFailed(Exception exception);

	void onExceptionCaught(Throwable exception);

	void onMessageReceived(CChatMessage message);

	/**
	 * true when a network is available, false when it has been lost.
	 */
	void onNetworkChanged(boolean isExistsNetwork);

	void onAuthSuccessful(AuthResult authResult);

	void onAuthFailed(Exception exception);

	void onReplyReceived(SendResult replyResult);

	void onSentSuccessful(SendResult sentResult);

	/**
	 * Receives both the error and the SendResult of the message that failed.
	 */
	void onSentFailed(Exception exception, SendResult sentResult);

	void onGetHistorySuccessful(HistoryRecordModel history);

	void onGetHistoryFailed(Exception exception);

	void onUploadFileProgressChanged(CChatMessage msg, int progress);

	/**
	 * @return true when this listener handled the forced logout, so later listeners are skipped
	 */
	boolean onUserLoggedInOnOtherDevice();
}
