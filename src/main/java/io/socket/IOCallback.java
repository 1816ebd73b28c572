package io.socket;

import org.json.JSONObject;

/**
 * Callbacks of a SocketIO connection. onDisconnect follows a disconnect asked for by either side;
 * onReconnect follows a connection that dropped on its own and has to be made again.
 */
public interface IOCallback {
	void onMessage(JSONObject json, IOAcknowledge ack);

	void onMessage(String data, IOAcknowledge ack);

	void onError(SocketIOException socketIOException);

	void onDisconnect(Exception e);

	void onConnect();

	void on(String event, IOAcknowledge ack, Object... args);

	void onReconnect(Exception e);
}
