/*
 * Holds one Android Handler for each chat event, eighteen in all, each null until the subclass's
 * matching create method assigns it. Subclasses implement all eighteen create methods, and the
 * protected fields are visible to them and to this package.
 */
package org.brileno.lib.handler;

import android.os.Handler;

/**
 * 聊天事件回调Handler的容器，由CChatConnectorService在主线程上逐一创建。
 */
public abstract class CChatMessageEventHandlerContainer {
	protected Handler messageReceivedHandler;
	protected Handler connectionFailedHandler;
	protected Handler replyReceivedHandler;
	protected Handler messageSentSuccessfulHandler;
	protected Handler exceptionCaughtHandler;
	protected Handler messageSentFailedHandler;
	protected Handler connectionSucHandler;
	protected Handler disconnectFailedHandler;
	protected Handler disconnectSucHandler;
	protected Handler authSucHandler;
	protected Handler authFailHandler;
	protected Handler historyMessageSucHandler;
	protected Handler historyMessageFailHandler;
	protected Handler uploadFileHandler;
	protected Handler uploadProgressHandler;
	protected Handler onUserLoggedInFromOtherDeviceHandler;
	protected Handler networkChangedHandler;
	protected Handler reconnectHandler;

	/**
	 * No handler is made here; the create methods have to run before any field is used, or the
	 * field is null.
	 */
	public CChatMessageEventHandlerContainer() {
	}

	public abstract void createMessageReceivedHandler();

	public abstract void createConnectionFailedHandler();

	public abstract void createReplyReceivedHandler();

	public abstract void createMessageSentSuccessfulHandler();

	public abstract void createExceptionCaughtHandler();

	public abstract void createMessageSentFailedHandler();

	public abstract void createConnectionSucHandler();

	public abstract void createDisconnectFailedHandler();

	public abstract void createDisconnectSucHandler();

	public abstract void createAuthSucHandler();

	public abstract void createAuthFailHandler();

	public abstract void createHistoryMessageSucHandler();

	public abstract void createHistoryMessageFailHandler();

	public abstract void createUploadFileHandler();

	public abstract void createUploadFileProgressHandler();

	public abstract void createOnUserLoggedInFromOtherDeviceHandler();

	public abstract void createNetworkChangedHandler();

	public abstract void createReconnectHandler();
}
