/*
 * SocketIOException for a transport that is not supported, built with a message and an optional
 * cause.
 */
package io.socket;

public class UnSupportedTransportException extends SocketIOException {
  
  private static final long serialVersionUID = -5479780948766352072L;

  public UnSupportedTransportException(String msg){
    super(msg);
  }
  
  public UnSupportedTransportException(String msg, Exception exp){
    super(msg, exp);
  }
}
