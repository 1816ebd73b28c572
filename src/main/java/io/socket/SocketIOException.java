package io.socket;

/**
 * Base of the socket.io errors handed to IOCallback.onError and onReconnect.
 */
public class SocketIOException extends Exception {
	private static final long serialVersionUID = 1L;

	public SocketIOException(String message) {
		super(message);
	}

	public SocketIOException(String message, Exception ex) {
		super(message, ex);
	}
}
