package jp.zennolor.gemini.io.socket;

import org.json.JSONObject;

/**
 * This is the one and only interface that tells you about
 * Socket.IO connection status, messages and exception.
 */
public interface IOCallback {

	/**
	 * When socket.io connected
	 */
	public void onConnect();

	/**
	 * When get JSON message from server.
	 * 
	 * @param data data to read
	 * @param ack feedback
	 */
	public void onMessage(JSONObject data, IOAcknowledge ack);

	/**
	 * When get string message from server.
	 * 
	 * @param data data string
	 * @param ack feedback
	 */
	public void onMessage(String data, IOAcknowledge ack);

	/**
	 * Socket.IO tell you the typical message in the form of JSON, including message name, and an packet of data.
	 * 
	 * @param event event name
	 * @param ack feedback
	 * @param args argument list
	 */
	public void on(String event, IOAcknowledge ack, Object... args);

	/**
	 * When socket.io disconnected.
	 */
	public void onDisconnect();

	/**
	 * When socket.io get errors
	 * 
	 * @param socketIOException error object
	 */
	public void onError(SocketIOException socketIOException);
}
