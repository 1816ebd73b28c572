/*
 * Timeout subtype for missed heartbeats; its only constructor takes a message and a cause.
 */
package io.socket;

public class HeartBeatTimeOutException extends TimeOutException {
	private static final long serialVersionUID = -6512778697103739704L;

	public HeartBeatTimeOutException(String message, Exception e) {
		super(message, e);
	}
}
