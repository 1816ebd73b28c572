/*
 * Android service that holds the app-wide connector manager, creates all of its callback handlers
 * on creation, and passes send, history, connect and disconnect requests on to it. On creation it
 * publishes itself in _instance and, if a user id is stored in settings, connects at once;
 * onDestroy closes the manager and clears _instance. The running flag, the force-logout flag and
 * the last user id live in default shared preferences, so the static helpers can read them with
 * only a Context.
 */
package org.brileno.lib;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import org.brileno.lib.bean.CChatMessage;
import org.brileno.lib.util.SettingUtil;
import org.brileno.lib.util.StringUtil;

/**
 * Background service that owns the shared connector manager. It publishes itself through
 * _instance, which is how BrileNoClient reaches it.
 */
public class CChatConnectorService extends Service
{
	// constant
	private static final String PREF_IS_RUNNING = "BrileNoService_isRunning";
	/**
	 * Preference key for the flag read by isForceLogOut and written by setForceLogout.
	 */
	private static final String PREF_IS_FORCE_LOGOUT = "BrileNoService_isT";

	private static final String PREF_USER_ID = "BrileNoService_userId";

	/** tag */
	private static final String TAG = CChatConnectorService.class.getSimpleName();

	/** instance, global. only of one */
	public static CChatConnectorService _instance;

	/**
	 * Set once in onCreate; the instance methods null-check it and skip the call when it is
	 * missing, and sendMessage also logs an error in that case.
	 */
	private CChatConnectorManager manager;

	@Override
	public IBinder onBind(Intent arg0)
	{

		// No binding is offered; callers reach the service through the static _instance instead.
		return null;
	}

	@Override
	public void onCreate()
	{
		Log.d(TAG, "CChatConnectorService onCreate...");
		// Published first; BrileNoClient reads this field, but its calls also need the running
		// flag, which is only set later in onStartCommand.
		_instance = this;
		manager = CChatConnectorManager.getManager(getApplicationContext());
		// connection callback
		manager.createConnectionFailedHandler(); // 连接失败
		manager.createConnectionSucHandler(); // 连接成功
		manager.createDisconnectFailedHandler(); // 断开连接失败
		manager.createDisconnectSucHandler(); // 断开连接成功
		manager.createNetworkChangedHandler(); // 网络状态变化
		manager.createExceptionCaughtHandler(); // 抛出异常
		manager.createMessageReceivedHandler(); // 收到消息
		manager.createMessageSentFailedHandler(); // 消息发送失败
		manager.createMessageSentSuccessfulHandler(); // 消息发送成功
		manager.createReplyReceivedHandler(); // 消息回复
		manager.createAuthSucHandler(); // 身份验证成功
		manager.createAuthFailHandler(); // 身份验证失败
		manager.createHistoryMessageSucHandler(); // 获取历史记录成功
		manager.createHistoryMessageFailHandler(); // 获取历史记录失败
		manager.createUploadFileHandler(); // 上传文件回调
		manager.createUploadFileProgressHandler(); // 上传文件进度回调
		manager.createOnUserLoggedInFromOtherDeviceHandler(); // 用户在其他设备上登陆回调
		manager.createReconnectHandler(); // 重连功能回调

		// Reconnects automatically with the stored user id and server URL; the port is passed as
		// null, and an empty id skips the connect.
		String userId=SettingUtil.GetInstance().GetUserId(this);
		if(!StringUtil.IsEmpty(userId))
		{
			//连接CChat socket server 
			connect(userId, SettingUtil.GetInstance().GetServerUrl(this), null);
		}
	}

	public void stopServiceAndReleaseResource()
	{
		
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.d(TAG, "CChatConnectorService onStart...");

		// The running flag lives in preferences, so it outlives the process. BrileNoClient
		// rejects calls while it is false.
		if (!isRunning(this))
		{
			setRunning(true);
		}

		// START_STICKY asks Android to recreate the service after it is killed, and recreation
		// runs onCreate again, which includes the stored-user reconnect.
		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		Log.e(TAG, "CChatConnectorService onDestroy...");

		// The manager is closed before _instance is cleared, and the running flag is reset so that
		// BrileNoClient rejects any further calls.
		manager.close();
		if (isRunning(this))
		{
			setRunning(false);
		}

		_instance = null;

		super.onDestroy();
	}

	/**
	 * 发送消息
	 * 
	 * @param msg
	 */
	public void sendMessage(CChatMessage msg)
	{
		if (manager == null)
		{
			Log.e(TAG, "manager is null.");

			return;
		}
		manager.sendMessage(msg);

	}

	/**
	 * 是否连接到CChat服务器
	 * 
	 * @return
	 */
	public boolean isConnected()
	{
		return (null != manager && manager.isConnected());
	}

	/**
	 * 连接到CChat服务器
	 * 
	 * @param userId
	 *            输入的用户名
	 */
	public void connect(String userId, String hostname, String port)
	{
		if (manager != null)
		{
			// The id is saved before connecting, so getUserId returns it even if the connection
			// then fails.
			setUserId(userId);
			Log.d("++Tag++", "+++++CChatConnectorService++connect+++++++++");
			manager.connect(userId, hostname, port);
		}
	}

	/**
	 * 持久化到本程序全局
	 * 
	 * @param userId
	 *            用户名
	 */
	private void setUserId(String userId)
	{
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(CChatConnectorService.this
						.getApplicationContext());
		SharedPreferences.Editor edit = pref.edit();
		edit.putString(PREF_USER_ID, userId);
		// commit writes synchronously, so the value is already stored when this method returns.
		edit.commit();
	}

	/**
	 * 获取上次连接的用户名
	 * 
	 * @return
	 */
	public static String getUserId(Context ctx)
	{
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(ctx.getApplicationContext());
		// Returns an empty string when no id has ever been saved.
		String userId = pref.getString(PREF_USER_ID, "");
		return userId;
	}

	/**
	 * 标记服务 开启/关闭
	 * 
	 * @param running
	 */
	private void setRunning(boolean running)
	{
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(CChatConnectorService.this
						.getApplicationContext());
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean(PREF_IS_RUNNING, running);
		edit.commit();
	}

	/**
	 * 是否开启
	 * 
	 * @param ctx
	 * @return
	 */
	public static boolean isRunning(Context ctx)
	{
		// Defaults to false, so a fresh install reads as not running until onStartCommand has run.
		boolean isLive = PreferenceManager.getDefaultSharedPreferences(
				ctx.getApplicationContext()).getBoolean(PREF_IS_RUNNING, false);

		return isLive;
	}

	/**
	 * 是否强制退出
	 * 
	 * @param ctx
	 * @return
	 */
	public static boolean isForceLogOut(Context ctx)
	{
		boolean isLogout = PreferenceManager.getDefaultSharedPreferences(
				ctx.getApplicationContext()).getBoolean(PREF_IS_FORCE_LOGOUT, false);

		return isLogout;
	}

	/**
	 * 设置是否强制退出
	 * 
	 * @param ctx
	 * @param isForceLogout
	 */
	public static void setForceLogout(Context ctx, boolean isForceLogout)
	{
		// Unlike the other helpers this uses the given context directly rather than its
		// application context; both give the app's default preferences.
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean(PREF_IS_FORCE_LOGOUT, isForceLogout);
		edit.commit();
	}

	/**
	 * 获取历史记录
	 * 
	 * @param id
	 * @param type
	 *            "group"||"p2p"
	 * @param pageIndex
	 */

	public void getHistory(long id, String type, int pageIndex)
	{
		if (manager != null)
		{

			manager.getHistory(id, type, pageIndex);
		}

	}

	/**
	 * 断开连接
	 */
	public void disconnect()
	{
		if (null != manager)
		{
			manager.disconnect();

		}
	}

	/**
	 * 断开连接
	 */
	public void disconnect(boolean isClearUserInfo)
	{
		// The saved user info is cleared through SettingUtil before the manager disconnects.
		if (isClearUserInfo) {
			SettingUtil.GetInstance().SaveUserInfo(this, "");
		}
		disconnect();

	}
}
