/*
 * Plays whole games in GamePlayActivity under Robolectric against a GameServer on a free port.
 * setUp registers two players through GeminiAPI and stores the token and id of "me" where the app
 * reads them. start() earns watt, unlocks game CODE and registers a start, and launch() puts the
 * resulting play id in the intent; offline tests pass -1 instead. Tests touch the engine view in
 * game coordinates and run the main looper past one round so the end panel shows. They then check
 * the panel, watt in GeminiApp, what the server reports to the rival and the locally saved offline
 * log.
 */
package jp.zennolor.gemini.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

import jp.zennolor.gemini.R;
import jp.zennolor.gemini.common.Utils;
import jp.zennolor.gemini.io.api.GeminiAPI;
import jp.zennolor.gemini.io.api.GeminiJsonParser;
import jp.zennolor.gemini.logic.GeminiApp;
import jp.zennolor.gemini.standin.GameServer;

import org.galvoto.DynamoView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/** A game through the engine stand-in: touches score, the end panel shows the result, the server gets it. */
@RunWith(RobolectricTestRunner.class)
public class GamePlayActivityTest {
	/**
	 * Game code used for the unlock, the start, the launch intent and the later competitor
	 * lookups.
	 */
	private static final int CODE = 100;
	private GameServer server;
	private String rivalToken, myToken;
	private int rivalId, myId;
	private GamePlayActivity activity;

	@Before
	public void setUp() throws Exception {
		server = GameServer.start(0);
		System.setProperty("gemini.host.app-server.example", "127.0.0.1:" + server.port());
		// Both players register through the app's own API, so each test gets tokens and ids issued
		// by the server.
		JSONObject rival = register("rival"), me = register("me");
		rivalToken = rival.getString("token");
		rivalId = rival.getInt("user_id");
		myToken = me.getString("token");
		myId = me.getInt("user_id");
		Context app = RuntimeEnvironment.getApplication();
		// saveParam takes the value before the key.
		Utils.saveParam(app, myToken, "token");
		Utils.saveParam(app, "" + myId, "user_id");
		GeminiApp.initMyData();
		GeminiApp.getMyData().favorites = new ArrayList<>();
		GeminiApp.getMyData().nickName = "me";
	}

	@After
	public void tearDown() {
		server.stop();
		// The property is JVM-wide, so it is cleared to keep later test classes off this stopped
		// server's port.
		System.clearProperty("gemini.host.app-server.example");
	}

	/** Makes the call once a receiver listens, so a fast answer is not missed. */
	private static String await(String action, Runnable call) throws InterruptedException {
		// A one-element array lets the anonymous receiver hand its intent back to this method.
		final Intent[] got = new Intent[1];
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got[0] = intent;
				// Unregistering after the first intent keeps receivers from piling up across the
				// many await calls of a test.
				context.unregisterReceiver(this);
			}
		}, new IntentFilter(action));
		// The call runs only after the receiver is registered.
		call.run();
		// Polls at most 500 times, sleeping 20 ms each time, for about 10 s, and idles the main
		// looper each round so the queued broadcast gets delivered.
		for (int i = 0; i < 500 && got[0] == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue("no broadcast " + action, got[0] != null);
		// The answer is the extra keyed by the action name itself, which holds the raw JSON text
		// of the response.
		return got[0].getStringExtra(action);
	}

	private static void idleUntil(Object expected, java.util.concurrent.Callable<Object> actual) throws Exception {
		// Bounded like await; actual is called once more for the assertion, so a timeout reports
		// the last value seen.
		for (int i = 0; i < 500 && !expected.equals(actual.call()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(expected, actual.call());
	}

	private static JSONObject register(String nickname) throws Exception {
		// The "content" object of the answer carries the token and the user_id that setUp reads.
		return new JSONObject(await("user_register", () -> GeminiAPI.geminiUserRegister(nickname, 3, "", "", null))).getJSONObject("content");
	}

	/** Earns the watt to unlock the game, unlocks it and registers a start, as the home screen does. */
	private int start() throws Exception {
		// The time is taken once, so the md5 key ("gemini" plus the time) and the time stamp sent
		// alongside it agree.
		String time = GeminiAPI.getUnixTime();
		// These 100 watt are spent by the unlock on the next line, which is why a win later leaves
		// exactly 50.
		await("game_point", () -> GeminiAPI.geminiGamePointRegister(myToken, GeminiAPI.md5("gemini" + time), time, 100));
		await("game_unlock", () -> GeminiAPI.geminiGameUnlock(myToken, CODE));
		// The play id parsed from the start answer goes into the launch intent; rivalId is named
		// as the competitor.
		return GeminiJsonParser.parseGameStartRegister(new JSONObject(await("game_start",
				() -> GeminiAPI.geminiGameStartRegister(myToken, CODE, GeminiAPI.getUnixTime(), false, rivalId, false))));
	}

	private ActivityController<GamePlayActivity> launch(String game, int playId, int myBest, int rivalBest) {
		// Every extra goes in as a string, numbers included.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), GamePlayActivity.class)
				.putExtra("game_name", game).putExtra("play_id", "" + playId).putExtra("game_code", "" + CODE)
				.putExtra("best_score", "" + myBest).putExtra("competitor_user_id", "" + rivalId)
				.putExtra("competitor_user_nickname", "rival").putExtra("competitor_social_id", "")
				.putExtra("competitor_user_icon_id", "3").putExtra("competitor_icon_url", "")
				.putExtra("competitor_bestscore", "" + rivalBest).putExtra("game_level", "1")
				.putExtra("competitor_log", "[]");
		// setup() drives the activity through create, start and resume, and the idle call that
		// follows runs the work it posted.
		ActivityController<GamePlayActivity> c = Robolectric.buildActivity(GamePlayActivity.class, i).setup();
		activity = c.get();
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	/** Touches the engine view at a point given in game coordinates. */
	private void touch(float x, float y) {
		// Game coordinates are scaled by the view's ratios; on a 960 px wide view ratioW is 2, so
		// x 240 lands at 480 px.
		activity.gameView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
				x * DynamoView.ratioW, y * DynamoView.ratioH, 0));
		activity.gameView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
				x * DynamoView.ratioW, y * DynamoView.ratioH, 0));
	}

	/** One hit on the target (20) and one miss (10): 30 points. */
	private void playAndEnd() {
		touch(240, 400);
		touch(10, 10);
		// Advancing the clock by one round length ends the round, which brings up the end panel.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DynamoView.ROUND_MS));
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private int image(int id) {
		// The shadow records which resource a drawable was built from, so images are compared as
		// R.drawable ids.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private JSONObject competitorSeenByRival() throws Exception {
		// The test asks as the rival about "me", so the answer shows my best score and log as the
		// server stored them.
		return new JSONObject(await("game_competitor", () -> GeminiAPI.geminiGameCompetitorInformation(rivalToken, CODE, myId))).getJSONObject("content");
	}

	@Test
	public void winAgainstCompetitorSendsPointsEndAndRecording() throws Exception {
		// My best of 0 and the rival's 25 are both below 30, so the game is a win and a new best.
		launch("NanameDrum", start(), 0, 25);
		assertTrue(activity.gameView.isGameStarted);
		// Once the game has started, the latest dialog shown during setup is no longer on screen.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(activity.gameView.getWidth(), (int) activity.gameView.scrW);
		// The scale is the view width over 480; a 480 px view gives 1.0.
		assertEquals(activity.gameView.getWidth() / 480f, DynamoView.ratioW, 0.001f);
		assertEquals(View.GONE, activity.findViewById(R.id.gameplay_endl).getVisibility());

		playAndEnd();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.gameplay_endl).getVisibility());
		assertEquals(R.drawable.lb_win, image(R.id.gameend_result));
		assertEquals("30", text(R.id.gameend_myscore));
		assertEquals("25", text(R.id.gameend_enemyscore));
		idleUntil(50, () -> GeminiApp.getMyData().watt); // 100 - 100 for the unlock + 50 for a win

		JSONObject mine = competitorSeenByRival();
		assertEquals(30, mine.getInt("competitor_best_score"));
		// The stored log parses as a JSON array of two entries, matching the two touches of
		// playAndEnd.
		assertEquals(2, new JSONArray(mine.getString("competitor_log")).length());
	}

	@Test
	public void loseWithoutNewBestSendsOnlyPointsAndEnd() throws Exception {
		// My best of 100 and the rival's 31 are both above 30: a loss with no new best, so no
		// recording is sent.
		launch("NanameDrum", start(), 100, 31);
		playAndEnd();
		assertEquals(R.drawable.lb_lose, image(R.id.gameend_result));
		// 10 watt is what remains after the 100-watt unlock is spent and a loss earns 10.
		idleUntil(10, () -> GeminiApp.getMyData().watt);
		// The best score still reaches the server through the end call, but the log stays an empty
		// string.
		idleUntil(30, () -> competitorSeenByRival().getInt("competitor_best_score")); // from /end
		assertEquals("", competitorSeenByRival().getString("competitor_log"));
	}

	@Test
	public void offlinePlayIsKeptLocally() throws Exception {
		// Play id -1 with no start(), so the result is only kept on the device.
		launch("NanameDrum", -1, 0, 25);
		playAndEnd();
		JSONObject saved = new JSONObject(Utils.loadParam(activity, "offline_playlog_data"));
		// 30 beats the competitor's 25, so the saved win carries 50 watt.
		assertEquals(50, saved.getInt("total_watt"));
		JSONObject play = saved.getJSONArray("play_data").getJSONObject(0);
		assertEquals(CODE, play.getInt("game_code"));
		assertEquals(30, play.getInt("score"));
	}

	@Test
	public void replayRegistersANewStartAndRunsANewEngineView() throws Exception {
		launch("NanameDrum", start(), 0, 25);
		playAndEnd();
		idleUntil(50, () -> GeminiApp.getMyData().watt);
		DynamoView first = activity.gameView;
		activity.findViewById(R.id.gameplay_end_replaybt).performClick();
		// Replay first hides the end panel, and the new view appears only after the looper idles
		// again.
		idleUntil(View.GONE, () -> activity.findViewById(R.id.gameplay_endl).getVisibility());
		shadowOf(Looper.getMainLooper()).idle();
		assertNotSame(first, activity.gameView);
		assertTrue(activity.gameView.isGameStarted);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void favouriteTheCompetitorFromTheEndPanel() throws Exception {
		launch("NanameDrum", start(), 0, 25);
		playAndEnd();
		activity.findViewById(R.id.gameend_fav).performClick();
		assertEquals(R.drawable.star_on, image(R.id.gameend_fav));
		// The favourite is sent asynchronously, so user information is polled until its first
		// favourite is the rival; 0 keeps the poll going while the list is empty.
		idleUntil(rivalId, () -> {
			JSONArray favs = new JSONObject(await("user_information", () -> GeminiAPI.geminiUserInformation(myToken, GeminiAPI.NO_VALUE_INT)))
					.getJSONObject("content").getJSONArray("favorites");
			return favs.length() == 0 ? 0 : favs.getJSONObject(0).getInt("competitor_user_id");
		});
	}

	@Test
	public void tiltMovesTheTargetOfTheTiltGame() throws Exception {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The shadow sensor manager has no orientation sensor of its own, so one is created and
		// added before launch.
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sm).addSensor(orientation);
		launch("ReitokoSuketo", -1, 0, 25);
		// roll 45 degrees moves the target from x 240 to 360
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(orientation).setValues(new float[] {0, 0, 45}).setTimestamp(1).build());
		touch(360, 400);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DynamoView.ROUND_MS));
		// A score of 20 shows the touch at x 360 hit the target after the tilt moved it.
		assertEquals("20", text(R.id.gameend_myscore));
	}

	@Test
	public void leavingTheScreenQuitsTheGame() throws Exception {
		ActivityController<GamePlayActivity> c = launch("NanameDrum", -1, 0, 25);
		// Pausing alone stops the engine and finishes the activity.
		c.pause();
		assertFalse(activity.gameView.isGameStarted);
		assertTrue(activity.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DynamoView.ROUND_MS));
		// Even after a full round of clock, a quit game leaves no offline log behind.
		assertEquals(null, Utils.loadParam(activity, "offline_playlog_data"));
	}

	@Test
	public void tiltGameRunsWithoutAnOrientationSensor() throws Exception {
		// No sensor is added here, yet the tilt game still starts.
		launch("ReitokoSuketo", -1, 0, 25);
		assertTrue(activity.gameView.isGameStarted);
	}
}
