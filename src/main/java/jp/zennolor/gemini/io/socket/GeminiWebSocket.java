/*
 * Opens a Socket.IO connection, sends the user's id and position once connected, and turns the
 * server's "response" event into an "ack_bump" broadcast. The broadcast's int extra is the
 * counterpart id: 0 on error, failure or timeout, and -1 when a successful response carries a
 * negative id. A daemon timer disconnects and broadcasts 0 if the socket is still connected ten
 * seconds later.
 */
package jp.zennolor.gemini.io.socket;

import android.content.Intent;

import java.net.MalformedURLException;
import java.util.Timer;
import java.util.TimerTask;

import jp.zennolor.gemini.logic.GeminiApp;

import org.json.JSONException;
import org.json.JSONObject;

public class GeminiWebSocket{

	public static final String WS_URL = "http://bump.example:3000";

	private static final String TAG = GeminiWebSocket.class.getSimpleName();
	
	private SocketIO client = null;
	
	private static GeminiWebSocket instance = null;
	
	protected static final String WEBSOCKET_RESPONSE = "response";

	public GeminiWebSocket(){
		// Each construction overwrites the static instance, so getInstance returns the most
		// recently created object, or null before any exists.
		instance = this;
	}
	
	public static GeminiWebSocket getInstance(){
		return instance;
	}

	public void connectToWebSocketServer(){
		try {
			client = new SocketIO(WS_URL);
			client.connect(new IOCallback() {
				
				@Override
				public void onMessage(JSONObject message, IOAcknowledge ack) {
				}
				
				@Override
				public void onMessage(String data, IOAcknowledge ack) {
				}
				
				@Override
				public void onError(SocketIOException socketIOException) {
					// Errors report 0 on the same "ack_bump" action that a failed response uses,
					// so receivers handle a single failure value.
					Intent intent = new Intent();
					intent.setAction("ack_bump");
					intent.putExtra("ack_bump", 0);
					GeminiApp.appContext().sendBroadcast(intent);
					socketIOException.printStackTrace();
				}
				
				@Override
				public void onDisconnect() {
				}
				
				@Override
				public void onConnect() {
					JSONObject request = new JSONObject();
					try {
						request.put("user_id", GeminiApp.getMyData().userID);
						// The E6 values are integer millionths of a degree, so dividing by 1E6
						// gives decimal degrees as a double; for example, 35681236 becomes
						// 35.681236.
						request.put("lat", GeminiApp.getMyData().geoLocation.getLatitudeE6() / 1E6);
						request.put("lng", GeminiApp.getMyData().geoLocation.getLongitudeE6() / 1E6);
						client.send(request);
					} catch (JSONException e) {
						e.printStackTrace();
					}	
				}
				
				@Override
				public void on(String event, IOAcknowledge ack, Object... args) {
					int counterpartId = 0;
					Intent intent = null;
					if (event.equals(WEBSOCKET_RESPONSE)){
						// Disconnecting on the response also makes the timeout task see
						// isConnected as false, so it skips its own failure broadcast.
						client.disconnect();
						intent = new Intent();
						intent.setAction("ack_bump");
						if(args!=null) {
							JSONObject response = (JSONObject) args[0];
							if (response != null) {
								try {
									String status = response.getString("status");
									// optInt gives 0 when "counterpart" is absent, while a missing
									// "status" throws and ends in the catch with 0. For example,
									// {"status":"success","counterpart":-5} broadcasts -1, and
									// {"status":"error","counterpart":42} broadcasts 0.
									counterpartId = response.optInt("counterpart");

									if(status.equals("success")) {
										if (counterpartId < 0) {
											counterpartId = -1;
										} 
									} else {
										counterpartId = 0;
									}

								} catch (JSONException e) {
									counterpartId = 0;
									e.printStackTrace();
								}
							}
						}
					}
					// Events other than "response" leave intent null, so nothing is broadcast for
					// them.
					if (intent != null) {
						intent.putExtra("ack_bump", counterpartId);
						GeminiApp.appContext().sendBroadcast(intent);
					}
				}
			});
			
			// Give up after 10 seconds if still connected without a response
			Timer _timer = new Timer(true);
			// The timer thread is a daemon, so it does not keep the process alive, and the task
			// runs once, 10000 ms after connect is called.
			TimerTask _timerTask = new TimerTask() {
				
				@Override
				public void run() {
					if(client.isConnected()){
						client.disconnect();
						
						Intent intent = new Intent();
						intent.setAction("ack_bump");
						intent.putExtra("ack_bump", 0);
						GeminiApp.appContext().sendBroadcast(intent);
					}
					
				}
			};
			_timer.schedule(_timerTask, 10000);
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void disconnectWebSocket() {
		// The null check covers a call made before connectToWebSocketServer, or after the SocketIO
		// constructor threw.
		if (client != null)
			client.disconnect();
	}
	
}
