/*
 * Tests the bump flow of BumpActivity against local game and bump servers. setUp registers a real
 * user through GeminiAPI, waits for the user_register broadcast, stores the token and id, and
 * loads GeminiApp's user data. It then adds an accelerometer and creates the activity. Each test
 * may connect a second SocketIO client as the partner, then shakes the phone and feeds a location
 * fix through bump(). Finally it pumps the main looper until watt changes or an alert appears.
 */
package jp.zennolor.gemini.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import jp.zennolor.gemini.R;
import jp.zennolor.gemini.common.Utils;
import jp.zennolor.gemini.io.api.GeminiAPI;
import jp.zennolor.gemini.io.socket.GeminiWebSocket;
import jp.zennolor.gemini.io.socket.IOAcknowledge;
import jp.zennolor.gemini.io.socket.IOCallback;
import jp.zennolor.gemini.io.socket.SocketIO;
import jp.zennolor.gemini.io.socket.SocketIOException;
import jp.zennolor.gemini.logic.GeminiApp;
import jp.zennolor.gemini.logic.LocalCacheManager;
import jp.zennolor.gemini.standin.BumpServer;
import jp.zennolor.gemini.standin.GameServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

/** Bumps through GeminiWebSocket and SocketIO against the bump server stand-in; watt from the game server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BumpActivityTest {
	/**
	 * User id announced by the second phone, and the id passed to LocalCacheManager's bump checks.
	 */
	private static final int PARTNER = 77;
	private GameServer gameServer;
	private BumpServer bumpServer;
	private int myId;
	private BumpActivity activity;
	private Sensor accelerometer;

	@Before
	public void setUp() throws Exception {
		gameServer = GameServer.start(0);
		bumpServer = BumpServer.start(0);
		System.setProperty("gemini.host.app-server.example", "127.0.0.1:" + gameServer.port());
		System.setProperty("gemini.host.bump.example", "127.0.0.1:" + bumpServer.port());
		Context app = RuntimeEnvironment.getApplication();
		final Intent[] got = new Intent[1];
		// The receiver is registered before the call because the registration result arrives only
		// as this broadcast.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got[0] = intent;
			}
		}, new IntentFilter("user_register"));
		GeminiAPI.geminiUserRegister("me", 3, "", "", null);
		// Up to 500 rounds of an idle plus 20 ms, about ten seconds, for the HTTP reply to be
		// broadcast.
		for (int i = 0; i < 500 && got[0] == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		JSONObject me = new JSONObject(got[0].getStringExtra("user_register")).getJSONObject("content");
		myId = me.getInt("user_id");
		Utils.saveParam(app, me.getString("token"), "token");
		Utils.saveParam(app, "" + myId, "user_id");
		GeminiApp.initMyData();

		// Network and GPS are listed as allowed providers before the activity starts.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "network,gps");
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The accelerometer is added to the sensor manager before setupActivity creates and
		// resumes the activity.
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
		activity = Robolectric.setupActivity(BumpActivity.class);
	}

	@After
	public void tearDown() {
		gameServer.stop();
		bumpServer.stop();
		System.clearProperty("gemini.host.app-server.example");
		System.clearProperty("gemini.host.bump.example");
	}

	/** Shakes the phone and gives it a network location fix near Tokyo station. */
	private void bump() {
		SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		// One accelerometer event with 20 on the z axis, then a network fix; the activity's own
		// mLocationManager is used so its listeners get the fix.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] {0, 0, 20}).setTimestamp(1).build());
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(35.6812);
		fix.setLongitude(139.7671);
		shadowOf(activity.mLocationManager).simulateLocation(fix);
	}

	/** The other phone, a SocketIO client a few metres away; returns where its "response" lands. */
	private Object[] otherPhone() throws Exception {
		final Object[] response = new Object[1];
		// A separate SocketIO client on the same WS_URL plays the partner's phone.
		final SocketIO other = new SocketIO(GeminiWebSocket.WS_URL);
		other.connect(new IOCallback() {
			public void onConnect() {
				try {
					// It announces PARTNER at a point 0.0001 degrees north and east of the fix
					// bump() gives.
					other.send(new JSONObject().put("user_id", PARTNER).put("lat", 35.6813).put("lng", 139.7672));
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}

			public void on(String event, IOAcknowledge ack, Object... args) {
				// The first argument of any event is kept; this runs on the socket's thread, so
				// the caller reads the array only after polling.
				response[0] = args[0];
			}

			public void onMessage(JSONObject data, IOAcknowledge ack) {
			}

			public void onMessage(String data, IOAcknowledge ack) {
			}

			public void onDisconnect() {
			}

			public void onError(SocketIOException e) {
			}
		});
		return response;
	}

	private AlertDialog awaitAlert() throws InterruptedException {
		for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			// Each round advances looper time 100 ms and gives worker threads 20 ms; after 500
			// rounds the latest alert, possibly null, is returned.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private String digits(int... ids) {
		StringBuilder s = new StringBuilder();
		for (int id : ids) {
			// Texts are joined in the order the ids are given, so views showing 0, 0, 1, 2 read as
			// 0012, which parses to 12.
			s.append(((TextView) activity.findViewById(id)).getText());
		}
		return s.toString();
	}

	@Test
	public void twoUsersBumpAndEarnWatt() throws Exception {
		Object[] partnerGot = otherPhone();
		bump();
		// Up to 500 rounds of 200 ms looper time plus 20 ms, ending as soon as watt is no longer
		// 0.
		for (int i = 0; i < 500 && GeminiApp.getMyData().watt == 0; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Thread.sleep(20);
		}
		assertEquals(myId, ((JSONObject) partnerGot[0]).getInt("counterpart"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.getpoint_result).getVisibility());
		int watt = GeminiApp.getMyData().watt;
		assertTrue(watt >= 10);
		assertEquals(watt, Integer.parseInt(digits(R.id.bump_point_4, R.id.bump_point_3, R.id.bump_point_2, R.id.bump_point_1)));
		// The same watt shows on both digit rows, four views and six, and parseInt reads the first
		// listed view as the most significant digit.
		assertEquals(watt, Integer.parseInt(digits(R.id.score1, R.id.score2, R.id.score3, R.id.score4, R.id.score5, R.id.score6)));
		assertFalse(LocalCacheManager.checkBumpData(PARTNER));
	}

	@Test
	public void aloneNobodyIsFound() throws Exception {
		// No second phone is connected here, so the server has no partner to pair.
		bump();
		assertEquals("タッチする相手が見つかりません。", shadowOf(awaitAlert()).getMessage());
	}

	@Test
	public void aShakeWithoutALocationFixTimesOutAndCloses() {
		Utils.getInstance().dismisLoadingDialog(); // statics outlive a test: no earlier dialog to reuse
		SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] {0, 0, 20}).setTimestamp(1).build());
		// Looper time jumps 61 seconds in one call, running every delayed task due within that
		// span, while no location fix is ever given.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void samePartnerTwiceInADayIsRefused() throws Exception {
		// PARTNER is recorded as already bumped before the pairing, so the award is refused and
		// watt stays 0.
		LocalCacheManager.saveBumpData(PARTNER);
		otherPhone();
		bump();
		assertEquals("すでにタッチ済です", shadowOf(awaitAlert()).getTitle());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.getpoint_result).getVisibility());
		assertEquals(0, GeminiApp.getMyData().watt);
	}
}
