package jp.zennolor.gemini.io.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import jp.zennolor.gemini.common.Utils;
import jp.zennolor.gemini.logic.GeminiApp;
import jp.zennolor.gemini.logic.LocalCacheManager;
import jp.zennolor.gemini.standin.GameServer;

/** GeminiAPI against the game server stand-in, each job through the broadcast its screens receive. */
@RunWith(RobolectricTestRunner.class)
public class GeminiAPITest {
	private GameServer server;
	/**
	 * Filled by the receiver while await idles the looper, and trimmed only by await.
	 */
	private final List<Intent> received = new ArrayList<Intent>();

	@Before
	public void setUp() {
		server = GameServer.start(0);
		System.setProperty("gemini.host.app-server.example", "127.0.0.1:" + server.port());
		// One filter covers every action any test waits on, so no reply is dropped whatever order
		// the calls come in.
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"user_register", "profile_edit", "user_information", "game_point", "game_unlock",
				"game_start", "game_restart", "game_recording_register", "game_competitor", "game_collection", "game_rank",
				"favorite_info", "oshirase", "fb_invite", "token_expire"}) {
			filter.addAction(action);
		}
		GeminiApp.appContext().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		server.stop();
		// Clearing the property keeps later test classes from reaching the stopped server.
		System.clearProperty("gemini.host.app-server.example");
	}

	/** Waits (bounded) for the broadcast with this action. */
	private Intent await(String action) throws InterruptedException {
		// Bounded to about ten seconds: 500 tries with a 20 ms sleep. Removing from the list
		// inside the for-each is followed at once by a return, so the iteration never continues
		// over the changed list.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent in : received) {
				if (action.equals(in.getAction())) {
					received.remove(in);
					return in;
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no broadcast " + action);
	}

	/** The String extra that the broadcast with this action carries under the same name. */
	private String text(String action) throws InterruptedException {
		// Each reply carries its JSON, or an error text, in an extra named like its action; the
		// restart reply is the exception.
		return await(action).getStringExtra(action);
	}

	private JSONObject content(String action) throws Exception {
		return new JSONObject(text(action)).getJSONObject("content");
	}

	private GeminiAPIData.RegisterData register(String nickname, String facebookId) throws Exception {
		// Registers with icon 3, which registerReadAndEditUser reads back.
		GeminiAPI.geminiUserRegister(nickname, 3, "", facebookId, null);
		return GeminiJsonParser.parseUserRegister(new JSONObject(text("user_register")));
	}

	private GeminiAPIData.UserInformationData info(String token) throws Exception {
		GeminiAPI.geminiUserInformation(token, GeminiAPI.NO_VALUE_INT);
		return GeminiJsonParser.parseUserInformation(new JSONObject(text("user_information")));
	}

	private GeminiAPIData.GamePointRegisterData point(String token, int watt) throws Exception {
		// The same time string goes both into the md5 with "gemini" and as its own argument.
		String time = GeminiAPI.getUnixTime();
		GeminiAPI.geminiGamePointRegister(token, GeminiAPI.md5("gemini" + time), time, watt);
		return GeminiJsonParser.parseGamePointRegister(new JSONObject(text("game_point")));
	}

	private int unlock(String token, int code) throws Exception {
		GeminiAPI.geminiGameUnlock(token, code);
		return GeminiJsonParser.parseGameUnlock(new JSONObject(text("game_unlock")));
	}

	private void recording(String token, int code, int score, String log) throws Exception {
		String time = GeminiAPI.getUnixTime();
		GeminiAPI.geminiGameRecordingsRegister(token, GeminiAPI.md5("gemini" + time), time, code, score, log);
		// A recording that succeeds is answered with an empty string.
		assertEquals("", text("game_recording_register"));
	}

	/** A user who has unlocked game 100 and recorded a score in it. */
	private GeminiAPIData.RegisterData player(String nickname, String facebookId, int score) throws Exception {
		// Points come before unlocking because unlocking costs watt: 100 watt pays for game 100
		// here.
		GeminiAPIData.RegisterData u = register(nickname, facebookId);
		point(u.token, 100);
		unlock(u.token, 100);
		recording(u.token, 100, score, "log of " + nickname);
		return u;
	}

	/** Signs the user in on this device as the screens expect (prefs token and user_id, then MyUserData). */
	private void signIn(GeminiAPIData.RegisterData u) {
		Utils.saveParam(GeminiApp.appContext(), u.token, "token");
		Utils.saveParam(GeminiApp.appContext(), "" + u.user_id, "user_id");
		// initMyData must return true, and runs after both values are saved so it can read them.
		assertTrue(GeminiApp.initMyData());
	}

	@Test
	public void registerReadAndEditUser() throws Exception {
		String token = register("花子", "fb1").token;
		GeminiAPIData.UserInformationData info = info(token);
		assertEquals("花子", info.nickname);
		assertEquals(3, info.icon_id);

		GeminiAPI.geminiUserEdit(token, "Hana", 5, "", "", "http://img.example/h.png");
		text("profile_edit");
		info = info(token);
		assertEquals("Hana", info.nickname);
		assertEquals(5, info.icon_id);
		assertEquals("http://img.example/h.png", info.icon_url);
	}

	@Test
	public void pointsAndOfflineUpload() throws Exception {
		GeminiAPIData.RegisterData u = register("a", "");
		signIn(u);
		GeminiAPIData.GamePointRegisterData p = point(u.token, 250);
		assertEquals(250, p.rest_watt);
		assertEquals(2, p.tree_count);
		unlock(u.token, 100);

		// The expected 200 is 250 from points, less 100 for unlocking game 100, plus the two
		// cached plays of 30 and 20.
		LocalCacheManager.getInstance().savePlayData(30, 100, 77, "[1]");
		LocalCacheManager.getInstance().savePlayData(20, 100, 99, "[2]");
		JSONObject offline = LocalCacheManager.getInstance().loadPlayData();
		String time = GeminiAPI.getUnixTime();
		GeminiAPI.geminiGameOfflineRegister(u.token, GeminiAPI.md5("gemini" + time), time,
				offline.getInt("total_watt"), offline.getJSONArray("play_data"));
		// The offline upload has no broadcast to wait on, so this polls the user data for up to
		// about ten seconds without idling the looper.
		for (int i = 0; i < 500 && GeminiApp.getMyData().watt != 200; i++) {
			Thread.sleep(20);
		}
		assertEquals(200, GeminiApp.getMyData().watt);
		assertEquals(3, GeminiApp.getMyData().treeCount);
		assertEquals(200, info(u.token).watt);
	}

	@Test
	public void unlockPlayAndReplayTheBestLog() throws Exception {
		GeminiAPIData.RegisterData a = register("A", ""), b = register("B", "fb-b");
		point(a.token, 300);
		// unlock returns the watt left: 300 less 100 is 200.
		assertEquals(200, unlock(a.token, 100));
		point(b.token, 100);
		unlock(b.token, 100);

		GeminiAPI.geminiGameStartRegister(b.token, 100, GeminiAPI.getUnixTime(), true, 0, false);
		int play = GeminiJsonParser.parseGameStartRegister(new JSONObject(text("game_start")));
		assertNotEquals(0, play);
		GeminiAPI.geminiGameEndRegister(b.token, play, GeminiAPI.getUnixTime(), 500, 50);
		// b records 500 and then 400; the competitor reply keeps the best score, 500, and its log.
		recording(b.token, 100, 500, "[b's moves]");
		recording(b.token, 100, 400, "[worse]");

		GeminiAPI.geminiGameCompetitorInformation(a.token, 100, GeminiAPI.NO_VALUE_INT);
		JSONObject c = content("game_competitor");
		assertEquals(b.user_id, c.getInt("competitor_user_id"));
		assertEquals("B", c.getString("competitor_user_nickname"));
		assertEquals("fb-b", c.getString("competitor_social_id"));
		assertEquals(500, c.getInt("competitor_best_score"));
		assertEquals("[b's moves]", c.getString("competitor_log"));

		// This start, naming b as competitor, is answered by a game_restart broadcast whose extra
		// is still named game_start, so await is used directly.
		GeminiAPI.geminiGameStartRegister(a.token, 100, GeminiAPI.getUnixTime(), false, b.user_id, true);
		String restart = await("game_restart").getStringExtra("game_start");
		assertNotEquals(0, GeminiJsonParser.parseGameStartRegister(new JSONObject(restart)));

		GeminiAPI.geminiGameCollectionList(b.token);
		GeminiAPIData.CollectionData games = GeminiJsonParser.parseCollectionList(new JSONObject(text("game_collection")));
		assertEquals(1, games.enable_games.size());
		assertEquals(100, games.enable_games.get(0).game_code);
		assertEquals(500, games.enable_games.get(0).best_score);
	}

	@Test
	public void rankingsFavouritesNewsFriendsAndCampaign() throws Exception {
		// Scores of 10, 30 and 20 rank B, C, A; the Facebook ranking holds two entries, as many as
		// the players with a Facebook id.
		GeminiAPIData.RegisterData a = player("A", "", 10), b = player("B", "fb-b", 30), c = player("C", "fb-c", 20);

		GeminiAPI.geminiGameRankingList(a.token, "fb-token");
		GeminiAPIData.RankingListData r = GeminiJsonParser.parseGameRankingList(new JSONObject(text("game_rank")));
		GeminiAPIData.GameRankingData total = r.total_ranking.get(0);
		assertEquals(100, total.game_code);
		assertEquals(3, total.rank_data.size());
		assertEquals("B", total.rank_data.get(0).nickname);
		assertEquals(30, total.rank_data.get(0).score);
		assertEquals(3, total.rank_data.get(2).rank);
		assertEquals(3, r.daily_ranking.get(0).rank_data.size());
		assertEquals(2, r.facebook_ranking.get(0).rank_data.size());

		GeminiAPI.geminiFavoritePlayerRegister(a.token, b.user_id, 100);
		// Register and cancel both answer favorite_info; the second wait only makes sure the
		// cancel is done before favourites are read again.
		assertTrue(await("favorite_info").getBooleanExtra("favorite_info", false));
		GeminiAPIData.HistoryData fav = info(a.token).favorites.get(0);
		assertEquals(b.user_id, fav.competitor_user_id);
		assertEquals("fb-b", fav.competitor_social_id);
		GeminiAPI.geminiFavoritePlayerCancel(a.token, b.user_id, 100);
		await("favorite_info");
		assertEquals(0, info(a.token).favorites.size());

		server.addNews("お知らせ", "", "news.example/1", "more");
		GeminiAPI.geminiInformation(a.token);
		ArrayList<GeminiAPIData.InformationData> news = GeminiJsonParser.parseInformation(new JSONObject(text("oshirase")));
		assertEquals("お知らせ", news.get(0).information);
		assertEquals("http://news.example/1", news.get(0).link_url);

		GeminiAPI.geminiFacebookFriendData(a.token, "fb-token", 1, null);
		GeminiAPIData.FacebookFriendListData page = GeminiJsonParser.parseFacebookFriendInfo(new JSONObject(text("fb_invite")));
		assertEquals("fb-b", page.friends.get(0).id);
		// The second page is asked for with the first page's next_page; an empty next_page marks
		// the last page.
		GeminiAPI.geminiFacebookFriendData(a.token, "fb-token", 1, page.next_page);
		page = GeminiJsonParser.parseFacebookFriendInfo(new JSONObject(text("fb_invite")));
		assertEquals("C", page.friends.get(0).name);
		assertEquals("", page.next_page);

		server.setCampaign("http://campaign.example/c", "体験");
		// geminiCampaignUrl answers directly instead of by broadcast: URL first, title second.
		String[] campaign = GeminiAPI.geminiCampaignUrl();
		assertEquals("http://campaign.example/c", campaign[0]);
		assertEquals("体験", campaign[1]);
	}

	@Test
	public void offlineCachesAnswerUnderTheSameBroadcasts() throws Exception {
		// Each live reply is cached through LocalCacheManager before the network is cut; each load
		// afterwards must broadcast the cached text unchanged under the same action.
		GeminiAPIData.RegisterData u = player("U", "", 42);
		signIn(u);
		GeminiAPI.geminiUserInformation(u.token, u.user_id);
		String user = text("user_information");
		LocalCacheManager.getInstance().saveUserData(user);
		GeminiAPI.geminiGameCollectionList(u.token);
		String collection = text("game_collection");
		LocalCacheManager.getInstance().saveGameCollectionData(collection);
		GeminiAPI.geminiGameRankingList(u.token, null);
		String rank = text("game_rank");
		LocalCacheManager.getInstance().saveOfflineRankData(rank);
		Utils.saveParam(GeminiApp.appContext(), "[{\"game_code\":100}]", "offline_competitor_data");
		GeminiAPI.geminiGameCompetitorInformation(u.token, 100, GeminiAPI.NO_VALUE_INT);
		String competitor = text("game_competitor");
		LocalCacheManager.getInstance().saveGameCompetitorData(competitor, 100);
		LocalCacheManager.getInstance().saveHistoryData("100", "7", "Rival", "4", "fb-rival", "");

		ConnectivityManager cm = (ConnectivityManager) GeminiApp.appContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(Utils.isNetworkAvaiable());
		LocalCacheManager.getInstance().loadUserData();
		assertEquals(user, text("user_information"));
		LocalCacheManager.getInstance().loadGameCollectionData();
		assertEquals(collection, text("game_collection"));
		LocalCacheManager.getInstance().loadOfflineRankData();
		assertEquals(rank, text("game_rank"));
		LocalCacheManager.getInstance().loadGameCompetitorData(100);
		assertEquals(competitor, text("game_competitor"));
		GeminiAPIData.HistoryData h = LocalCacheManager.getInstance().loadHistoryData().get(0);
		assertEquals("Rival", h.competitor_user_nickname);
		assertEquals("fb-rival", h.competitor_social_id);
	}

	@Test
	public void repliesWithoutTheirListParseAsEmpty() throws Exception {
		assertEquals(0, GeminiJsonParser.parseCollectionList(new JSONObject("{\"content\":{}}")).enable_games.size());
		assertEquals(0, GeminiJsonParser.parseFacebookFriendInfo(new JSONObject("{\"content\":{\"next_page\":\"\"}}")).friends.size());
	}

	@Test
	public void todaysScoreReplacesAnEarlierDaysRankData() throws Exception {
		// The cache is stamped with an earlier day, so saving today's score for game 300 replaces
		// it, leaving one entry for game 300.
		Utils.saveParam(GeminiApp.appContext(), "{\"date\":\"2000-01-01\",\"data\":[{\"game_code\":100,\"score\":5}]}", "playing_rank_data");
		LocalCacheManager.getInstance().savePlayingRankData(300, 40);
		JSONArray today = LocalCacheManager.getInstance().loadPlayingRankData();
		assertEquals(1, today.length());
		assertEquals(300, today.getJSONObject(0).getInt("game_code"));
	}

	@Test
	public void tokenExpiryErrorsAndNetworkFailure() throws Exception {
		// An unknown token is answered with token_expire instead of game_collection.
		GeminiAPI.geminiGameCollectionList("unknown-token");
		await("token_expire");

		String token = register("poor", "").token;
		// A fresh user with no points cannot unlock game 900; the error text arrives in the
		// game_unlock extra.
		GeminiAPI.geminiGameUnlock(token, 900);
		assertEquals("Data failure : watt is short", text("game_unlock"));

		// Binding and closing a socket yields a port nothing listens on, so the request fails and
		// the reply is ERROR_NETWORK.
		ServerSocket s = new ServerSocket(0);
		s.close();
		System.setProperty("gemini.host.app-server.example", "127.0.0.1:" + s.getLocalPort());
		GeminiAPI.geminiGameCollectionList(token);
		assertEquals(GeminiAPI.ERROR_NETWORK, text("game_collection"));
	}
}
