/*
 * Builds a new socket.io-client Socket on each connect, forcing a fresh manager, and turns its
 * events into IOCallback calls. Once setInvalidConnection sets invalid, every listener returns
 * without calling back, so a replaced connection cannot reach the caller. emit and disconnect do
 * nothing before connect.
 */
package io.socket;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * One socket.io connection, handing on to io.socket:socket.io-client. The client's own
 * reconnection is off: the caller reconnects through IOCallback.onReconnect and onDisconnect.
 */
public class SocketIO {

	private Socket socket;
	private volatile boolean invalid;

	public SocketIO() {
	}

	public void connect(String url, final IOCallback callback) throws MalformedURLException {
		IO.Options options = new IO.Options();
		options.forceNew = true;
		options.reconnection = false;
		try {
			socket = IO.socket(new URI(url), options);
		} catch (URISyntaxException e) {
			// A URI syntax error is thrown as MalformedURLException to fit the declared signature.
			throw new MalformedURLException(e.getMessage());
		}
		socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				if (!invalid) {
					callback.onConnect();
				}
			}
		});
		socket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				if (!invalid) {
					// The first event argument becomes the HandshakeException cause only when it
					// is an Exception.
					Exception cause = args.length > 0 && args[0] instanceof Exception ? (Exception) args[0] : null;
					callback.onError(new HandshakeException("connect error " + url, cause));
				}
			}
		});
		socket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				if (invalid) {
					return;
				}
				String reason = args.length > 0 ? String.valueOf(args[0]) : "";
				// Client and server disconnects end in onDisconnect, with a null cause for the
				// client; ping timeout and any other reason go to onReconnect.
				if ("io client disconnect".equals(reason)) {
					callback.onDisconnect(null);
				} else if ("io server disconnect".equals(reason)) {
					callback.onDisconnect(new ServerSocketDisconnectException(reason));
				} else if ("ping timeout".equals(reason)) {
					callback.onReconnect(new HeartBeatTimeOutException(reason, null));
				} else {
					callback.onReconnect(new SocketIOException(reason));
				}
			}
		});
		socket.onAnyIncoming(new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				if (invalid || args.length == 0) {
					return;
				}
				String event = String.valueOf(args[0]);
				// args[0] is the event name; ("message", "hi") gives onMessage("hi", null), a bare
				// "message" with no data goes to on, and no acknowledgement is ever passed.
				Object[] data = Arrays.copyOfRange(args, 1, args.length);
				if ("message".equals(event) && data.length > 0 && data[0] instanceof JSONObject) {
					callback.onMessage((JSONObject) data[0], null);
				} else if ("message".equals(event) && data.length > 0) {
					callback.onMessage(String.valueOf(data[0]), null);
				} else {
					callback.on(event, null, data);
				}
			}
		});
		socket.connect();
	}

	public void emit(String event, Object... args) {
		if (socket != null) {
			socket.emit(event, args);
		}
	}

	public void disconnect() {
		if (socket != null) {
			socket.disconnect();
		}
	}

	public boolean isConnected() {
		return !invalid && socket != null && socket.connected();
	}

	/**
	 * Drops this connection without further callbacks.
	 */
	public void setInvalidConnection() {
		// The flag is set first, so events raised while listeners are removed and the socket
		// closes are ignored.
		invalid = true;
		if (socket != null) {
			socket.off();
			socket.offAnyIncoming();
			socket.close();
		}
	}
}
