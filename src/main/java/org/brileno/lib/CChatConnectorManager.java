/*
 * Keeps one socket.io connection to the chat server for the stored user. It authenticates each
 * time the socket connects and turns named server events into Android Handler messages, which fan
 * out to the registered OnCChatMessageListener callbacks. Connect, history requests and sends run
 * on a small thread pool, and their results come back later as server events. Incoming chat
 * messages are saved through MessageDBHandler and acknowledged to the server, then handed to
 * listeners or broadcast, depending on whether the app is in the foreground. Errors, disconnects
 * and network changes all lead into one reconnect path. That path needs the force-logout flag
 * clear, no pending device change and a non-empty stored user id, and it waits on reconnectHandler
 * before calling connect again.
 */
package org.brileno.lib;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.zenvator.coberim.db.MessageDBHandler;
import com.zenvator.coberim.db.MessageDBHandler.ProcessResultType;
import com.zenvator.coberim.util.SettingUtils;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import java.net.MalformedURLException;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.brileno.lib.bean.CChatMessage;
import org.brileno.lib.bean.CChatMessageEvent;
import org.brileno.lib.bean.CChatMessageReceiveComparator;
import org.brileno.lib.bean.IMMessage;
import org.brileno.lib.constant.ConfigConstant;
import org.brileno.lib.exception.DeviceNotBindException;
import org.brileno.lib.handler.CChatMessageEventHandlerContainer;
import org.brileno.lib.http.model.AuthResult;
import org.brileno.lib.http.model.HistoryMessageModel;
import org.brileno.lib.http.model.ReplyBody;
import org.brileno.lib.http.model.SendResult;
import org.brileno.lib.listener.OnCChatMessageListener;
import org.brileno.lib.util.SettingUtil;
import org.brileno.lib.util.StringUtil;
import org.brileno.lib.util.Util;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * socket.io
 * <p/>
 * 与CChat的服务器进行交互的连接类，提供对CCHat服务器的连接和交互方法。
 * <p/>
 */
@SuppressLint("HandlerLeak")
public class CChatConnectorManager extends CChatMessageEventHandlerContainer {

    /**
     * 该实例对象的log标签
     */
    private static final String TAG = CChatConnectorManager.class.getSimpleName();

    /**
     * 该应用上下文信息
     */
    private Context context = null;

    /**
     * socket.io的连接器，提供socket.io的连接，异常处理，消息接收等功能的支持。
     */
    private SocketIO connector;

    /**
     * Application监听消息事件的接口集合
     * <p/>
     * 框架封装，由框架外部注册实现，框架内部回调。
     */
    public static Vector<OnCChatMessageListener> cchatMessageListenerList = new Vector<OnCChatMessageListener>();

    /**
     * The shared instance. Socket callbacks, pool tasks and Handlers all read and write its
     * connector field, which is set to null whenever the connection is dropped.
     */
    static CChatConnectorManager manager;

    /**
     * Creates the instance on the first call only. The context given then is kept for the
     * instance's whole life, and the context passed on later calls is ignored.
     */
    public static CChatConnectorManager getManager(Context context) {
        if (manager == null) {
            manager = new CChatConnectorManager(context);
        }
        return manager;
    }

    /**
     * Runs connect, getHistory and sendMessage work off the caller's thread. The
     * LinkedBlockingQueue has no bound, so a ThreadPoolExecutor never grows past its core size
     * here: at most two tasks run at once and the rest wait in queue.
     */
    private ThreadPoolExecutor sendExecutor = null;

    /**
     * Work queue behind sendExecutor. disposeSelf clears it and sets it to null.
     */
    private BlockingQueue<Runnable> queue = null;

    private CChatConnectorManager(Context context) {
        this.context = context;

        queue = new LinkedBlockingQueue<Runnable>();
        // Core size 2, maximum 3, and a 10 second idle keep-alive for threads above the core size.
        // With the unbounded queue above, only the core threads are ever started.
        sendExecutor = new ThreadPoolExecutor(2, 3,
                10, TimeUnit.SECONDS,
                queue);
    }

    /**
     * Sets force-logout before disconnecting, so a later onDisconnect or onError callback reaches
     * checkWhetherToNeedReconnect and is refused instead of starting a reconnect. After this call
     * sendExecutor is null, so connect, getHistory and sendMessage must not be called on this
     * instance again.
     */
    public void disposeSelf(){
        CChatConnectorService.setForceLogout(context,true);

        disconnect();

        // Pending tasks are dropped before shutdownNow, so queued sends and connects that have not
        // started never run.
        queue.clear();
        queue = null;

        try {
            sendExecutor.shutdownNow();
        }catch (Exception e){
            e.printStackTrace();
        }

        sendExecutor = null;
    }

    @Override
    public void createMessageReceivedHandler() {
        // Handler() with no arguments binds to the Looper of the thread that creates it, so each
        // create*Handler method must run on a thread with a Looper. handleMessage then runs on
        // that thread. The bundle key "message" must match the one parseMoreMsgJson uses when it
        // posts here.
        messageReceivedHandler = new Handler() {

            public void handleMessage(Message msg) {
                CChatMessage body = (CChatMessage) msg.getData().getSerializable("message");
                Log.d("MsgHandler", "messageReceivedHandler receive Message->" + (body == null ? "" : body.toString()));

                // Listeners are called in the order left by the sort in registMessageListener.
                for (OnCChatMessageListener listener : cchatMessageListenerList) {
                    listener.onMessageReceived(body);
                }
            }
        };
    }

    @Override
    public void createConnectionFailedHandler() {
        connectionFailedHandler = new Handler() {
            public void handleMessage(Message msg) {
                Log.e("MsgHandler", "connectionFailedHandler receive Message");
                // Key "e" is filled by readyToNotificationConnectionFail with the exception thrown
                // inside a connect task.
                Exception e = (Exception) msg.getData().getSerializable("e");
                for (OnCChatMessageListener listener : cchatMessageListenerList) {
                    listener.onConnectionFailed(e);
                }
            }

        };
    }

    @Override
    public void createReplyReceivedHandler() {
        replyReceivedHandler = new Handler() {

            public void handleMessage(Message msg) {
                Log.e("MsgHandler", "replyReceivedHandler receive Message");
                // The CHAT_MESSAGE_DELIVERED branch posts here under key "reply". It sends the
                // same SendResult that it also sends to messageSentSuccessfulHandler.
                SendResult replyObj = (SendResult) msg.getData().getSerializable("reply");
                for (OnCChatMessageListener listener : cchatMessageListenerList) {
                    listener.onReplyReceived(replyObj);
                }
            }

        };
    }

    @Override
    public void createMessageSentSuccessfulHandler() {
        messageSentSuccessfulHandler = new Handler() {

            public void handleMessage(Message msg) {
                Log.d("MsgHandler", "messageSentSuccessfulHandler receive Message");
                // Key "body" is filled by the CHAT_MESSAGE_DELIVERED branch in on().
                SendResult sentObj = (SendResult) msg.getData().getSerializable("body");
                for (OnCChatMessageListener listener : cchatMessageListenerList) {
                    listener.onSentSuccessful(sentObj);
                }
            }

        };
    }

    @Override
    public void createExceptionCaughtHandler() {
        exceptionCaughtHandler = new Handler() {
            public void handleMessage(Message msg) {
                Log.e("MsgHandler", "exceptionCaughtHandler receive Message");
                Throwable e = (Throwable) msg.getData().getSerializable("e");
                // The try wraps the whole loop. A listener that throws is logged, but the
                // listeners after it are not called for this message.
                try {
                    for (OnCChatMessageListener listener : cchatMessageListenerList) {
                        listener.onExceptionCaught(e);
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }

        };
    }

    @Override
    public void createMessageSentFailedHandler() {
        messageSentFailedHandler = new Handler() {
            public void handleMessage(Message msg) {
                Log.e("MsgHandler", "messageSentFailedHandler receive Message");
                Exception e = (Exception) msg.getData().getSerializable("e");
                // The bundle carries only the exception put there by sendMessage, so listeners
                // always receive null as the SendResult.
                SendResult sent = null;
                for (OnCChatMessageListener listener : cchatMessageListenerList) {
                    listener.onSentFailed(e, sent);
                }
            }

        };
    }


    /**
     * Callback for every connection opened by getConnectInstance. Both plain onMessage variants do
     * nothing; all server data is handled as named events in on().
     */
    private IOCallback ioCallback = new IOCallback() {
        @Override
        public void onMessage(JSONObject json, IOAcknowledge ack) {
        }

        @Override
        public void onMessage(String data, IOAcknowledge ack) {
        }

        @Override
        public void onError(SocketIOException socketIOException) {
            Log.e(TAG, "onErrorCallBack:Error", socketIOException);
            // The old connector is invalidated and the field cleared. Afterwards isConnected()
            // sees null and reports the manager as disconnected.
            if (connector != null) {
                connector.setInvalidConnection();
            }
            connector = null;

            System.gc();

            // No reconnect is tried without an active network. onNetworkChanged starts one when
            // the network comes back.
            if (!netWorkAvailable()) {
                Log.e(TAG, "onErrorCallBack 无网络，不执行断线重连");
            } else {
                if (isConnected()) {
                    Log.v(TAG, "onErrorCallBack 已经连接，不需要重连");
                } else {
                    //未登录或者已经下线
                    String userId = SettingUtil.GetInstance().GetUserId(context);
                    // A reconnect needs a stored user id. For example, after disconnect(true) has
                    // saved an empty id, an error here only logs that the user is offline.
                    if (!StringUtil.IsEmpty(userId)) {
                        Log.v(TAG, "==============onErrorCallBack 执行重连=========");
                        checkWhetherToNeedReconnect();
                    } else {
                        Log.v(TAG, "==============onErrorCallBack 已经下线，不执行重连=========");
                    }
                }
            }
        }

        @Override
        public void onDisconnect(Exception e) {
            Log.e(TAG, "onDisconnectCallBack");
            if (connector != null) {
                connector.setInvalidConnection();
            }
            connector = null;

            System.gc();

            // The id read here is the telephone number from SettingUtils, not SettingUtil's stored
            // id. It is copied back into SettingUtil so that readyToReconnectToServer, which reads
            // SettingUtil.GetUserId, finds a user to reconnect.
            String userId = SettingUtils.getInstance(context).getTelephoneNumber();
            if (!StringUtil.IsEmpty(userId)) {
                SettingUtil.GetInstance().SaveUserInfo(context, userId);
            }

            Log.v(TAG, "==============onDisconnectCallBack=========userId:" + userId);
            // With a number present the normal reconnect checks run. With none, listeners get
            // onDisconnectSuccessful through disconnectSucHandler.
            if (!StringUtil.IsEmpty(userId)) {
                checkWhetherToNeedReconnect();
            } else {
                readyToSendDisconnectSucMsg();
            }
        }

        @Override
        public void onConnect() {
            // The auth packet is sent as soon as the socket opens, and listeners get
            // onConnectionSuccessful right away. Connection success does not mean the user is
            // authenticated; that result arrives later as USER_AUTHENTICATION_RESULT.
            String uid = SettingUtil.GetInstance().GetUserId(context);
            Log.v("AuthManager", "auth->userId" + uid);
            connector.emit(CChatMessageEvent.USER_AUTHENTICATION_EVENT.getValue(), getMsgJsonForAuth(uid));
            connectionSucHandler.sendEmptyMessage(0);
        }

        @Override
        public void on(String event, IOAcknowledge ack, Object... args) {
            // Event names are compared with CChatMessageEvent values ignoring case. Names that
            // match none of the branches are ignored. Each branch reads its payload from args[0].
            if (event == null) {
                Log.e(TAG, "onEvent event is null.");
                return;
            }
            if (event.equalsIgnoreCase(CChatMessageEvent.USER_AUTHENTICATION_RESULT.getValue())) {
                Log.v(TAG, "onUserAuthenticationResultCallBack:Json->" + String.valueOf(args[0]));
                String resultDes = "result null.";
                if (args[0] == null) {
                    resultDes = "result null.";
                } else {
                    resultDes = args[0].toString();
                }

                Log.d(TAG, "authority:result->" + resultDes);
                JSONObject obj = null;
                AuthResult result = null;
                Exception exception = null;
                try {
                    // A null payload makes obj.toString() throw, and a payload that is not a
                    // JSONObject makes the cast throw. Either way the exception is kept and result
                    // stays null, so the finally block takes the auth-failed branch.
                    obj = (JSONObject) args[0];

                    String json = obj.toString();
                    Gson gson = new Gson();
                    result = gson.fromJson(json, AuthResult.class);
                } catch (Exception e) {
                    exception = e;
                } finally {
                    // The outcome is chosen in finally, so every auth result leads to exactly one
                    // of three outcomes. An authed result goes to authSucHandler. A change-device
                    // result closes the socket and reports DeviceNotBindException. Anything else
                    // is reported as failed and auth is retried.
                    if (result != null && result.isAuthed()) {

                        // The server's user tel takes the place of the stored id when the result
                        // carries a user. A pending device-change uid is cleared once auth
                        // succeeds on this device.
                        String currUid = SettingUtil.GetInstance().GetUserId(context);
                        String deviceUid = currUid;
                        if (result.getUser() != null) {
                            deviceUid = result.getUser().getTel();
                        }

                        if (SettingUtil.GetInstance().isChangeNewDevice(context, deviceUid)) {
                            SettingUtil.GetInstance().SaveNewDeviceUid(context, "");
                        }

                        Message msg = authSucHandler.obtainMessage();
                        msg.getData().putSerializable("body", result);
                        authSucHandler.sendMessage(msg);
                    } else if (result != null && result.isChangeDevice()) {
                        // The uid is saved before closing. checkWhetherToNeedReconnect and
                        // getMsgJsonForAuth both ask isChangeNewDevice about this user, so the
                        // saved uid decides whether they reconnect and what changeDevice flag is
                        // sent.
                        String currUid = SettingUtil.GetInstance().GetUserId(context);
                        String deviceUid = currUid;
                        if (result.getUser() != null) {
                            deviceUid = result.getUser().getTel();
                        }
                        SettingUtil.GetInstance().SaveNewDeviceUid(context, deviceUid);

                        close();

                        Message msg = authFailHandler.obtainMessage();
                        msg.getData().putSerializable("e", new DeviceNotBindException());
                        authFailHandler.sendMessage(msg);
                    } else {
                        // readyToSendAuthFailed blocks this callback thread for 2 seconds before
                        // it re-sends auth.
                        readyToSendAuthFailed(exception);
                    }
                }


            } else if (event.equalsIgnoreCase(CChatMessageEvent.CHAT_MESSAGE_RECEIVED.getValue())) {

                JSONArray desJsonArray;
                // Normalises the payload: an array is used as is, and a single object is wrapped
                // into a one-element array. Null or any other type drops the event.
                if (args[0] != null && args[0] instanceof JSONArray) {
                    desJsonArray = (JSONArray) args[0];
                } else if (args[0] != null && args[0] instanceof JSONObject) {
                    desJsonArray = new JSONArray();
                    desJsonArray.put(args[0]);
                } else {
                    return;
                }

                int des_count = desJsonArray.length();
                JSONObject msgJson = null;
                for (int i = 0; i < des_count; i++) {
                    try {
                        // An element that is not a JSON object ends the loop, so later messages in
                        // the same batch are neither stored nor acknowledged.
                        msgJson = desJsonArray.getJSONObject(i);
                    } catch (JSONException e) {
                        Log.e(TAG, "parse server msg to jsonArray error.", e);
                        return;
                    }
                    if (msgJson != null) {
                        parseMoreMsgJson(msgJson);
                    }

                    try {
                        // Sleeps 300 ms after each message, so a batch of 10 holds this callback
                        // for about 3 seconds.
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            } else if (event.equalsIgnoreCase(CChatMessageEvent.CHAT_MESSAGE_DELIVERED.getValue())) {
                // The delivery receipt is posted to messageSentSuccessfulHandler first and then to
                // replyReceivedHandler, so listeners get both onSentSuccessful and onReplyReceived
                // for one server event.
                SendResult result = new Gson().fromJson(String.valueOf(args[0]), SendResult.class);
                Message sent = messageSentSuccessfulHandler.obtainMessage();
                sent.getData().putSerializable("body", result);
                messageSentSuccessfulHandler.sendMessage(sent);
                Message reply = replyReceivedHandler.obtainMessage();
                reply.getData().putSerializable("reply", result);
                replyReceivedHandler.sendMessage(reply);
            } else if (event.equalsIgnoreCase(CChatMessageEvent.CHAT_HISTORY_DELIVERED.getValue())) {
                try {
                    Message msg = historyMessageSucHandler.obtainMessage();
                    // Gson parse errors are caught below and reported through
                    // historyMessageFailHandler under key "e".
                    msg.getData().putSerializable("messages", new Gson().fromJson(String.valueOf(args[0]), HistoryMessageModel.class));
                    historyMessageSucHandler.sendMessage(msg);
                } catch (Exception e) {
                    Message msg = historyMessageFailHandler.obtainMessage();
                    msg.getData().putSerializable("e", e);
                    historyMessageFailHandler.sendMessage(msg);
                }
            } else if (event.equalsIgnoreCase(CChatMessageEvent.USER_LOGGED_IN_FROM_OTHER_DEVICE.getValue())) {
                Log.v(TAG, "onUserLoggedInFromOtherDeviceCallBack->" + args[0].toString());

                //设置强制下线
                CChatConnectorService.setForceLogout(context,true);

                close();

                //有监听者时通过handler通知，否则广播通知下线状态
                if (onUserLoggedInFromOtherDeviceHandler != null && cchatMessageListenerList != null && cchatMessageListenerList.size() > 0) {
                    Message msg = onUserLoggedInFromOtherDeviceHandler.obtainMessage();
                    onUserLoggedInFromOtherDeviceHandler.sendMessage(msg);
                } else {
                    Intent mIntent = new Intent("com.zenvator.coberim.action.USER_LOGGED_IN_FROM_OTHER_DEVICE");
                    context.sendBroadcast(mIntent);
                }
            }
        }

        @Override
        public void onReconnect(Exception e) {
            // Drops the current connector and builds a new one through connect right away, without
            // the 3 second delay that startReconnect applies.
            if (connector != null) {
                connector.setInvalidConnection();
            }
            connector = null;
            readyToReconnectToServer();
        }
    };

    /**
     * Broadcast action used when no foreground listener can take a new message. The message itself
     * is sent as the "message" extra.
     */
    static final String NEW_MSG_ACTION = "org.brileno.lib.message.RECEIVED";

    /**
     * Schedules a reconnect only when the user was not forced offline and no device change is
     * pending for the stored user. Both refusals only log.
     */
    private void checkWhetherToNeedReconnect() {
        boolean isForceLogout = CChatConnectorService.isForceLogOut(context);
        Log.v(TAG, "==============checkWhetherToNeedReconnect=========isForceLogout:" + isForceLogout);
        if (!isForceLogout) {
            String userId = SettingUtil.GetInstance().GetUserId(context);
            boolean isChangeDevice = SettingUtil.GetInstance().isChangeNewDevice(context, userId);
            if (!isChangeDevice) {
                startReconnect();
            } else {
                Log.v(TAG, "==============checkWhetherToNeedReconnect=========正在绑定设备，拒绝重连");
            }
        } else {
            Log.v(TAG, "==============checkWhetherToNeedReconnect=========被强制下线，拒绝重连");
        }
    }

    /**
     * Clears the connector and tells listeners the disconnect finished, through
     * disconnectSucHandler.
     */
    private void readyToSendDisconnectSucMsg() {
        connector = null;
        disconnectSucHandler.sendEmptyMessage(0);
    }

    /**
     * Takes one server message through ReplyBody, CChatMessage and IMMessage into the local
     * database. The save result decides whether the server gets a receipt and whether the app is
     * told.
     */
    private void parseMoreMsgJson(JSONObject obj) {
        ReplyBody reply = null;
        try {
            if (obj == null) {
                reply = null;
            } else {
                String json = obj.toString();
                Gson gson = new Gson();
                reply = gson.fromJson(json, ReplyBody.class);
            }
        } catch (Exception e) {
            Log.e(TAG, "onMessageReceiveCallBack exception.", e);
        }

        // Gson errors above are only logged, which leaves reply null, so a message that cannot be
        // parsed is skipped without any receipt.
        if (reply == null) {
            Log.e(TAG, "parse reply is null.");
            return;
        }
        CChatMessage chatMessage = new CChatMessage();
        chatMessage.copyValue(reply);

        ProcessResultType type = ProcessResultType.None;
        try {
            IMMessage imMessage = new IMMessage();
            imMessage.copyValue(context, chatMessage);
            Log.d("++Tag++","+++++++++chatMessage+++++++++"+chatMessage.getContent());
            // If saving throws, the method returns here with no receipt sent to the server.
            type = MessageDBHandler.getInstance(context).saveMessage(imMessage);
        } catch (Exception e) {
            Log.e(TAG, "Failed to save Message to DB.", e);
            return;
        }

        //如果保存至本地数据库成功，则回执致服务器
        if (type == ProcessResultType.Suc || type == ProcessResultType.Ignore) {

            String mid = chatMessage.getMid();
            if (!StringUtil.IsEmpty(mid)) {

                if (connector != null) {
                    JSONArray array = new JSONArray();
                    array.put(mid);

                    // Receipt payload shape is {"ids":["<mid>"]}. It is skipped when the mid is
                    // empty or the connector has already been dropped.
                    JSONObject desJson = new JSONObject();
                    try {
                        desJson.put("ids", array);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    connector.emit(CChatMessageEvent.CHAT_MESSAGE_DID_RECEIVED.getValue(), desJson);
                    Log.d(TAG, "onMessageReceiveCallBack:send did receive->" + desJson.toString());
                }

            }

            // An Ignore result is acknowledged but is neither handed to listeners nor broadcast.
            if (type != ProcessResultType.Ignore) {
                //应用在前台且有监听者时通过handler通知，否则广播通知应用对消息进行处理
                try {
                    // Listeners get the message through the Handler only when at least one is
                    // registered and the app's package owns the top activity. In every other case
                    // it is broadcast with NEW_MSG_ACTION.
                    if (!(cchatMessageListenerList.isEmpty()) && !isInBackground()) {
                        Log.d(TAG, "onMessageReceiveCallBack handler.");
                        Message msg = messageReceivedHandler.obtainMessage();
                        msg.getData().putSerializable("message", chatMessage);
                        messageReceivedHandler.sendMessage(msg);
                    } else {
                        Log.d(TAG, "onMessageReceiveCallBack broadCast");
                        Intent intent = new Intent();
                        intent.setAction(NEW_MSG_ACTION);
                        intent.putExtra("message", chatMessage);
                        context.sendBroadcast(intent);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Notify Foreground app refresh page exception.");
                }


            }
        } else if (type == ProcessResultType.Fail) {
            Log.e(TAG, "Failed to save message.", new Throwable("Failed to save Message into DataBase."));
        }
    }


    /**
     * 通知应用服务器自动登录失败
     *
     * @param e
     */
    private void readyToSendAuthFailed(Exception e) {
        // When e is null no "e" key is set, so the handler reads null and listeners get
        // onAuthFailed(null).
        Message msg = authFailHandler.obtainMessage();
        if (e != null) {
            msg.getData().putSerializable("e", e);
        }
        authFailHandler.sendMessage(msg);

        try {
            // Blocks the calling socket callback for 2 seconds before auth is retried.
            Thread.sleep(2000);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        readyToRepeatAuth();
    }

    /**
     * While the socket is still connected, re-sends auth for the stored user; without a connection
     * it schedules a reconnect. Each failed result comes back here, so a server that keeps
     * rejecting gets a new auth packet about every 2 seconds.
     */
    private void readyToRepeatAuth() {
        Log.e(TAG, "readyToRepeatAuth...");
        if (isConnected()) {
            String userId = SettingUtil.GetInstance().GetUserId(context);
            if (!StringUtil.IsEmpty(userId)) {
                connector.emit(CChatMessageEvent.USER_AUTHENTICATION_EVENT.getValue(), getMsgJsonForAuth(userId));
            } else {
                Log.e(TAG, "readyToRepeatAuth...Exception=>userId is empty.");
            }
        } else {
            Log.e(TAG, "readyToRepeatAuth: connector is null.==> execute reconnect.");
            startReconnect();
        }
    }

    /**
     * 注册消息监听类
     *
     * @param listener
     */
    public void registMessageListener(OnCChatMessageListener listener) {
        // Duplicates are found with equals through contains. The Vector is re-sorted with
        // CChatMessageReceiveComparator after each add, and that order is the dispatch order for
        // every handler.
        if (!cchatMessageListenerList.contains(listener)) {
            cchatMessageListenerList.add(listener);
            Collections.sort(cchatMessageListenerList, new CChatMessageReceiveComparator(this.context));
        }
    }


    public void close() {
        disconnect();
    }


    /**
     * 判断聊天服务器连接状态，提供给外部类判断服务器的连接状态。
     * <p/>
     * 注意：连接状态指连接器连接服务器状态，不表示权限是否通过。
     *
     * @return
     */
    public boolean isConnected() {
        // Null after any error, disconnect or reconnect callback, so this is false until
        // getConnectInstance has made a new connector and it has connected.
        return connector != null && connector.isConnected();
    }

    /**
     * 注销消息监听类
     *
     * @param listener
     */
    public void removeMessageListener(OnCChatMessageListener listener) {
        // Matches by runtime class, not identity: every registered listener of the same class as
        // the argument is removed. For example, two instances of one listener class both go. The
        // i-- keeps the index right after remove shifts later elements down.
        for (int i = 0; i < cchatMessageListenerList.size(); i++) {
            if (listener.getClass() == cchatMessageListenerList.get(i).getClass()) {
                cchatMessageListenerList.remove(i);
                i--;
            }
        }
    }

    //-----------------------------onConnectionSuccessful--------------------------
    @Override
    public void createConnectionSucHandler() {
        // onConnect posts here as soon as the socket opens, before the auth result is known.
        connectionSucHandler = new Handler() {
            public void handleMessage(Message msg) {
                for (OnCChatMessageListener listener : cchatMessageListenerList) {
                    listener.onConnectionSuccessful();
                }
            }
        };
    }

    //------------------------onDisconnectionFailed-----------------------------

    @Override
    public void createDisconnectFailedHandler() {
        disconnectFailedHandler = new Handler() {
            public void handleMessage(Message msg) {
                Exception e = (Exception) msg.getData().getSerializable("e");
                for (OnCChatMessageListener listener : cchatMessageListenerList) {
                    listener.onDisconnectionFailed(e);
                }
            }

        };
    }

    //-------------------onDisconnectionSuccessful---------------
    @Override
    public void createDisconnectSucHandler() {
        // readyToSendDisconnectSucMsg posts here when a disconnect happens with no telephone
        // number stored.
        disconnectSucHandler = new Handler() {
            public void handleMessage(Message msg) {
                for (OnCChatMessageListener listener : cchatMessageListenerList) {
                    listener.onDisconnectSuccessful();
                }
            }

        };
    }


    /**
     * 与聊天服务器连接的方法，保存连接的用户id，聊天服务器的地址，端口号
     *
     * @param userId
     * @param hostname
     * @param port
     */
    public void connect(final String userId, final String hostname, final String port) {
        // The work runs on the pool. An explicit connect clears force-logout first, so reconnects
        // are allowed again after a forced logout. An empty userId is only logged. Any exception
        // is reported to listeners and a reconnect is scheduled.
        sendExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean isForceLogout = CChatConnectorService.isForceLogOut(context);
                    if (isForceLogout) {
                        CChatConnectorService.setForceLogout(context, false);
                    }

                    if (StringUtil.IsEmpty(userId)) {
                        Log.e(TAG, "connect Exception==>", new NullPointerException("userId is null."));
                    } else {
                        String serverUrl = getServerUrl(hostname, port);
                        getConnectInstance(serverUrl, userId);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "connect Exception.", e);
                    readyToNotificationConnectionFail(e);
                    startReconnect();
                }
            }
        });
    }

    /**
     * 分别通知应用connection Fail
     *
     * @param e
     */
    private void readyToNotificationConnectionFail(Exception e) {
        // If the handler was never created, the failure is only logged.
        if (connectionFailedHandler != null) {
            Message msg = connectionFailedHandler.obtainMessage();
            msg.getData().putSerializable("e", e);
            connectionFailedHandler.sendMessage(msg);
        } else {
            Log.e(TAG, "readyToNotificationConnectionFail:connectionFailedHandler is null.");
        }
    }

    /**
     * Synchronized on the manager, so two queued connect tasks running on the pool's two threads
     * cannot both find no connection and each open a socket.
     */
    private synchronized void getConnectInstance(String serverUrl, String userId) {
        // On a live socket it only re-sends auth. When the given user differs from the stored one,
        // that user and the URL are saved first, which switches the account without reconnecting.
        if (isConnected()) {
            String currUid = SettingUtil.GetInstance().GetUserId(context);
            if (!currUid.equalsIgnoreCase(userId)) {
                SettingUtil.GetInstance().SaveUserInfo(context, userId);
                SettingUtil.GetInstance().SaveServerUrl(context, serverUrl);
            } else {
                Log.v(TAG, "getConnectInstance .. ignore.");
                Log.v("getConnectInstance", "auth->userId" + userId);
            }
            connector.emit(CChatMessageEvent.USER_AUTHENTICATION_EVENT.getValue(), getMsgJsonForAuth(userId));
        } else {
            SettingUtil.GetInstance().SaveUserInfo(context, userId);
            SettingUtil.GetInstance().SaveServerUrl(context, serverUrl);

            // A new socket is opened here, and its auth packet is sent later from onConnect using
            // the user id saved just above.
            connector = new SocketIO();
            try {

                connector.connect(serverUrl, ioCallback);
            } catch (MalformedURLException e) {
                // A bad URL is only logged: no failure is reported to listeners and no reconnect
                // is scheduled from here.
                Log.e(TAG, "getConnectInstance MalformedURLException", e);
            }
        }
    }

    /**
     * Examples: ("host", "3000") gives "host:3000". ("host", null) gives "host". (null, "3000")
     * ignores the port and returns ConfigConstant.GetServerHostUrl(). readyToReconnectToServer
     * passes the stored full URL with a null port, so that URL is reused unchanged.
     */
    private String getServerUrl(String hostName, String port) {
        StringBuffer buff = new StringBuffer();
        if (!StringUtil.IsEmpty(hostName)) {
            buff.append(hostName);
            if (!StringUtil.IsEmpty(port)) {
                buff.append(":").append(port);
            }
        }
        return (buff.length() == 0 ? ConfigConstant.GetServerHostUrl() : buff.toString());
    }


    /**
     * 生成登陆验证包。
     *
     * @param uid
     * @return
     */
    protected JSONObject getMsgJsonForAuth(String uid) {
        // Packet shape is {"tel":uid, "device":{"os":"Android","token":<device sn>,"uuid":<device
        // id>}, "changeDevice":bool}. A null or empty uid is replaced by
        // CChatConnectorService.getUserId.
        Log.v("AuthManager", "auth->userId:" + uid);
        JSONObject obj = new JSONObject();
        try {
            uid = (uid == null ? "" : uid);

            if ("".equalsIgnoreCase(uid)) {
                uid = CChatConnectorService.getUserId(context);
            }

            obj.put("tel", uid);
            JSONObject deviceObj = new JSONObject();
            deviceObj.put("os", "Android");
            deviceObj.put("token", Util.GetInstance().GetDeviceSn(context));
            deviceObj.put("uuid", Util.GetInstance().GetDeviceID(context));

            obj.put("device", deviceObj);

            boolean isChangeDevice = SettingUtil.GetInstance().isChangeNewDevice(context, uid);
            obj.put("changeDevice", isChangeDevice);
            //true是更换新设备；false不是更新新设备
        } catch (JSONException e) {
            // A JSONException is only logged, and the object built so far is still returned.
            Log.e(TAG, "getMsgJsonForAuth Exception", e);
        }
        Log.v("acme", "getMsgJsonForAuth json:" + obj.toString());

        return obj;
    }

    //************************authSucc***************************
    @Override
    public void createAuthSucHandler() {
        authSucHandler = new Handler() {

            public void handleMessage(Message msg) {
                // Key "body" is filled by the authed branch of the auth result handler.
                AuthResult result = (AuthResult) msg.getData().getSerializable("body");
                for (OnCChatMessageListener listener : cchatMessageListenerList) {
                    listener.onAuthSuccessful(result);
                }
            }

        };
    }

    //************************authFailed***************************
    @Override
    public void createAuthFailHandler() {
        authFailHandler = new Handler() {

            public void handleMessage(Message msg) {
                Exception exception = (Exception) msg.getData().getSerializable("e");
                // Each listener is guarded on its own, so one throwing does not stop the rest. The
                // exception may be null, a parse error, or DeviceNotBindException.
                for (int i = 0; i < cchatMessageListenerList.size(); i++) {
                    try {
                        OnCChatMessageListener listener = cchatMessageListenerList.get(i);

                        if (listener != null) {
                            listener.onAuthFailed(exception);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "createAuthFailed Exception. handler", e);
                    }
                }

            }

        };
    }

    /**
     * Only sends the request. The pages arrive later as CHAT_HISTORY_DELIVERED. A missing
     * connection or JSON error goes to historyMessageFailHandler instead.
     */
    public void getHistory(final long id, final String type, final int pageIndex) {
        sendExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!isConnected()) {
                        throw new SocketIOException("not connected.");
                    }
                    JSONObject obj = new JSONObject();
                    obj.put("id", id);
                    obj.put("type", type);
                    obj.put("pageIndex", pageIndex);
                    connector.emit(CChatMessageEvent.CHAT_HISTORY_EVENT.getValue(), obj);
                } catch (Exception e) {
                    Message msg = historyMessageFailHandler.obtainMessage();
                    msg.getData().putSerializable("e", e);
                    historyMessageFailHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * 发送消息，服务器以chat-message-delivered回复。
     */
    public void sendMessage(final CChatMessage message) {
        // The message goes through Gson to a JSON string and then into a JSONObject for emit. Any
        // failure, including no connection, reaches listeners as onSentFailed.
        sendExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!isConnected()) {
                        throw new SocketIOException("not connected.");
                    }
                    connector.emit(CChatMessageEvent.CHAT_MESSAGE_EVENT.getValue(), new JSONObject(new Gson().toJson(message)));
                } catch (Exception e) {
                    Message msg = messageSentFailedHandler.obtainMessage();
                    msg.getData().putSerializable("e", e);
                    messageSentFailedHandler.sendMessage(msg);
                }
            }
        });
    }

    //**************************history********
    @Override
    public void createHistoryMessageSucHandler() {
        historyMessageSucHandler = new Handler() {

            public void handleMessage(Message msg) {
                HistoryMessageModel history = (HistoryMessageModel) msg.getData().getSerializable("messages");
                Log.d(TAG, "historyMessageSucHandler:history->" + history);

                for (OnCChatMessageListener listener : cchatMessageListenerList) {
                    // ToHistoryRecordModel is called once for each listener, so each gets its own
                    // converted result.
                    listener.onGetHistorySuccessful(history.ToHistoryRecordModel(context));
                }
            }

        };
    }


    //**************************history********
    @Override
    public void createHistoryMessageFailHandler() {
        historyMessageFailHandler = new Handler() {

            public void handleMessage(Message msg) {
                Exception exception = (Exception) msg.getData().getSerializable("e");
                for (OnCChatMessageListener listener : cchatMessageListenerList) {
                    listener.onGetHistoryFailed(exception);
                }
            }

        };
    }

    //*********************上传文件****************************
    @Override
    public void createUploadFileHandler() {
        uploadFileHandler = new Handler() {

            // Upload results posted here are not passed on to listeners.
            public void handleMessage(Message msg) {
            }

        };
    }

    //*********************上传文件****************************
    @Override
    public void createUploadFileProgressHandler() {
        uploadProgressHandler = new Handler() {

            public void handleMessage(Message msg) {
                CChatMessage message = null;
                int progress = 0;
                try {
                    message = (CChatMessage) msg.getData().getSerializable("message");
                    // Progress comes from arg1. A missing or unreadable message means no callback
                    // at all.
                    progress = msg.arg1;
                } catch (Exception e) {
                    message = null;
                    Log.e(TAG, "uploadFileHandler get message error.", e);
                }
                if (message != null) {
                    for (OnCChatMessageListener listener : cchatMessageListenerList) {
                        // Clamped at the top only: 150 becomes 100, while negative values pass
                        // through unchanged.
                        listener.onUploadFileProgressChanged(message, (progress > 100 ? 100 : progress));
                    }
                }
            }

        };
    }

    @Override
    public void createOnUserLoggedInFromOtherDeviceHandler() {
        onUserLoggedInFromOtherDeviceHandler = new Handler() {
            public void handleMessage(Message msg) {
                for (OnCChatMessageListener listener : cchatMessageListenerList) {
                    try {
                        // Stops at the first listener that returns true, so later listeners in
                        // sorted order are not called. An exception from one listener is logged
                        // and the loop goes on.
                        boolean hasChecked = listener.onUserLoggedInOnOtherDevice();

                        if (hasChecked) {
                            break;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "onUserLoggedInFromOtherDeviceHandler", e);
                    }
                }
            }
        };
    }

    /**
     * Looks only at the most recent task. It returns true when no task is reported or when that
     * task's top activity belongs to another package.
     */
    public boolean isInBackground() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasksInfo = am.getRunningTasks(1);
        return (tasksInfo.size() <= 0) || (!context.getPackageName().equals(tasksInfo.get(0).topActivity.getPackageName()));
    }

    public void onNetworkChanged(NetworkInfo info) {
        // Without a running service instance, network changes are ignored entirely, including the
        // listener notification.
        if (CChatConnectorService._instance == null) {
            Log.e("MsgHandler", "onNetworkChanged Service is null.");
            return;
        }
        Log.e("MsgHandler", "onNetworkChanged receive Message");

        boolean isExistsNetwork = false;
        if (info != null && info.isAvailable()) {
            isExistsNetwork = true;
        }

        if (isExistsNetwork) {
            boolean isForceLogout = CChatConnectorService.isForceLogOut(context);
            if (!isForceLogout) {
                try {
                    // Blocks the caller for 2 seconds, and startReconnect adds its own 3 second
                    // delay, so the new connection starts about 5 seconds after the network
                    // returns.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                startReconnect();
            }
        } else {
            // Losing the network closes the socket. The onDisconnect or onError that follows
            // cannot reconnect while no network is active.
            close();
        }

        // Listeners are told only while the app's package owns the top activity.
        if (!isInBackground()) {
            Message msg = networkChangedHandler.obtainMessage();
            msg.getData().putBoolean("network", isExistsNetwork);
            networkChangedHandler.sendMessage(msg);
        }
    }

    public boolean netWorkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = connectivityManager.getActiveNetworkInfo();
        // True whenever an active network exists. onNetworkChanged instead checks isAvailable on
        // the NetworkInfo it receives.
        return net != null;
    }

    @Override
    public void createNetworkChangedHandler() {
        networkChangedHandler = new Handler() {
            public void handleMessage(Message msg) {
                Log.w("MsgHandler", "networkChangedHandler receive msg");
                boolean isExistsNetwork = msg.getData().getBoolean("network");
                for (OnCChatMessageListener listener : cchatMessageListenerList) {
                    listener.onNetworkChanged(isExistsNetwork);
                }
                // The base Handler.handleMessage does nothing.
                super.handleMessage(msg);
            }
        };
    }

    @Override
    public void createReconnectHandler() {
        // Receives the delayed what=0 message that startReconnect posts.
        reconnectHandler = new Handler() {
            public void handleMessage(Message msg) {
                Log.e("MsgHandler", "reconnectHandler receive msg");
                readyToReconnectToServer();
                super.handleMessage(msg);
            }
        };
    }

    private void readyToReconnectToServer() {
        if (!netWorkAvailable()) {
            Log.e(TAG, "readyToReconnectToServer 无网络，不执行断线重连");
        } else {
            Log.e(TAG, "receive reconnect notification.-- connector is null.");
            String userId = SettingUtil.GetInstance().GetUserId(context);
            if (!StringUtil.IsEmpty(userId)) {
                // The stored full server URL is passed as the hostname with a null port, and
                // connect clears force-logout before connecting.
                connect(userId, SettingUtil.GetInstance().GetServerUrl(context), null);
            }
        }
    }

    /**
     * 通知自己需要进行重连
     */
    private void startReconnect() {
        if (reconnectHandler != null) {
            Log.e(TAG, "receive reconnect notification.--user reconnectHandler");
            // Removing any pending what=0 message first collapses several reconnect triggers
            // within 3 seconds into one attempt, made 3 seconds after the last trigger.
            reconnectHandler.removeMessages(0);
            reconnectHandler.sendEmptyMessageDelayed(0, 3000);
        } else {
            // Without a handler, the reconnect runs at once on the current thread, and only while
            // the service instance exists.
            if (CChatConnectorService._instance != null) {
                readyToReconnectToServer();
            } else {
                Log.e(TAG, "receive reconnect notification.-- service is null.");
            }
        }
    }

    public void disconnect() {
        // Does nothing when not connected. Otherwise the rest of the teardown is left to the
        // onDisconnect callback.
        if (isConnected()) {
            connector.disconnect();
        }
    }

    public void readyToSwitchAccount() {
        // The account's telephone number becomes the stored user id. When connected, auth is
        // re-sent on the same socket; otherwise the id is only stored for the next connect.
        String userId = SettingUtils.getInstance(context).getTelephoneNumber();
        SettingUtil.GetInstance().SaveUserInfo(context, userId);

        if (isConnected()) {
            connector.emit(CChatMessageEvent.USER_AUTHENTICATION_EVENT.getValue(), getMsgJsonForAuth(userId));
        }
    }

    public void disconnect(boolean isClear) {
        if (isClear) {
            // Clears the stored user id before disconnecting, so paths that read
            // SettingUtil.GetUserId find no user.
            SettingUtil.GetInstance().SaveUserInfo(context, "");
        }
        disconnect();
    }

}
