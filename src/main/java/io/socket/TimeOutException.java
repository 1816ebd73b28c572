/*
 * SocketIOException for timeouts; its only constructor takes a message and a cause.
 */
package io.socket;

public class TimeOutException extends SocketIOException {
	
	private static final long serialVersionUID = 4740007196252476988L;

	public TimeOutException(String message, Exception e) {
		super(message, e);
	}
	
}
