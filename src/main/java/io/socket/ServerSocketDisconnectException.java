/*
 * SocketIOException for a disconnect that comes from the server side, built with a message and an
 * optional cause.
 */
package io.socket;

public class ServerSocketDisconnectException extends SocketIOException {

  private static final long serialVersionUID = -6557435428505514165L;

  public ServerSocketDisconnectException(String message) {
    super(message);
  }

  public ServerSocketDisconnectException(String message, Exception ex) {
    super(message, ex);
  }

}
