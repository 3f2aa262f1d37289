/*
 * Stand-in for the socket.io 0.9 client (not served by any registry). Skeleton: filled in by the
 * bump work.
 */
package jp.zennolor.gemini.io.socket;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class SocketIO {
	private final URL url;

	public SocketIO(String url) throws MalformedURLException {
		this.url = new URL(url);
	}

	public void connect(IOCallback callback) {
	}

	public void send(JSONObject json) {
	}

	public boolean isConnected() {
		return false;
	}

	public void disconnect() {
	}
}
