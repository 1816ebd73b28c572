/*
 * Base activity that listens for chat events from the shared connector manager for as long as it
 * is alive. It registers itself in onCreate and again in onRestart, and it removes itself both in
 * finish and in onDestroy. Every callback is an empty default, so a subclass overrides only the
 * events it needs.
 */
package org.brileno.lib;

import android.app.Activity;
import android.os.Bundle;

import org.brileno.lib.bean.CChatMessage;
import org.brileno.lib.bean.HistoryRecordModel;
import org.brileno.lib.http.model.AuthResult;
import org.brileno.lib.http.model.SendResult;
import org.brileno.lib.listener.OnCChatMessageListener;

public class CChatMessageMonitorActivity extends Activity implements
		OnCChatMessageListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// 注册消息监听器
		CChatConnectorManager manager = CChatConnectorManager.getManager(this);
		manager.registMessageListener(this);
	}

	@Override
	protected void onRestart()
	{
		// Registers again before super.onRestart, so the listener is in place when the activity
		// comes back from the stopped state.
		CChatConnectorManager.getManager(this).registMessageListener(this);
		super.onRestart();
	}

	@Override
	public void finish()
	{
		// Removal runs in finish as well as in onDestroy, so events stop as soon as the activity
		// starts to close.
		CChatConnectorManager.getManager(this).removeMessageListener(this);
		super.finish();
	}

	@Override
	protected void onDestroy()
	{
		CChatConnectorManager.getManager(this).removeMessageListener(this);
		super.onDestroy();
	}

	@Override
	public void onConnectionClosed()
	{
	}

	@Override
	public void onConnectionSuccessful()
	{
	}

	@Override
	public void onConnectionFailed(Exception ex)
	{
	}

	@Override
	public void onDisconnectSuccessful()
	{
	}

	@Override
	public void onDisconnectionFailed(Exception ex)
	{
	}

	@Override
	public void onExceptionCaught(Throwable exp)
	{
	}

	@Override
	public void onMessageReceived(CChatMessage msg)
	{
	}

	@Override
	public void onNetworkChanged(boolean isAvailable)
	{
	}

	@Override
	public void onAuthSuccessful(AuthResult reply)
	{
	}

	@Override
	public void onAuthFailed(Exception exp)
	{
	}

	@Override
	public void onReplyReceived(SendResult reply)
	{
	}

	@Override
	public void onSentSuccessful(SendResult reply)
	{
	}

	@Override
	public void onSentFailed(Exception ex, SendResult reply)
	{
	}

	@Override
	public void onGetHistorySuccessful(HistoryRecordModel csp)
	{
	}

	@Override
	public void onGetHistoryFailed(Exception ex)
	{
	}

	@Override
	public void onUploadFileProgressChanged(CChatMessage msg, int progress)
	{
	}

	@Override
	public boolean onUserLoggedInOnOtherDevice()
	{
		// The default answer is false; subclasses override this to give the manager a different
		// answer.
		return false;
	}
}
