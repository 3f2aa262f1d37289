/*
 * Stand-in for the game's server (GeminiAPI.USE_SERVER, http://app-server.example/psa), which is not
 * to be had. It answers every endpoint GeminiAPI calls under /psa, plus /campaign.json, in the
 * shapes GeminiJsonParser reads, computed from the requests it has seen: users and their tokens,
 * watt (one tree per 100 watt earned), unlocked games at a cost per game, best score and play log
 * per game and user, favourites, rankings from the recorded scores. News items and the campaign
 * are what addNews / setCampaign put in, and Facebook friends who do not play what addFacebookFriend
 * puts in (the real server asks Facebook). An unknown token gets error 130.
 * Point the app at it with the system property gemini.host.app-server.example=127.0.0.1:<port>.
 */
package jp.zennolor.gemini.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class GameServer implements HttpHandler {
	/** Game codes and the watt each costs to unlock. */
	private static final int[] CODES = {100,300,500,600,200,800,400,700,900,1100,1300,1400,1000,1600,1200,1500,1700,1900,2100,2200,1800,2400,2000,2300};
	private static final int[] COSTS = {100,100,100,100,100,100,100,100,800,800,800,800,800,800,800,800,2400,2400,2400,2400,2400,2400,2400,2400};
	private static final int WATT_PER_TREE = 100;

	private static class Game {
		int best;
		String log = "";
	}

	private static class User {
		int id;
		String token, nickname, twitterId = "", facebookId = "", iconUrl = "";
		int iconId, watt, earned;
		Map<Integer, Game> games = new LinkedHashMap<Integer, Game>();
		List<int[]> favorites = new ArrayList<int[]>(); // {user_id, game_code}

		String socialId() {
			return facebookId.length() > 0 ? facebookId : twitterId;
		}
	}

	private static class Score {
		int userId, gameCode, score;
		String day;
	}

	private final HttpServer server;
	private final List<User> users = new ArrayList<User>();
	private final List<Score> scores = new ArrayList<Score>();
	private final Map<Integer, int[]> plays = new HashMap<Integer, int[]>(); // play_id -> {user_id, game_code}
	private final JSONArray news = new JSONArray();
	private final List<String[]> facebookFriends = new ArrayList<String[]>(); // {id, name}, not players
	private String campaignUrl, campaignText;

	private GameServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public static GameServer start(int port) {
		try {
			return new GameServer(port);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Adds a Facebook friend who does not play, listed by /api/user/fb/friends with registered 0. */
	public synchronized void addFacebookFriend(String id, String name) {
		facebookFriends.add(new String[] {id, name});
	}

	/** Publishes a news item, served by /api/info newest first. */
	public synchronized void addNews(String information, String image, String linkUrl, String linkTitle) {
		try {
			news.put(new JSONObject().put("id", news.length() + 1)
					.put("publish_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
					.put("information", information).put("image", image)
					.put("link_url", linkUrl).put("link_title", linkTitle));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Sets what /campaign.json answers; until then it answers 404. */
	public synchronized void setCampaign(String url, String text) {
		campaignUrl = url;
		campaignText = text;
	}

	/** An answer other than 200. */
	private static class Failure extends Exception {
		final int status, code;

		Failure(int status, int code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String body;
		try {
			if (ex.getRequestHeaders().getFirst("Authorization") == null) {
				throw new Failure(401, 401, "basic auth required");
			}
			Map<String, String> p = new HashMap<String, String>();
			parse(ex.getRequestURI().getRawQuery(), p);
			parse(read(ex.getRequestBody()), p);
			String path = ex.getRequestURI().getPath();
			if (path.replace("//", "/").equals("/psa/campaign.json")) {
				if (campaignUrl == null) {
					throw new Failure(404, 404, "no campaign");
				}
				body = new JSONObject().put("url", campaignUrl).put("text", campaignText).toString();
			} else {
				String call = ex.getRequestMethod() + " " + path;
				body = new JSONObject().put("content", answer(call, p)).toString();
			}
		} catch (Failure f) {
			status = f.status;
			body = error(f.code, f.getMessage());
		} catch (Exception e) {
			status = 500;
			body = error(500, String.valueOf(e));
		}
		byte[] out = body.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(status, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	private Object answer(String call, Map<String, String> p) throws Exception {
		if (call.equals("POST /psa/api/user")) {
			User u = new User();
			u.id = users.size() + 1;
			u.token = UUID.randomUUID().toString().replace("-", "");
			u.nickname = need(p, "nickname");
			u.iconId = num(p, "icon_id");
			u.twitterId = opt(p, "twitter_id", "");
			u.facebookId = opt(p, "facebook_id", "");
			u.iconUrl = opt(p, "icon_url", "");
			users.add(u);
			return new JSONObject().put("user_id", u.id).put("token", u.token);
		}
		if (call.equals("GET /psa/api/user/check")) {
			String social = need(p, "social_user_id");
			boolean fb = num(p, "social_code") == 2;
			for (User u : users) {
				if (social.equals(fb ? u.facebookId : u.twitterId)) {
					return new JSONObject().put("user_id", u.id).put("token", u.token);
				}
			}
			return new JSONObject();
		}
		User me = byToken(p.get("token"));
		if (call.equals("POST /psa/api/user/edit")) {
			me.nickname = need(p, "nickname");
			me.iconId = num(p, "icon_id");
			me.iconUrl = opt(p, "icon_url", me.iconUrl);
			return new JSONObject().put("user_id", me.id);
		}
		if (call.equals("GET /psa/api/user")) {
			User u = p.containsKey("user_id") ? byId(num(p, "user_id")) : me;
			JSONArray favs = new JSONArray();
			for (int[] f : u.favorites) {
				User c = byId(f[0]);
				favs.put(new JSONObject().put("game_code", f[1]).put("competitor_user_id", c.id)
						.put("competitor_user_nickname", c.nickname).put("competitor_user_icon_id", c.iconId)
						.put("competitor_social_id", c.socialId()).put("competitor_icon_url", c.iconUrl)
						.put("is_favorited", 1));
			}
			return new JSONObject().put("favorites", favs).put("nickname", u.nickname).put("watt", u.watt)
					.put("unlock_game_count", u.games.size()).put("tree_count", u.earned / WATT_PER_TREE)
					.put("icon_id", u.iconId).put("icon_url", u.iconUrl);
		}
		if (call.equals("POST /psa/api/user/location")) {
			need(p, "latitude");
			need(p, "longitude");
			return new JSONObject().put("geohash", p.get("latitude") + "," + p.get("longitude"));
		}
		if (call.equals("GET /psa/api/game/unlock")) {
			int code = num(p, "situation_code");
			int i = indexOf(code);
			if (!me.games.containsKey(code)) {
				if (me.watt < COSTS[i]) {
					throw new Failure(400, 201, "watt is short");
				}
				me.watt -= COSTS[i];
				me.games.put(code, new Game());
			}
			return watt(me);
		}
		if (call.equals("POST /psa/api/game/start")) {
			int code = num(p, "game_code");
			game(me, code);
			num(p, "start_time");
			int id = plays.size() + 1;
			plays.put(id, new int[] {me.id, code});
			return new JSONObject().put("play_id", id);
		}
		if (call.equals("POST /psa/api/game/end")) {
			int[] play = plays.get(num(p, "play_id"));
			if (play == null || play[0] != me.id) {
				throw new Failure(400, 100, "unknown play_id");
			}
			num(p, "end_time");
			num(p, "watt");
			record(me, play[1], num(p, "score"), null);
			return watt(me);
		}
		if (call.equals("GET /psa/api/game/point")) {
			key(p);
			earn(me, num(p, "watt"));
			return watt(me);
		}
		if (call.equals("POST /psa/api/game/offline")) {
			key(p);
			JSONArray plays = new JSONArray(need(p, "play_data"));
			for (int i = 0; i < plays.length(); i++) {
				JSONObject o = plays.getJSONObject(i);
				record(me, o.getInt("game_code"), o.getInt("score"), o.optString("log", ""));
			}
			earn(me, num(p, "total_watt"));
			return watt(me);
		}
		if (call.equals("POST /psa/api/game/recordings")) {
			key(p);
			record(me, num(p, "game_code"), num(p, "score"), need(p, "log"));
			return new JSONObject();
		}
		if (call.equals("GET /psa/api/game/competitor")) {
			int code = num(p, "game_code");
			indexOf(code);
			User c = null;
			if (p.containsKey("competitor_user_id")) {
				c = num(p, "competitor_user_id") > 0 ? byId(num(p, "competitor_user_id")) : null;
			} else {
				for (User u : users) { // the best other player of this game
					Game g = u.games.get(code);
					if (u != me && g != null && g.log.length() > 0 && (c == null || g.best > c.games.get(code).best)) {
						c = u;
					}
				}
			}
			Game g = c == null ? null : c.games.get(code);
			return new JSONObject().put("competitor_user_id", c == null ? 0 : c.id)
					.put("competitor_user_nickname", c == null ? "" : c.nickname)
					.put("competitor_social_id", c == null ? "" : c.socialId())
					.put("competitor_icon_url", c == null ? "" : c.iconUrl)
					.put("competitor_user_icon_id", c == null ? 0 : c.iconId)
					.put("competitor_best_score", g == null ? 0 : g.best)
					.put("competitor_log", g == null ? "" : g.log);
		}
		if (call.equals("GET /psa/api/game/collection")) {
			JSONArray list = new JSONArray();
			for (Map.Entry<Integer, Game> e : me.games.entrySet()) {
				list.put(new JSONObject().put("game_code", e.getKey()).put("best_score", e.getValue().best));
			}
			return new JSONObject().put("enable_games", list);
		}
		if (call.equals("GET /psa/api/game/ranking")) {
			String today = today();
			return new JSONObject().put("daily_ranking", ranking(today, false))
					.put("total_ranking", ranking(null, false))
					.put("facebook_ranking", p.containsKey("facebook_token") ? ranking(null, true) : new JSONArray());
		}
		if (call.equals("POST /psa/api/user/favorites") || call.equals("POST /psa/api/user/favorite/cancel")) {
			int other = byId(num(p, "user_id")).id, code = num(p, "game_code");
			for (int i = me.favorites.size() - 1; i >= 0; i--) {
				if (me.favorites.get(i)[0] == other && me.favorites.get(i)[1] == code) {
					me.favorites.remove(i);
				}
			}
			if (call.endsWith("favorites")) {
				me.favorites.add(new int[] {other, code});
			}
			return new JSONObject().put("favorites", me.favorites.size());
		}
		if (call.equals("GET /psa/api/info")) {
			JSONArray list = new JSONArray();
			for (int i = news.length() - 1; i >= 0; i--) {
				list.put(news.get(i));
			}
			return list;
		}
		if (call.equals("GET /psa/api/user/fb/friends")) {
			need(p, "access_token");
			List<JSONObject> friends = new ArrayList<JSONObject>();
			for (User u : users) {
				if (u != me && u.facebookId.length() > 0) {
					friends.add(new JSONObject().put("id", u.facebookId).put("name", u.nickname).put("registered", 1)
							.put("picture", u.iconUrl));
				}
			}
			for (String[] f : facebookFriends) {
				friends.add(new JSONObject().put("id", f[0]).put("name", f[1]).put("registered", 0).put("picture", ""));
			}
			String page = opt(p, "next_page", "");
			int from = page.isEmpty() ? 0 : Integer.parseInt(page);
			int to = Math.min(friends.size(), from + Integer.parseInt(opt(p, "limit", "25")));
			JSONArray data = new JSONArray();
			for (int i = from; i < to; i++) {
				data.put(friends.get(i));
			}
			return new JSONObject().put("next_page", to < friends.size() ? String.valueOf(to) : "").put("data", data);
		}
		throw new Failure(404, 404, "no such api: " + call);
	}

	private JSONObject watt(User u) throws JSONException {
		return new JSONObject().put("rest_watt", u.watt).put("tree_count", u.earned / WATT_PER_TREE);
	}

	private void earn(User u, int watt) {
		u.watt += watt;
		u.earned += watt;
	}

	/** Records a score; a log given with a score at least the best becomes the best play's log. */
	private void record(User u, int code, int score, String log) throws Failure {
		Game g = game(u, code);
		Score s = new Score();
		s.userId = u.id;
		s.gameCode = code;
		s.score = score;
		s.day = today();
		scores.add(s);
		if (score > g.best || (log != null && score == g.best)) {
			g.best = score;
			if (log != null) {
				g.log = log;
			}
		}
	}

	/** Per game, each user's best of the scores of the day given (or of all days), best first. */
	private JSONArray ranking(String day, boolean facebookOnly) throws Exception {
		Map<Integer, Map<Integer, Integer>> best = new LinkedHashMap<Integer, Map<Integer, Integer>>();
		for (Score s : scores) {
			if ((day != null && !day.equals(s.day)) || (facebookOnly && byId(s.userId).facebookId.length() == 0)) {
				continue;
			}
			if (!best.containsKey(s.gameCode)) {
				best.put(s.gameCode, new HashMap<Integer, Integer>());
			}
			Integer b = best.get(s.gameCode).get(s.userId);
			if (b == null || s.score > b) {
				best.get(s.gameCode).put(s.userId, s.score);
			}
		}
		JSONArray games = new JSONArray();
		for (Map.Entry<Integer, Map<Integer, Integer>> e : best.entrySet()) {
			List<Map.Entry<Integer, Integer>> rows = new ArrayList<Map.Entry<Integer, Integer>>(e.getValue().entrySet());
			Collections.sort(rows, new Comparator<Map.Entry<Integer, Integer>>() {
				@Override
				public int compare(Map.Entry<Integer, Integer> a, Map.Entry<Integer, Integer> b) {
					return b.getValue() - a.getValue();
				}
			});
			JSONArray data = new JSONArray();
			for (Map.Entry<Integer, Integer> r : rows) {
				User u = byId(r.getKey());
				data.put(new JSONObject().put("rank", data.length() + 1).put("user_id", u.id)
						.put("nickname", u.nickname).put("icon_id", u.iconId).put("icon_social_id", u.socialId())
						.put("icon_url", u.iconUrl).put("score", r.getValue()));
			}
			games.put(new JSONObject().put("game_code", e.getKey()).put("ranking_data", data));
		}
		return games;
	}

	private Game game(User u, int code) throws Failure {
		indexOf(code);
		Game g = u.games.get(code);
		if (g == null) {
			throw new Failure(400, 202, "game " + code + " is locked");
		}
		return g;
	}

	private static int indexOf(int code) throws Failure {
		for (int i = 0; i < CODES.length; i++) {
			if (CODES[i] == code) {
				return i;
			}
		}
		throw new Failure(400, 100, "unknown game_code " + code);
	}

	private User byToken(String token) throws Failure {
		for (User u : users) {
			if (u.token.equals(token)) {
				return u;
			}
		}
		throw new Failure(401, 130, "tokenが期限切れです");
	}

	private User byId(int id) throws Failure {
		if (id < 1 || id > users.size()) {
			throw new Failure(400, 100, "unknown user_id " + id);
		}
		return users.get(id - 1);
	}

	/** Wants the request key and its time stamp (md5 of a secret + time_stamp; the secret is not checked). */
	private static void key(Map<String, String> p) throws Failure {
		need(p, "key");
		need(p, "time_stamp");
	}

	private static String need(Map<String, String> p, String name) throws Failure {
		String v = p.get(name);
		if (v == null) {
			throw new Failure(400, 100, name + " is missing");
		}
		return v;
	}

	private static String opt(Map<String, String> p, String name, String def) {
		String v = p.get(name);
		return v == null ? def : v;
	}

	private static int num(Map<String, String> p, String name) throws Failure {
		try {
			return Integer.parseInt(need(p, name));
		} catch (NumberFormatException e) {
			throw new Failure(400, 100, name + " is not a number");
		}
	}

	private static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	private static String error(int code, String message) {
		try {
			return new JSONObject().put("content",
					new JSONArray().put(new JSONObject().put("error_code", code).put("error_message", message))).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void parse(String form, Map<String, String> into) throws IOException {
		if (form == null || form.length() == 0) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			into.put(URLDecoder.decode(name, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toString("UTF-8");
	}
}
