/*
 * Static facade that forwards calls to the running CChatConnectorService through its published
 * _instance. Before forwarding, each action method checks that the instance exists and that the
 * persisted running flag is set, and throws a plain Exception otherwise. So the service must have
 * been created and must have passed through onStartCommand before any of these calls can succeed.
 */
package org.brileno.lib;

import android.content.Context;
import android.util.Log;

import org.brileno.lib.bean.CChatMessage;

public class BrileNoClient {
	
	/**
	 * Private constructor: the class is used only through its static methods.
	 */
	private BrileNoClient(){}
	/**
	 * 是否连接到CChat服务器
	 * @return
	 */
	public static boolean isConnect(){
		// Unlike the other methods this one never throws; it returns false when the service
		// instance is absent, and it does not look at the running flag.
		return CChatConnectorService._instance != null && CChatConnectorService._instance.isConnected();
	}
	
	
	/**
     * 获取历史记录
     * @param ctx
     * @param id
     * @param type "group"||"p2p"
     * @param pageIndex
     */
	public static void getHistory(Context ctx, long id, String type, int pageIndex) throws Exception{
		if (CChatConnectorService._instance == null || !CChatConnectorService.isRunning(ctx)) {
			throw new Exception("CChatConnectorService not start.");
		}
		CChatConnectorService._instance.getHistory(id,type,pageIndex);
	}
	
	/**
	 * 发送消息
	 * @param ctx
	 * @param msg
	 */
	public static void sendMessage(Context ctx, CChatMessage msg)throws Exception
	{
		if (CChatConnectorService._instance == null || !CChatConnectorService.isRunning(ctx)) {
			throw new Exception("CChatConnectorService not start.");
		}
		CChatConnectorService._instance.sendMessage(msg);
		
	}


    /**
     * 连接CChat服务器
     * @param ctx
     * @param userId
     * @param hostname
     * @param port
     */
	public static void connect(Context ctx, String userId, String hostname, String port) throws Exception
	{
		Log.d("++Tag++", "+++++CandyChatClient++connect+++++++++");
		// Both conditions must hold: the live instance from onCreate and the preference flag that
		// is set in the service's onStartCommand.
		if (CChatConnectorService._instance == null || !CChatConnectorService.isRunning(ctx)) {
			throw new Exception("CChatConnectorService not start.");
		}
	
		Log.d("++Tag++", "+++++CandyChatClient++connect+++222++++++");
		CChatConnectorService._instance.connect(userId, hostname, port);
	}
	
	/**
	 * 断开连接
	 * @param ctx
	 */
	public static void disconnect(Context ctx) throws Exception
	{
		if (CChatConnectorService._instance == null || !CChatConnectorService.isRunning(ctx)) {
			throw new Exception("CChatConnectorService not start.");
		}
		CChatConnectorService._instance.disconnect();
		
	}
   
}
