/*
 * Stand-in for the socket.io 0.9 client (not served by any registry): a small working client with
 * the members GeminiWebSocket calls. It speaks socket.io 0.9 packets ("type:id:endpoint:data"), one
 * per line over a plain TCP connection rather than over a WebSocket: 1 connect, 0 disconnect,
 * 2 heartbeat (echoed), 3 text message, 4 JSON message, 5 event {"name","args"}, 7 error.
 * The host of the URL is mapped by the setting gemini.host.<host> (see HttpRequester.resolve).
 */
package jp.zennolor.gemini.io.socket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;

import jp.zennolor.gemini.io.api.HttpRequester;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketIO {
	private static final int CONNECT_TIMEOUT = 5000;

	private final URL url;
	private Socket socket;
	private volatile boolean connected;
	private volatile boolean closed;

	public SocketIO(String url) throws MalformedURLException {
		this.url = new URL(url);
	}

	/** Connects off the calling thread; every callback runs on the connection's thread. */
	public void connect(final IOCallback callback) {
		new Thread(new Runnable() {
			public void run() {
				try {
					URL target = new URL(HttpRequester.resolve(url.toString()));
					Socket s = new Socket();
					s.connect(new InetSocketAddress(target.getHost(), target.getPort() < 0 ? target.getDefaultPort() : target.getPort()), CONNECT_TIMEOUT);
					synchronized (SocketIO.this) {
						socket = s;
						if (closed) {
							s.close();
							return;
						}
					}
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
					for (String line; (line = in.readLine()) != null;) {
						if (!packet(line, callback)) {
							break;
						}
					}
					close();
					callback.onDisconnect();
				} catch (Exception e) {
					if (!closed) {
						close();
						callback.onError(new SocketIOException("socket.io connection failed", e));
					}
				}
			}
		}, "SocketIO").start();
	}

	/** Handles one packet; false when the server disconnects. */
	private boolean packet(String line, IOCallback callback) throws IOException, JSONException {
		String[] p = line.split(":", 4);
		String data = p.length > 3 ? p[3] : "";
		switch (Integer.parseInt(p[0])) {
			case 0:
				return false;
			case 1:
				connected = true;
				callback.onConnect();
				break;
			case 2:
				write("2::");
				break;
			case 3:
				callback.onMessage(data, null);
				break;
			case 4:
				callback.onMessage(new JSONObject(data), null);
				break;
			case 5:
				JSONObject event = new JSONObject(data);
				JSONArray a = event.optJSONArray("args");
				Object[] args = new Object[a == null ? 0 : a.length()];
				for (int i = 0; i < args.length; i++) {
					args[i] = a.get(i);
				}
				callback.on(event.getString("name"), null, args);
				break;
			case 7:
				close();
				callback.onError(new SocketIOException(data));
				return false;
		}
		return true;
	}

	public void send(JSONObject json) {
		try {
			write("4:::" + json);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private synchronized void write(String packet) throws IOException {
		OutputStream out = socket.getOutputStream();
		out.write((packet + "\n").getBytes("UTF-8"));
		out.flush();
	}

	public boolean isConnected() {
		return connected;
	}

	/** Closes the connection (callers are on the UI thread, so no packet is written: the server sees the end of the stream). */
	public void disconnect() {
		close();
	}

	private synchronized void close() {
		connected = false;
		closed = true;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
