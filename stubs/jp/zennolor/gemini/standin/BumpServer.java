/*
 * Stand-in for the game's bump server (GeminiWebSocket.WS_URL, http://bump.example:3000, socket.io),
 * which is not to be had. It speaks the packets of the SocketIO stand-in (socket.io 0.9 packets, one
 * per line over TCP). Each client sends {user_id, lat, lng}; two different users whose messages come
 * within PAIR_WINDOW_MS of each other and lie within NEAR_METRES are paired, and each gets the event
 * "response" {status: "success", counterpart: <the other's user_id>}; a client left alone for
 * PAIR_WINDOW_MS gets counterpart -1, a message without those fields an error packet. The server
 * then disconnects the client.
 * Point the app at it with the system property gemini.host.bump.example=127.0.0.1:<port>.
 */
package jp.zennolor.gemini.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BumpServer {
	public static final long PAIR_WINDOW_MS = 5000;
	public static final double NEAR_METRES = 500;

	private static class Client {
		final Socket socket;
		int userId;
		double lat, lng;

		Client(Socket socket) {
			this.socket = socket;
		}

		synchronized void write(String packet) {
			try {
				OutputStream out = socket.getOutputStream();
				out.write((packet + "\n").getBytes("UTF-8"));
				out.flush();
			} catch (IOException e) {
				// the client has gone
			}
		}
	}

	private final ServerSocket server;
	private final List<Client> waiting = new ArrayList<Client>();
	private final Timer timer = new Timer("BumpServer", true);

	private BumpServer(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						final Client c = new Client(server.accept());
						Thread t = new Thread(new Runnable() {
							public void run() {
								serve(c);
							}
						});
						t.setDaemon(true);
						t.start();
					}
				} catch (IOException e) {
					// stopped
				}
			}
		}, "BumpServer");
		t.setDaemon(true);
		t.start();
	}

	public static BumpServer start(int port) {
		try {
			return new BumpServer(port);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public int port() {
		return server.getLocalPort();
	}

	public void stop() {
		timer.cancel();
		try {
			server.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void serve(Client c) {
		try {
			c.write("1::");
			BufferedReader in = new BufferedReader(new InputStreamReader(c.socket.getInputStream(), "UTF-8"));
			for (String line; (line = in.readLine()) != null;) {
				if (line.startsWith("0:")) {
					break;
				}
				if (line.startsWith("4:")) {
					try {
						JSONObject m = new JSONObject(line.split(":", 4)[3]);
						c.userId = m.getInt("user_id");
						c.lat = m.getDouble("lat");
						c.lng = m.getDouble("lng");
					} catch (Exception e) {
						c.write("7:::bad bump request " + line);
						break;
					}
					join(c);
				}
			}
		} catch (IOException e) {
			// the client has gone
		}
		synchronized (this) {
			waiting.remove(c);
		}
	}

	private synchronized void join(final Client c) {
		for (Client other : waiting) {
			if (other.userId != c.userId && metres(c, other) <= NEAR_METRES) {
				waiting.remove(other);
				answer(other, c.userId);
				answer(c, other.userId);
				return;
			}
		}
		waiting.add(c);
		timer.schedule(new TimerTask() {
			public void run() {
				synchronized (BumpServer.this) {
					if (waiting.remove(c)) {
						answer(c, -1);
					}
				}
			}
		}, PAIR_WINDOW_MS);
	}

	private static void answer(Client c, int counterpart) {
		try {
			JSONObject response = new JSONObject().put("status", "success").put("counterpart", counterpart);
			c.write("5:::" + new JSONObject().put("name", "response").put("args", new JSONArray().put(response)));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		c.write("0::");
		try {
			c.socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	private static double metres(Client a, Client b) {
		double dLat = Math.toRadians(b.lat - a.lat), dLng = Math.toRadians(b.lng - a.lng);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}
}
