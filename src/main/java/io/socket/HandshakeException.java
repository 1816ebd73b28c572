/*
 * Exception for a failed handshake, built with a message and an optional cause; extends
 * SocketIOException.
 */
package io.socket;

public class HandshakeException extends SocketIOException {
	
	private static final long serialVersionUID = -3534954327086502832L;

	public HandshakeException(String message) {
		super(message);
	}
	
	public HandshakeException(String message, Exception ex){
	    super(message, ex);
	}
}
