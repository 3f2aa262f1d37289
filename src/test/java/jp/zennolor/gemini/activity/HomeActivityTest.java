/*
 * Runs HomeActivity and the screens it opens under Robolectric against a GameServer on a free
 * port. Other players, their watt, unlocked games and scores are seeded by calling the server's
 * HTTP API directly through call, user and score. The signed-in player's token and id are saved
 * before home() builds the activity. A second HttpServer serves icons whose answers wait on one
 * latch per name, so a test can keep an icon load running while it switches lists. waitFor idles
 * the main looper and polls for about 10 s, because the app's requests answer on other threads.
 */
package jp.zennolor.gemini.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import jp.zennolor.gemini.R;
import jp.zennolor.gemini.common.Utils;
import jp.zennolor.gemini.logic.GeminiApp;
import jp.zennolor.gemini.logic.LocalCacheManager;
import jp.zennolor.gemini.standin.GameServer;
import jp.zennolor.gemini.view.CustomImageView;
import jp.zennolor.gemini.view.HomePointGetView;
import jp.zennolor.gemini.view.HomeProfileView;
import jp.zennolor.gemini.view.HomeRankingView;
import jp.zennolor.gemini.view.HomeSettingView;

/** The home screen, its tabs and the screens they open, against the game server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	private GameServer server;
	private ActivityController<HomeActivity> controller;
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		server = GameServer.start(0);
		System.setProperty("gemini.host.app-server.example", "127.0.0.1:" + server.port());
		// The MediaPlayer shadow needs media info for every data source, so any source the app
		// sets gets default info.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
		if (GeminiApp.getMyData() != null) { // statics outlive a test
			GeminiApp.clearMyData();
		}
	}

	@After
	public void tearDown() {
		gates.values().forEach(CountDownLatch::countDown); // no icon task stays blocked
		if (icons != null) {
			// stop(0) closes the icon server without waiting for exchanges still running.
			icons.stop(0);
		}
		if (controller != null) {
			// The activity is taken down before the server stops, so its tasks do not call a
			// closed port.
			controller.pause().stop().destroy();
		}
		server.stop();
		System.clearProperty("gemini.host.app-server.example");
	}

	// ---- the stand-in server, called directly to set up other players and scores ----

	private JSONObject call(String method, String path, String... kv) throws Exception {
		// Builds key=value pairs joined by &, with values URL-encoded: ("token", "a b") gives
		// token=a+b. kv must hold an even count, or kv[i + 1] runs past the end.
		StringBuilder q = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			q.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		boolean get = method.equals("GET");
		// Paths sit under /psa; a GET carries the query in the URL, and any other method sends it
		// as a form body.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/psa" + path
				+ (get ? "?" + q : "")).openConnection();
		c.setRequestMethod(method);
		// Every direct call carries the same fixed Basic credentials header.
		c.setRequestProperty("Authorization", "Basic dGVzdDp0ZXN0");
		if (!get) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(q.toString().getBytes("UTF-8"));
			}
		}
		try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
			// The "\\A" delimiter reads the whole body as one token; the result is the "content"
			// object, or null if there is none.
			return new JSONObject(s.useDelimiter("\\A").next()).optJSONObject("content");
		}
	}

	/** Registers a player with watt and unlocked games; returns {token, user_id}. */
	private String[] user(String nickname, String facebookId, int watt, int... codes) throws Exception {
		// Icon 4 set here is what the profile-edit test expects to survive an edit that picks no
		// icon.
		JSONObject r = call("POST", "/api/user", "nickname", nickname, "icon_id", "4", "facebook_id", facebookId);
		String token = r.getString("token");
		// Watt is credited directly through the point call.
		call("GET", "/api/game/point", "token", token, "key", "k", "time_stamp", "1", "watt", "" + watt);
		// Each unlock spends watt on the server; 600 watt with code 100 leave 500, as the unlock
		// test waits for.
		for (int code : codes) {
			call("GET", "/api/game/unlock", "token", token, "situation_code", "" + code);
		}
		return new String[] {token, r.getString("user_id")};
	}

	private void score(String[] user, int code, int score, String log) throws Exception {
		// no_competitor needs no rival; the start, end and recording together give the player a
		// best score and a log for the code.
		int play = call("POST", "/api/game/start", "token", user[0], "game_code", "" + code, "start_time", "1",
				"no_competitor", "1").getInt("play_id");
		call("POST", "/api/game/end", "token", user[0], "play_id", "" + play, "end_time", "2", "score", "" + score,
				"watt", "0");
		call("POST", "/api/game/recordings", "token", user[0], "key", "k", "time_stamp", "2", "game_code", "" + code,
				"score", "" + score, "log", log);
	}

	// ---- icons whose answers the test holds back, to catch a task still loading them ----

	private HttpServer icons;
	/**
	 * One latch per icon name, opened by the test; asked records which names have been requested.
	 */
	private final Map<String, CountDownLatch> gates = new ConcurrentHashMap<>();
	private final Set<String> asked = ConcurrentHashMap.newKeySet();

	/** The URL of an icon that is answered once gates.get(name) opens. */
	private String heldIcon(String name) throws Exception {
		if (icons == null) {
			// Every icon answer is the same bundled PNG, read once when the server is created.
			byte[] png = Files.readAllBytes(Paths.get("src/main/assets/mapRes/game1.png"));
			icons = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			icons.createContext("/", ex -> {
				// The name is the path without its slash: "/first" gives "first".
				String n = ex.getRequestURI().getPath().substring(1);
				asked.add(n);
				try {
					// Blocks this handler thread until the test counts down the gate; tearDown
					// opens all gates.
					gates.get(n).await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
				ex.sendResponseHeaders(200, png.length);
				ex.getResponseBody().write(png);
				ex.close();
			});
			// A cached pool lets one held icon wait without stopping other icons from being
			// answered.
			icons.setExecutor(Executors.newCachedThreadPool());
			icons.start();
		}
		// The server is created on the first call only, but each call puts a fresh closed latch
		// for its name.
		gates.put(name, new CountDownLatch(1));
		return "http://127.0.0.1:" + icons.getAddress().getPort() + "/" + name;
	}

	private long broadcasts(String action) {
		// Counts every broadcast with the action since the application started; tests compare it
		// with a count taken earlier to spot new answers.
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> action.equals(i.getAction())).count();
	}

	// ---- driving the app ----

	private HomeActivity home(String[] user) {
		Utils.saveParam(app, user[0], "token");
		Utils.saveParam(app, user[1], "user_id");
		// The login is saved before the build so the activity finds it when it starts.
		controller = Robolectric.buildActivity(HomeActivity.class).setup();
		return controller.get();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			// Idling before the check lets a condition met by queued work pass on the first round;
			// 500 rounds of 20 ms give up after about 10 s.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	private static void click(View root, int id) {
		root.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static int imageRes(View root, int id) {
		return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static int rows(ListView list) {
		ListAdapter a = list.getAdapter();
		// A list with header or footer views wraps its adapter, and only the wrapped one counts
		// data rows.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter().getCount() : a.getCount();
	}

	private static View row(ListView list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	private static Intent started(android.app.Activity a, Class<?> expected) throws Exception {
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(expected.getName(), i.getComponent().getClassName());
		return i;
	}

	private static View content(HomeActivity a) {
		// Child 0 of the content area is the tab view on show.
		return a.mContentArea.getChildAt(0);
	}

	/** Taps the map where game slot i is drawn, as a finger would. */
	private static void tapGame(HomeActivity a, int i) throws Exception {
		CustomImageView map = a.findViewById(R.id.home_screen_view);
		Field matrix = CustomImageView.class.getDeclaredField("matrix"); // the map's own, set before the bitmap loads
		matrix.setAccessible(true);
		float[] m = new float[9];
		((Matrix) matrix.get(map)).getValues(m);
		Point p = GeminiApp.getMyData().mGameList.get(i).position;
		// The tap point is the slot position plus 110, mapped through the scale (m[0], m[4]) and
		// translation (m[2], m[5]). Position (100, 200) with scale 0.5 and offset (10, 20) gives
		// (115, 175).
		float x = (p.x + 110) * m[0] + m[2], y = (p.y + 110) * m[4] + m[5];
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Down and up at one point 50 ms apart make a tap; the 500 ms idle runs whatever the tap
		// posted with a delay.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private static void flick(android.app.Activity a, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		// Down, one move halfway and up over 40 ms at y 400 make a horizontal flick; fromX above
		// toX flicks left.
		a.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 400, 0));
		a.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 400, 0));
		a.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 400, 0));
	}

	// ---- one test a job ----

	@Test
	public void homeLoadsUserUploadsOfflinePlaysFillsMapAndNewsAndSwitchesTabs() throws Exception {
		String[] me = user("太郎", "", 600, 100);
		server.addNews("新しいゲーム", "", "http://news.example/1", "お知らせ");
		// A play cached on the device before the screen opens, which home must upload.
		LocalCacheManager.getInstance().savePlayData(30, 100, 70, "[]");
		HomeActivity a = home(me);
		waitFor(() -> GeminiApp.getMyData().mGameList.get(0).isUnlocked);
		// Game 1 is unlocked and shows its normal icon, while game 2 stays locked with its
		// disabled icon.
		assertEquals("mapRes/game1.png", GeminiApp.getMyData().mGameList.get(0).icon_name);
		assertEquals("mapRes/game_2_disable.png", GeminiApp.getMyData().mGameList.get(1).icon_name);
		// The cache is emptied once the upload has succeeded.
		assertNull(Utils.loadParam(app, "offline_playlog_data"));
		// 530 is the 500 left after unlocking code 100 plus the 30 watt the cached play carries.
		waitFor(() -> call("GET", "/api/user", "token", me[0]).getInt("watt") == 530);
		ListView news = a.findViewById(R.id.home_info_list);
		waitFor(() -> rows(news) == 1);
		assertEquals(View.VISIBLE, a.findViewById(R.id.home_info_translatable_layout).getVisibility());

		click(a.getWindow().getDecorView(), R.id.home_profilebt);
		assertTrue(content(a) instanceof HomeProfileView);
		assertEquals("太郎", text(a.mContentArea, R.id.view_home_profile_nickname));
		// One of the 24 games is unlocked.
		assertEquals("1/24", text(a.mContentArea, R.id.view_home_profile_unlocked_num));
		click(a.getWindow().getDecorView(), R.id.home_rankbt);
		assertTrue(content(a) instanceof HomeRankingView);
		click(a.getWindow().getDecorView(), R.id.home_pointgetbt);
		assertTrue(content(a) instanceof HomePointGetView);
		click(a.getWindow().getDecorView(), R.id.home_settingbt);
		assertTrue(content(a) instanceof HomeSettingView);
		click(a.getWindow().getDecorView(), R.id.home_homebt);
		// The home tab brings back the same view instance it had before.
		assertTrue(content(a) == a.mHomeView);
	}

	@Test
	public void lockedGameUnlocksWithEnoughWattElseLeadsToPointGet() throws Exception {
		HomeActivity a = home(user("太郎", "", 600, 100));
		waitFor(() -> GeminiApp.getMyData().watt == 500);
		tapGame(a, 1);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("1", text(d.getWindow().getDecorView(), R.id.score4));
		assertEquals("5", text(d.getWindow().getDecorView(), R.id.score4_));
		// The 500 watt left cover this game's price, so the enough-watt image shows.
		assertEquals(R.drawable.lb_enough_watt, imageRes(d.getWindow().getDecorView(), R.id.dl_game_locked_info));
		click(d.getWindow().getDecorView(), R.id.dl_game_locked_get);
		// The unlock of slot 1 costs 100, taking 500 down to 400.
		waitFor(() -> GeminiApp.getMyData().mGameList.get(1).isUnlocked && GeminiApp.getMyData().watt == 400);
		assertEquals(app.getString(R.string.unlock_success), ShadowToast.getTextOfLatestToast());
		assertFalse(d.isShowing());

		tapGame(a, 8); // 800 W needed
		d = ShadowDialog.getLatestDialog();
		assertEquals(R.drawable.lb_notenough_watt, imageRes(d.getWindow().getDecorView(), R.id.dl_game_locked_info));
		click(d.getWindow().getDecorView(), R.id.dl_game_locked_get);
		assertFalse(d.isShowing());
		// home_mode is static, so the switch to the point-get tab is read off the class.
		assertEquals(HomeActivity.HOME_MODE_POINTGET, HomeActivity.home_mode);
		assertTrue(content(a) instanceof HomePointGetView);
	}

	@Test
	public void unlockedGamePlaysOnceEnabledAgainstTheServersCompetitor() throws Exception {
		String[] rival = user("次郎", "", 100, 100);
		// The rival's best of 80 and log [1,2] make him the competitor the server offers.
		score(rival, 100, 80, "[1,2]");
		HomeActivity a = home(user("太郎", "", 100, 100));
		waitFor(() -> GeminiApp.getMyData().mGameList.get(0).isUnlocked);
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "enable_games".equals(i.getAction()))); // the app's own, once its resources are copied
		shadowOf(Looper.getMainLooper()).idle();
		GeminiApp.isLoadingResource = false;

		tapGame(a, 0);
		View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("ななめドラムバスケ Lv.1", text(d, R.id.dl_game_unlocked_title));
		assertFalse(d.findViewById(R.id.dl_game_unlocked_play).isEnabled());
		// A second enable_games broadcast, sent by the test, is what turns the already-open
		// dialog's play button on.
		a.sendBroadcast(new Intent("enable_games"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(d.findViewById(R.id.dl_game_unlocked_play).isEnabled());

		click(d, R.id.dl_game_unlocked_play);
		Intent play = started(a, GamePlayActivity.class);
		assertEquals("100", play.getStringExtra("game_code"));
		assertEquals("NanameDrum", play.getStringExtra("game_name"));
		assertEquals("1", play.getStringExtra("game_level"));
		// Play id 2 is the second start on the server, after the one score() made for the rival.
		assertEquals("2", play.getStringExtra("play_id"));
		assertEquals(rival[1], play.getStringExtra("competitor_user_id"));
		assertEquals("次郎", play.getStringExtra("competitor_user_nickname"));
		assertEquals("80", play.getStringExtra("competitor_bestscore"));
		assertEquals("[1,2]", play.getStringExtra("competitor_log"));
		// The competitor is written to the local history as the play starts.
		assertEquals("次郎", LocalCacheManager.getInstance().loadHistoryData().get(0).competitor_user_nickname);
	}

	@Test
	public void newsPanelRowOpensCampaignPageWhoseBridgeOpensJiriri() throws Exception {
		server.addNews("春のキャンペーン", "", "http://campaign.example/spring", "キャンペーン");
		HomeActivity a = home(user("太郎", "", 0));
		ListView news = a.findViewById(R.id.home_info_list);
		waitFor(() -> rows(news) == 1);
		View panel = a.findViewById(R.id.home_info_translatable_layout);
		click(a.mHomeView, R.id.home_info_bt_close);
		assertEquals(View.INVISIBLE, panel.getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.home_info_bt_open).getVisibility());
		click(a.mHomeView, R.id.home_info_bt_open);
		assertEquals(View.VISIBLE, panel.getVisibility());

		View row = row(news, 0);
		// The news was added during this test, so its row shows today's date in MM.dd form.
		assertEquals(new SimpleDateFormat("MM.dd").format(new Date()), text(row, R.id.list_item_info_date));
		assertEquals("キャンペーン", text(row, R.id.list_item_info_title));
		assertEquals("春のキャンペーン", text(row, R.id.list_item_info_info));
		news.performItemClick(row, 0, 0);
		Intent web = started(a, CampaignWebActivity.class);
		assertEquals("http://campaign.example/spring", web.getStringExtra("load_url"));

		CampaignWebActivity c = Robolectric.buildActivity(CampaignWebActivity.class, web).setup().get();
		WebView view = c.findViewById(R.id.campaign_web);
		assertEquals("http://campaign.example/spring", shadowOf(view).getLastLoadedUrl());
		((CampaignWebActivity.IJavascriptHandler) shadowOf(view).getJavascriptInterface("cpjs")).sendToAndroid("go");
		// The page's bridge, called with "go", opens JiririActivity and finishes the web screen.
		started(c, JiririActivity.class);
		assertTrue(c.isFinishing());
	}

	@Test
	public void rankingDayAllAndFacebookPerGameThroughThePager() throws Exception {
		// Only the rival has a Facebook id ("fb2") and has unlocked both codes 100 and 300.
		String[] rival = user("次郎", "fb2", 300, 100, 300);
		score(rival, 100, 90, "[]");
		score(rival, 300, 40, "[]");
		String[] me = user("太郎", "", 200, 100);
		score(me, 100, 50, "[]");
		HomeActivity a = home(me);
		click(a.getWindow().getDecorView(), R.id.home_rankbt);
		ListView list = a.findViewById(R.id.view_home_rank_list);
		// Game 100 has two scores, the rival's 90 first and my 50 second with the rank-2 image.
		waitFor(() -> rows(list) == 2);
		assertEquals("次郎", text(row(list, 0), R.id.list_item_home_rank_nickname));
		assertEquals("90", text(row(list, 0), R.id.list_item_home_rank_score));
		assertEquals(R.drawable.rank_number_2, imageRes(row(list, 1), R.id.list_item_home_rank_rank));
		click(a.mContentArea, R.id.view_home_rank_daybt);
		// Both scores were made today, so the day ranking lists the same two rows.
		assertEquals(2, rows(list));

		// Moving to the next game brings up the left arrow; game 300 holds only the rival's 40.
		click(a.mContentArea, R.id.view_home_rank_gameico_right);
		assertEquals(View.VISIBLE, a.findViewById(R.id.view_home_rank_gameico_left).getVisibility());
		assertEquals(1, rows(list));
		assertEquals("40", text(row(list, 0), R.id.list_item_home_rank_score));

		click(a.mContentArea, R.id.view_home_rank_fbbt); // not logged in to Facebook: no Facebook ranking
		assertEquals(0, rows(list));
		View invite = a.findViewById(R.id.fb_invite_bt);
		assertEquals(View.VISIBLE, ((View) invite.getParent()).getVisibility());
		invite.performClick(); // the Facebook sign-in
		Dialog login = ShadowDialog.getLatestDialog();
		// The dialog has a positive button, and dismissing it must start no activity.
		assertTrue(login.isShowing() && login.findViewById(android.R.id.button1) != null);
		login.dismiss();
		assertNull(shadowOf(a).peekNextStartedActivity());

		// A stored access_token counts as a Facebook login; only the rival has a Facebook id, so
		// he alone is listed.
		Utils.saveParam(app, "fbtoken", "access_token");
		click(a.mContentArea, R.id.view_home_rank_fbbt);
		waitFor(() -> rows(list) == 1);
		assertEquals("次郎", text(row(list, 0), R.id.list_item_home_rank_nickname));
		// Once logged in, the same button opens the invite screen instead of the sign-in dialog.
		invite.performClick();
		started(a, FriendInviteActivity.class);
	}

	@Test
	public void profileListsHistoryAndFavouritesTogglesTheStarAndEditsTheProfile() throws Exception {
		String[] rival = user("次郎", "", 0);
		String[] me = user("太郎", "", 0);
		HomeActivity a = home(me);
		waitFor(() -> "太郎".equals(GeminiApp.getMyData().nickName));
		// The history entry is saved after home has loaded, and the profile tab lists it when
		// opened.
		LocalCacheManager.getInstance().saveHistoryData("100", rival[1], "次郎", "5", "", "");
		click(a.getWindow().getDecorView(), R.id.home_profilebt);
		ListView list = a.findViewById(R.id.view_home_profile_list);
		assertEquals(1, rows(list));
		View row = row(list, 0);
		assertEquals("ななめドラムバスケ Lv.1", text(row, R.id.list_item_home_profile_gametitle));
		assertEquals("次郎", text(row, R.id.list_item_home_profile_competitorname));
		assertEquals(R.drawable.star_off, imageRes(row, R.id.list_item_home_profile_star));
		// The star flips at once, while the favourites list changes only after the server answers.
		click(row, R.id.list_item_home_profile_star);
		assertEquals(R.drawable.star_on, imageRes(row, R.id.list_item_home_profile_star));
		waitFor(() -> GeminiApp.getMyData().favorites.size() == 1);
		// The favourites tab lists the rival just starred.
		click(a.mContentArea, R.id.view_home_profile_favbt);
		assertEquals(1, rows(list));
		assertEquals("次郎", text(row(list, 0), R.id.list_item_home_profile_competitorname));

		click(a.mContentArea, R.id.view_home_profile_editbt);
		Intent edit = started(a, ProfileEditActivity.class);
		ProfileEditActivity e = Robolectric.buildActivity(ProfileEditActivity.class, edit).setup().get();
		assertEquals("太郎", text(e.getWindow().getDecorView(), R.id.act_profile_edit_nickname));
		((TextView) e.findViewById(R.id.act_profile_edit_nickname)).setText("");
		// An empty nickname is refused with a toast and the screen stays open.
		click(e.getWindow().getDecorView(), R.id.act_profile_edit_ok);
		assertEquals(app.getString(R.string.error_nonickname), ShadowToast.getTextOfLatestToast());
		assertFalse(e.isFinishing());
		((TextView) e.findViewById(R.id.act_profile_edit_nickname)).setText("三郎");
		// Choosing icon 6 before saving is what the server's icon_id 6 below reflects.
		click(e.getWindow().getDecorView(), R.id.profile_edit_id_6);
		click(e.getWindow().getDecorView(), R.id.act_profile_edit_ok);
		waitFor(e::isFinishing);
		assertEquals("三郎", GeminiApp.getMyData().nickName);
		JSONObject saved = call("GET", "/api/user", "token", me[0]);
		assertEquals("三郎", saved.getString("nickname"));
		assertEquals(6, saved.getInt("icon_id"));
	}

	@Test
	public void rankingIconStillLoadingForTheLastGameStaysOffTheNextGamesList() throws Exception {
		String[] first = user("次郎", "", 100, 100);
		// Each player's icon URL points at a held icon, so their loads stay open until the test
		// releases them.
		call("POST", "/api/user/edit", "token", first[0], "nickname", "次郎", "icon_id", "1", "icon_url", heldIcon("first"));
		score(first, 100, 90, "[]");
		String[] second = user("三郎", "", 100, 300);
		call("POST", "/api/user/edit", "token", second[0], "nickname", "三郎", "icon_id", "1", "icon_url", heldIcon("second"));
		score(second, 300, 40, "[]");
		HomeActivity a = home(user("太郎", "", 0));
		// Answers counted before the tab opens, so the wait below sees only the tab's own.
		long answered = broadcasts("game_rank");
		click(a.getWindow().getDecorView(), R.id.home_rankbt);
		waitFor(() -> asked.contains("first") && broadcasts("game_rank") >= answered + 2); // update() and the hourly task
		// Switching to the next game while the first game's icon is still held.
		click(a.mContentArea, R.id.view_home_rank_gameico_right);
		gates.get("first").countDown();
		waitFor(() -> asked.contains("second")); // the first game's task has ended
		ListView list = a.findViewById(R.id.view_home_rank_list);
		assertEquals("三郎", text(row(list, 0), R.id.list_item_home_rank_nickname));
		// The second game's icon is still held, so its row shows the placeholder drawable rather
		// than the first game's icon.
		assertEquals(R.drawable.roundedcorner, imageRes(row(list, 0), R.id.list_item_home_rank_image));
	}

	@Test
	public void profileIconStillLoadingForHistoryStaysOffTheFavourites() throws Exception {
		String[] rival = user("次郎", "", 0);
		String[] fav = user("三郎", "", 0);
		// The favourite's icon is held, so the favourites list keeps its placeholder while the
		// test checks it.
		call("POST", "/api/user/edit", "token", fav[0], "nickname", "三郎", "icon_id", "1", "icon_url", heldIcon("fav"));
		String[] me = user("太郎", "", 0);
		call("POST", "/api/user/favorites", "token", me[0], "user_id", fav[1], "game_code", "100");
		HomeActivity a = home(me);
		// The favourite set up on the server must be loaded into the user data before the history
		// is added.
		waitFor(() -> GeminiApp.getMyData().favorites != null && GeminiApp.getMyData().favorites.size() == 1);
		LocalCacheManager.getInstance().saveHistoryData("100", rival[1], "次郎", "1", "", heldIcon("history"));
		long answered = broadcasts("user_information");
		click(a.getWindow().getDecorView(), R.id.home_profilebt);
		// The tab has asked for the history icon and has had its user-information answer.
		waitFor(() -> asked.contains("history") && broadcasts("user_information") > answered);
		// Switching to favourites while the history icon is still held.
		click(a.mContentArea, R.id.view_home_profile_favbt);
		gates.get("history").countDown();
		waitFor(() -> asked.contains("fav")); // the history task has ended
		ListView list = a.findViewById(R.id.view_home_profile_list);
		assertEquals("三郎", text(row(list, 0), R.id.list_item_home_profile_competitorname));
		// The row shows the placeholder, not the history icon released just before.
		assertEquals(R.drawable.roundedcorner, imageRes(row(list, 0), R.id.list_item_home_profile_image));
	}

	@Test
	public void collectionShowsUnlockedGamesAndOpensTheFirstMovieAtEight() throws Exception {
		HomeActivity a = home(user("太郎", "", 800, 100, 300, 500, 600, 200, 800, 400, 700));
		// Eight codes unlocked from 800 watt.
		waitFor(() -> GeminiApp.getMyData().numOfUnlockGame == 8);
		click(a.getWindow().getDecorView(), R.id.home_profilebt);
		click(a.mContentArea, R.id.view_home_profile_collection_bt);
		Intent clc = started(a, GameClcStartupActivity.class);
		GameClcStartupActivity g = Robolectric.buildActivity(GameClcStartupActivity.class, clc).setup().get();
		View root = g.getWindow().getDecorView();
		assertEquals("8", text(root, R.id.gameclc_gamenum));
		// With 8 games unlocked, only the first movie is enabled.
		assertTrue(root.findViewById(R.id.movie_1).isEnabled());
		assertFalse(root.findViewById(R.id.movie_2).isEnabled());
		assertFalse(root.findViewById(R.id.movie_3).isEnabled());
		// The movie panel stays hidden until the home button of the collection screen is pressed.
		assertEquals(View.INVISIBLE, root.findViewById(R.id.gameclc_movie_layout).getVisibility());
		click(root, R.id.gameclc_homebt);
		assertEquals(View.VISIBLE, root.findViewById(R.id.gameclc_movie_layout).getVisibility());
		click(root, R.id.movie_1);
		Intent movie = started(g, GattaiVideoActivity.class);
		// The movie button passes number 1, which the video screen turns into its path.
		assertEquals(1, movie.getIntExtra("video_number", 0));
		GattaiVideoActivity v = Robolectric.buildActivity(GattaiVideoActivity.class, movie).setup().get();
		assertEquals("http://video.example/app/movie/gattai_ver1.mp4",
				shadowOf((VideoView) v.findViewById(R.id.video_view)).getVideoPath());
	}

	@Test
	public void settingsOpenTheTutorialAboutAndTermsInViewMode() throws Exception {
		HomeActivity a = home(user("太郎", "", 0));
		click(a.getWindow().getDecorView(), R.id.home_settingbt);
		click(a.mContentArea, R.id.view_home_setting_howto);
		TutorialActivity t = Robolectric.buildActivity(TutorialActivity.class, started(a, TutorialActivity.class)).setup().get();
		View root = t.getWindow().getDecorView();
		assertEquals(R.drawable.dot_green, imageRes(root, R.id.dot_1));
		// A left flick moves the tutorial to page 2, turning its dot green and dot 1 gray.
		flick(t, 400, 100);
		assertEquals(R.drawable.dot_green, imageRes(root, R.id.dot_2));
		assertEquals(R.drawable.dot_gray, imageRes(root, R.id.dot_1));
		flick(t, 400, 100);
		flick(t, 400, 100); // no page after the third
		assertEquals(R.drawable.dot_green, imageRes(root, R.id.dot_3));
		// A right flick goes back one page, to page 2.
		flick(t, 100, 400);
		assertEquals(R.drawable.dot_green, imageRes(root, R.id.dot_2));
		click(root, R.id.howto_close);
		assertTrue(t.isFinishing());

		click(a.mContentArea, R.id.view_home_setting_about);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started(a, AboutActivity.class)).setup().get();
		click(about.getWindow().getDecorView(), R.id.about_close);
		assertTrue(about.isFinishing());

		click(a.mContentArea, R.id.view_home_setting_copy);
		// Terms open with mode 1.
		assertEquals(1, started(a, TermActivity.class).getIntExtra("mode", 0));
	}

	@Test
	public void anExpiredTokenAlertsClearsTheLoginAndOpensSignUp() throws Exception {
		// A stored twitter_id lets the test check that the expired-token path clears it too.
		Utils.saveParam(app, "tw1", "twitter_id");
		// "expired" is a token the server never issued.
		HomeActivity a = home(new String[] {"expired", "1"});
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.token_expire), shadowOf(alert).getMessage().toString());
		// The neutral button clears the login and opens sign-up.
		alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(Utils.loadParam(app, "token"));
		assertNull(Utils.loadParam(app, "user_id"));
		assertNull(Utils.loadParam(app, "twitter_id"));
		started(a, SignUpActivity.class);
		assertTrue(a.isFinishing());
	}

	@Test
	public void offlineHomeShowsTheCachedUserCollectionAndRankingAndPlaysTheBundledCompetitor() throws Exception {
		String[] me = user("太郎", "", 600, 100);
		score(me, 100, 70, "[]");
		HomeActivity a = home(me);
		waitFor(() -> GeminiApp.getMyData().mGameList.get(0).isUnlocked);
		click(a.getWindow().getDecorView(), R.id.home_rankbt);
		// Opening the ranking tab while online caches it on the device.
		waitFor(() -> Utils.loadParam(app, "offline_rank_data") != null);
		controller.pause().stop().destroy();

		server.stop();
		// With the server stopped and no active network, the app takes its offline path.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		LocalCacheManager.getInstance().initDefaultData();
		a = home(me);
		// a is reassigned above, so lambdas capture the unchanging copy b.
		HomeActivity b = a;
		waitFor(() -> GeminiApp.getMyData().mGameList.get(0).isUnlocked);
		click(b.getWindow().getDecorView(), R.id.home_profilebt);
		assertEquals("太郎", text(b.mContentArea, R.id.view_home_profile_nickname));
		click(b.getWindow().getDecorView(), R.id.home_rankbt);
		ListView list = b.findViewById(R.id.view_home_rank_list);
		// The cached ranking holds the single score of 70 made before going offline.
		waitFor(() -> rows(list) == 1);
		assertEquals("70", text(row(list, 0), R.id.list_item_home_rank_score));

		click(b.getWindow().getDecorView(), R.id.home_homebt);
		// Back on the home tab, the test waits for the resource flag before tapping a game.
		waitFor(() -> GeminiApp.isLoadingResource);
		tapGame(b, 0);
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dl_game_unlocked_play);
		Intent play = started(b, GamePlayActivity.class);
		// Offline plays get play id -1 and the bundled competitor with a best of 100.
		assertEquals("-1", play.getStringExtra("play_id"));
		assertEquals("ジェミニ Lv.1", play.getStringExtra("competitor_user_nickname"));
		assertEquals("100", play.getStringExtra("competitor_bestscore"));
	}

	@Test
	public void offlinePlaysStayCachedWhenTheirUploadFails() throws Exception {
		String[] me = user("太郎", "", 0);
		LocalCacheManager.getInstance().savePlayData(30, 100, 70, "[]");
		// The server stops before home opens, so the upload of the cached play fails.
		server.stop();
		home(me);
		waitFor(() -> app.getString(R.string.error_network).equals(ShadowToast.getTextOfLatestToast()));
		// A failed upload leaves the cached play in place.
		assertNotNull(Utils.loadParam(app, "offline_playlog_data"));
	}

	@Test
	public void profileEditKeepsTheIconUnlessAnotherIsChosenAndRemembersTheChoice() throws Exception {
		String[] me = user("太郎", "", 0);
		HomeActivity a = home(me);
		waitFor(() -> "太郎".equals(GeminiApp.getMyData().nickName));
		click(a.getWindow().getDecorView(), R.id.home_profilebt);
		click(a.mContentArea, R.id.view_home_profile_editbt);
		ProfileEditActivity e = Robolectric.buildActivity(ProfileEditActivity.class, started(a, ProfileEditActivity.class)).setup().get();
		((TextView) e.findViewById(R.id.act_profile_edit_nickname)).setText("三郎");
		click(e.getWindow().getDecorView(), R.id.act_profile_edit_ok);
		waitFor(e::isFinishing);
		// No icon was chosen, so the icon stays the 4 that user() registered.
		assertEquals(4, call("GET", "/api/user", "token", me[0]).getInt("icon_id"));
		assertNotNull(GeminiApp.getMyData().myava);

		// The second edit screen is built without an intent.
		ProfileEditActivity again = Robolectric.buildActivity(ProfileEditActivity.class).setup().get();
		int[] iconOnSave = {0};
		app.registerReceiver(new BroadcastReceiver() { // after the screens' own receivers, before the user reload
			@Override
			public void onReceive(Context context, Intent intent) {
				iconOnSave[0] = GeminiApp.getMyData().iconId;
			}
		}, new IntentFilter("profile_edit"));
		click(again.getWindow().getDecorView(), R.id.profile_edit_id_6);
		click(again.getWindow().getDecorView(), R.id.act_profile_edit_ok);
		waitFor(again::isFinishing);
		// The icon is already 6 in the user data when the profile_edit broadcast arrives.
		assertEquals(6, iconOnSave[0]);
	}
}
