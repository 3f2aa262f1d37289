/*
 * Stand-in for the socket.io 0.9 client's SocketIOException (the client is not served by any
 * registry).
 */
package jp.zennolor.gemini.io.socket;

public class SocketIOException extends Exception {
	public SocketIOException(String message) {
		super(message);
	}

	public SocketIOException(String message, Throwable cause) {
		super(message, cause);
	}
}
