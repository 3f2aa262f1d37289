package jp.zennolor.gemini.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import jp.co.zaltelio.sst.model.ServiceInfoDatabase;
import jp.co.zaltelio.sst.session.SessionManager;
import jp.lanlebex.LanleBexManager;
import jp.lanlebex.LanleBexManagerFactory;
import jp.zennolor.gemini.R;
import jp.zennolor.gemini.common.SnsTesting;
import jp.zennolor.gemini.logic.GeminiApp;
import jp.zennolor.gemini.standin.GameServer;
import jp.zennolor.gemini.standin.SstServer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

/** The touch-spot screen: codes played into the microphone, the SST and game servers as stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class JiririActivityTest {
	private static final String SST_HOST = "gemini.host.sst-server.example";
	private static final String GAME_HOST = "gemini.host.app-server.example";
	private static final String SPOT = "http://spot.example/land?a=1";

	private SstServer sst;
	private GameServer game;
	private ActivityController<JiririActivity> screen;
	/** PCM not yet read by the microphone. */
	private final StringBuilder air = new StringBuilder();

	@Before
	public void setUp() throws Exception {
		for (Class<?> c : new Class<?>[] {LanleBexManagerFactory.class, SessionManager.class, ServiceInfoDatabase.class}) {
			// Clears the cached singletons so each test builds a new manager, session and service
			// table instead of inheriting the previous test's state.
			ReflectionHelpers.setStaticField(c, c == LanleBexManagerFactory.class ? "sharedManager" : "instance", null);
		}
		sst = SstServer.start(0);
		sst.putService(0, 258, "Touch spot", SPOT, true);
		// Points the app's SST host at the local server on the port it was given; tearDown clears
		// this property again.
		System.setProperty(SST_HOST, "127.0.0.1:" + sst.port());
		game = GameServer.start(0);
		System.setProperty(GAME_HOST, "127.0.0.1:" + game.port());
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				synchronized (air) {
					// A read always fills the whole buffer and reports it full: queued samples
					// first, then zeros as silence. Only the samples handed out are removed from
					// the queue.
					int n = Math.min(size, air.length());
					for (int i = 0; i < size; i++) {
						// Each char holds one sample's 16 bits, so casting back to short restores
						// its sign.
						data[offset + i] = i < n ? (short) air.charAt(i) : 0;
					}
					air.delete(0, n);
				}
				// Paces the recording thread so that reading silence does not spin.
				SystemClock.sleep(10);
				return size;
			}
		});
	}

	@After
	public void tearDown() {
		if (screen != null) {
			// The screen goes down before the servers it talks to.
			screen.pause().stop().destroy();
		}
		if (GeminiApp.getMyData() != null) {
			GeminiApp.clearMyData();
		}
		sst.stop();
		game.stop();
		System.clearProperty(SST_HOST);
		System.clearProperty(GAME_HOST);
	}

	/** A mini-S code (type 0) heard: the service's page opens with the code's query, 1000 W are registered. */
	@Test
	public void miniSCodeOpensServiceAndEarnsWatt() throws Exception {
		SnsTesting.register("太郎", "fb1", true); // listens before it asks, so a fast answer is not missed
		final JiririActivity a = listen();
		play(0, 258);
		Intent view = awaitPage(a);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The packet's data bytes 01..09 appear as x=010203040506070809; y must be 32 lowercase
		// hex digits.
		assertTrue(view.getDataString(), view.getDataString().matches(
				"http://spot\\.example/land\\?a=1&v=n2&x=010203040506070809&y=[0-9a-f]{32}"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.getpoint_result).getVisibility());
		assertEquals(300, shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		until(new Callable<Boolean>() {
			public Boolean call() {
				return "1".equals(((TextView) a.findViewById(R.id.score3)).getText().toString());
			}
		});
		assertEquals(1000, GeminiApp.getMyData().watt);
	}

	/** Back on the screen the same day, a second hit shows the once-a-day dialog, whose OK closes it. */
	@Test
	public void secondHitSameDayShowsOnceADayDialog() throws Exception {
		JiririActivity a = listen();
		play(0, 258);
		awaitPage(a);
		// A full restart makes the screen record again, so a second code can be heard.
		screen.pause().stop().restart().start().resume();
		awaitRecording();
		play(0, 258);
		// The first page's intent was already taken off the queue, so this waits for a second one.
		awaitPage(a);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.pointget_jiriri_oneday), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}

	/** A code of another type than mini-S is refused, and nothing is fetched. */
	@Test
	public void otherTypeIsRefused() throws Exception {
		sst.putService(3, 258, "Pro spot", SPOT, true);
		JiririActivity a = listen();
		play(3, 258);
		awaitAlert("非対応のサービスです");
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	/** The SST server unreachable: the retry dialog; once it is up, retry starts recording. */
	@Test
	public void serverUnreachableThenRetryRecords() throws Exception {
		sst.stop();
		int port;
		// Takes a port that was free and closes it, so connecting is refused; the server is later
		// started on this same port so that the retry reaches it.
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		System.setProperty(SST_HOST, "127.0.0.1:" + port);
		screen = Robolectric.buildActivity(JiririActivity.class).setup();
		AlertDialog retry = awaitAlert("音声認識を開始できませんでした。 (サーバに接続できません。)");
		sst = SstServer.start(port);
		retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		awaitRecording();
	}

	/** Only prepared (the screen created), the table refresh failing: the manager stops, and the screen then records. */
	@Test
	public void tableRefreshFailingWhilePreparedThenRecords() throws Exception {
		HttpServer loginOnly = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only login is answered; any other path gets the HTTP server's 404, so the table refresh
		// fails.
		loginOnly.createContext("/sst/login", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				exchange.sendResponseHeaders(200, 0);
				exchange.getResponseBody().write("{\"userId\":7}".getBytes("UTF-8"));
				exchange.close();
			}
		});
		loginOnly.start();
		System.setProperty(SST_HOST, "127.0.0.1:" + loginOnly.getAddress().getPort());
		screen = Robolectric.buildActivity(JiririActivity.class).create();
		until(new Callable<Boolean>() {
			public Boolean call() {
				return LanleBexManagerFactory.getSharedManager(screen.get()).canUpdateServiceInfoManually();
			}
		});
		loginOnly.stop(0);
		// Switched to the full server before start, so recording can begin.
		System.setProperty(SST_HOST, "127.0.0.1:" + sst.port());
		screen.start().resume();
		awaitRecording();
	}

	/** All settings deleted while the screen is only prepared: the manager stops, and the screen then records. */
	@Test
	public void settingsDeletedWhilePreparedThenRecords() throws Exception {
		screen = Robolectric.buildActivity(JiririActivity.class).create();
		assertTrue(LanleBexManagerFactory.getSharedManager(screen.get()).deleteAllSettings());
		screen.start().resume();
		awaitRecording();
	}

	/** A service that the table lacks, then one that is not active: the matching alerts. */
	@Test
	public void missingAndInactiveServicesAlert() throws Exception {
		sst.putService(0, 300, "Closed spot", SPOT, false);
		JiririActivity a = listen();
		play(0, 259);
		awaitAlert("情報を取得できませんでした。 (非対応のサービスです。)");
		screen.pause().stop().restart().start().resume();
		awaitRecording();
		play(0, 300);
		awaitAlert("情報を取得できませんでした。 (無効なサービスです。)");
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	/** The microphone busy when the user comes back: the retry dialog's retry starts recording. */
	@Test
	@Config(shadows = BusyMicrophone.class)
	public void microphoneBusyThenRetryRecords() throws Exception {
		listen();
		screen.pause().stop();
		// Set only after the first start has succeeded, so the single refusal falls on the resume.
		BusyMicrophone.refusals = 1;
		screen.restart().start().resume();
		AlertDialog retry = awaitAlert("音声認識を開始できませんでした。");
		retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		awaitRecording();
	}

	/** A microphone that refuses to start a given number of times and then hears silence. */
	@Implements(AudioRecord.class)
	public static class BusyMicrophone {
		static int refusals;

		@Implementation
		protected int native_start(int syncEvent, int sessionId) {
			// Post-decrement: with refusals at 1, the first call fails and every later call
			// succeeds.
			return refusals-- > 0 ? AudioRecord.ERROR : AudioRecord.SUCCESS;
		}

		@Implementation
		protected int native_read_in_short_array(short[] data, int offset, int size, boolean blocking) {
			SystemClock.sleep(10);
			return size;
		}
	}

	private JiririActivity listen() throws Exception {
		screen = Robolectric.buildActivity(JiririActivity.class).setup();
		awaitRecording();
		return screen.get();
	}

	/** Plays the code of a packet of this type and slot (data 01..09, 13 bytes for types 3 and 4). */
	private void play(int type, int slot) {
		// Type 0 packets are 13 bytes and all others 17; byte 3 stays zero.
		byte[] packet = new byte[type == 0 ? 13 : 17];
		packet[0] = (byte) type;
		packet[1] = (byte) slot;
		// The slot is stored low byte first: 258 gives 0x02, 0x01.
		packet[2] = (byte) (slot >> 8);
		for (int i = 4; i < packet.length; i++) {
			packet[i] = (byte) (i - 3);
		}
		// the stand-in engine's frame: 0x7E, length, bytes, XOR; 64-sample tones of rate/16 (0) or rate/8 (1)
		byte[] frame = new byte[packet.length + 3];
		frame[0] = 0x7e;
		frame[1] = (byte) packet.length;
		for (int i = 0; i < packet.length; i++) {
			frame[i + 2] = packet[i];
			frame[frame.length - 1] ^= packet[i];
		}
		StringBuilder pcm = new StringBuilder();
		for (int bit = 0; bit < frame.length * 8; bit++) {
			// Bits are sent lowest first. A 1 is 8 cycles in 64 samples (rate/8) and a 0 is 4
			// (rate/16), so a 16-byte type 0 frame is 128 bits, or 8192 samples.
			int cycles = (frame[bit / 8] >> (bit % 8) & 1) == 1 ? 8 : 4;
			for (int i = 0; i < 64; i++) {
				pcm.append((char) (short) (12000 * Math.cos(2 * Math.PI * cycles * i / 64)));
			}
		}
		// The recording thread drains this buffer concurrently.
		synchronized (air) {
			air.append(pcm);
		}
	}

	private void awaitRecording() throws Exception {
		until(new Callable<Boolean>() {
			public Boolean call() {
				return LanleBexManagerFactory.getSharedManager(screen.get()).getState() == LanleBexManager.LanleBexState.STATE_RECORDING;
			}
		});
	}

	private Intent awaitPage(final JiririActivity a) throws Exception {
		final Intent[] page = new Intent[1];
		until(new Callable<Boolean>() {
			public Boolean call() {
				// Taking the intent also removes it from the queue.
				return (page[0] = shadowOf(a).getNextStartedActivity()) != null;
			}
		});
		return page[0];
	}

	private AlertDialog awaitAlert(final String message) throws Exception {
		until(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				// Concatenating with an empty string turns a null message into "null" rather than
				// throwing.
				return d != null && d.isShowing() && message.equals("" + shadowOf(d).getMessage());
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Runs the main looper until the condition holds (at most about 15 s). */
	private static void until(Callable<Boolean> condition) throws Exception {
		// 500 rounds of 30 ms come to about 15 s.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(30);
		}
		throw new AssertionError("timed out");
	}
}
