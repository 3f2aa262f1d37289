/*
 * Wraps the app's HTTP server API for games, users, favorites, notices and campaigns. Nearly every
 * public method builds an ExecutableRequest to USE_SERVER plus an endpoint path, adds basic-auth
 * credentials and form parameters, and calls execute with a listener. That listener's
 * onRequestComplete parses the body as JSON. It then reports the result as an Android broadcast
 * whose action and extra key share one name, or through an OnApiResponseListener. Non-200 replies
 * pass through checkTokenExpire: if it matches, a bare "token_expire" broadcast is sent, and
 * otherwise getError builds the text to send. geminiCampaignUrl instead uses
 * HttpRequester.requestGET and returns its parsed result directly.
 */
package jp.zennolor.gemini.io.api;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jp.zennolor.gemini.io.api.HttpRequester.ExecutableRequest;
import jp.zennolor.gemini.io.api.HttpRequester.HttpParamGet;
import jp.zennolor.gemini.io.api.HttpRequester.HttpResponseHolder;
import jp.zennolor.gemini.logic.GeminiApp;
import jp.zennolor.gemini.logic.LocalCacheManager;

import org.apache.http.client.HttpClient;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, and no call keeps state between requests. The one exception is the
 * offline-register callback, which writes into LocalCacheManager and GeminiApp.getMyData().
 */
public class GeminiAPI {
	
	/**
	 * Computed once when the class is initialised, from the application context's package name.
	 * GeminiApp.appContext() must therefore already return a context before any member of this
	 * class is first touched, or initialisation fails.
	 */
	static String TAG = GeminiApp.appContext().getPackageName() + ".API";
	
	// for server 
	public static final String TEST_SERVER = "http://dev-server.example";
	public static final String STAGING_SERVER = "http://staging-server.example/psa";
	public static final String RELEASE_SERVER = "http://app-server.example/psa";
	
	/**
	 * Base prefix for every endpoint call in this class. Each request URL is USE_SERVER followed
	 * by one of the path constants below, so changing this one value redirects every call here at
	 * once.
	 */
	public static final String USE_SERVER = RELEASE_SERVER;
	/*websocket*/
	public static final String WEBSOCKET_SERVER = "http://app-server.example:3000";
	
	/**
	 * Holds a host and path with no scheme prefix, unlike the other server strings.
	 */
	public static final String MOVIE_SERVER = "app-server.example/psa";
	
	// for ApiKey
	public static final String MD5_KEY  = "YOUR_MD5_KEY";
	
	/**
	 * Put into the result extra, or passed to the listener, when a response body cannot be parsed
	 * as JSON. It is not tied to any specific network failure.
	 */
	public static final String ERROR_NETWORK = "network_error";
	/**
	 * Prefix that getError places before the concatenated error messages. The separator " : "
	 * follows it.
	 */
	public static final String ERROR_VARIABLE = "Data failure";
	
	/**
	 * In geminiUserRegister and geminiUserEdit, a string argument equal to this value leaves its
	 * parameter out of the request. A null argument does not match and is not filtered by that
	 * check.
	 */
	public static final String NO_VALUE_STR = "";
	/**
	 * Sentinel for "no value". geminiGameCompetitorInformation and geminiUserInformation leave
	 * competitor_user_id and user_id out when the argument equals it. geminiGameStartRegister uses
	 * 0 for the same purpose instead.
	 */
	public static final int NO_VALUE_INT = Integer.MIN_VALUE;
	
	/**
	 * Sent with BASIC_AUTH_PASS as a basic-auth header on every request built in this class.
	 */
	public static final String BASIC_AUTH_USER = "YOUR_BASIC_AUTH_USER";
	public static final String BASIC_AUTH_PASS = "YOUR_BASIC_AUTH_PASS";
	
	// API End Point
	private static final String USER_REGISTER_URL = "/api/user";
	private static final String USER_EXITS_CHECK_URL = "/api/user/check";
	private static final String USER_EDIT_URL = "/api/user/edit";
	/**
	 * Same path as USER_REGISTER_URL. Registration POSTs to it and user information GETs it, so
	 * the HTTP method alone tells the two calls apart.
	 */
	private static final String USER_INFORMATION_URL = "/api/user";
	private static final String USER_LOCATION_URL = "/api/user/location";
	private static final String GAME_UNLOCK_URL = "/api/game/unlock";
	private static final String GAME_START_REGISTER_URL = "/api/game/start";
	private static final String GAME_END_REGISTER_URL = "/api/game/end";
	private static final String GAME_POINT_REGISTER = "/api/game/point";
	private static final String GAME_OFFLINE_REGISTER = "/api/game/offline";
	private static final String GAME_RANKING_LIST_URL = "/api/game/ranking";
	private static final String GAME_COMPETITOR_INFORMATION_URL = "/api/game/competitor";
	private static final String GAME_RECORDING_REGISTER_URL = "/api/game/recordings";
	private static final String FAVORITE_PLAYER_REGISTER_URL = "/api/user/favorites";
	private static final String FAVORITE_PLAYER_CANCEL_URL = "/api/user/favorite/cancel";
	private static final String GAME_COLLECTION_LIST_URL = "/api/game/collection";
	private static final String GEMINI_INFORMATION_LIST_URL = "/api/info";
	private static final String FACEBOOK_FRIEND_URL = "/api/user/fb/friends";
	/**
	 * Requested with a plain GET by geminiCampaignUrl. The reply is expected to be a JSON object
	 * holding "url" and "text".
	 */
	private static final String CAMPAIGN_URL = "/campaign.json";

	// for social code
	public static final int SOCIAL_CODE_TWITTER = 1;
	/**
	 * Values sent as social_code by geminiUserExistCheck, where 1 selects a Twitter id and 2 a
	 * Facebook id.
	 */
	public static final int SOCIAL_CODE_FACEBOOK = 2;
	
	// for game code
	public static final int GAME_CODE_1 = 100;
	/**
	 * Values meant for the game_code parameters taken by the game calls below.
	 */
	public static final int GAME_CODE_2 = 200;
	public static final int GAME_CODE_3 = 300;
	
	// for ranking code
	public static final int RANKING_CODE_DAILY = 1;
	public static final int RANKING_CODE_TOTAL= 2;
	public static final int RANKING_CODE_FACEBOOK = 3;
	
	// エラーコード
	public static final int ERROR_EXPIRE = 130;// token 有効期限切れエラー
	
	public static final String JIRIRI_SERVER = "http://maker-site.example/pss/spn/ap/";
	
	/**
	 * Callback used by the listener form of geminiUserExistCheck. It receives either the success
	 * JSON text, a getError string, or ERROR_NETWORK. It is not called on token expiry or when no
	 * response body arrives.
	 */
	public interface OnApiResponseListener{
		public void onApiResponse(String response);
	}
	

	/**
	 * Whole seconds since the epoch, truncated by integer division, as a decimal string. For
	 * example, 12345678 ms becomes 12345 s, which gives "12345".
	 */
	public static String getUnixTime(){
		long unixtime = System.currentTimeMillis() / 1000L;
		return String.valueOf(unixtime);
	}
	
	/**
	 * ジリリキャンペーンクーポンの取得を行うAPI
	 */
	
	public static String[] geminiCampaignUrl(){
		// Unlike the other calls, this one returns its result to the caller and takes no listener.
		// It gives a two-element array of url then text, or null when the request yields no holder
		// or body. It also gives null when parsing or either key lookup throws.
		String[] result = null;
		HttpParamGet getParam = new HttpParamGet(USE_SERVER + CAMPAIGN_URL);
		getParam.setBasicAuthHeader(BASIC_AUTH_USER, BASIC_AUTH_PASS);
		HttpResponseHolder holder  = HttpRequester.requestGET(getParam);
		
		// With no holder or body, the still-null result is returned, so callers must handle null.
		if(holder == null || holder.responseBody == null)
			return result;
		
		try{
			JSONObject json = new JSONObject(holder.responseBody); 
			String url = json.getString("url");
			String text = json.getString("text");
			// This line is reached only when both getString calls succeed. A missing "url" or
			// "text" key throws into the catch, and null is returned.
			result = new String[]{url,text};
			
		}catch (Exception e){
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * ゲームの遊び放題期間解放を行うapi
	 * 
	 * @param token
	 *            token
	 * @param situation_code
	 *            遊び放題期間を解放
	 */
	public static void geminiGameUnlock(final String token, final int situation_code) {

		// Sends a GET carrying token and situation_code, then reports through the "game_unlock"
		// action and extra. Most methods below follow the same completion pattern: invalid JSON
		// gives ERROR_NETWORK, a non-200 reply gives token_expire or getError text, and 200 gives
		// the whole JSON text. Any exception while building or executing the request is only
		// printed.
		try {
			ExecutableRequest er = HttpRequester.newRequest(HttpRequester.METHOD_GET, USE_SERVER + GAME_UNLOCK_URL);
			er.setBasicAuthHeader(BASIC_AUTH_USER, BASIC_AUTH_PASS);
			er.addParam("token", token);
			er.addParam("situation_code", situation_code);

			// The result is handled in onRequestComplete on the listener, not returned by this
			// method. The result therefore reaches the rest of the app only through the broadcasts
			// sent there.
			er.execute(new HttpRequester.HttpRequestListener() {

				// These three hooks call only the base implementations and change nothing. They
				// are the places to adjust the HTTP client, connection parameters or the prepared
				// request before sending.
				@Override
				protected void onSetHttpClient(HttpClient httpClient) {
					super.onSetHttpClient(httpClient);
				}

				@Override
				protected void onSetRequestParams(HttpParams httpParams) {
					super.onSetRequestParams(httpParams);
				}

				@Override
				protected void onRequestPrepare(ExecutableRequest echo_get, Uri requestUri) {
					super.onRequestPrepare(echo_get, requestUri);
				}

				@Override
				protected void onRequestComplete(HttpResponseHolder responseHolder) {
					super.onRequestComplete(responseHolder);
					// A null holder or null body sends no broadcast at all, so receivers waiting
					// on "game_unlock" hear nothing in that case.
					if ((responseHolder != null) && (responseHolder.responseBody != null)) {
						JSONObject json = null;
						 try {
							// Parsing happens before the status check, so an error reply is read
							// as JSON too. A non-JSON error page ends in the ERROR_NETWORK
							// broadcast below.
							json = new JSONObject(responseHolder.responseBody);
						} catch (JSONException e) {
							e.printStackTrace();
							
							Intent i = new Intent("game_unlock");
							i.putExtra("game_unlock", ERROR_NETWORK);
							GeminiApp.appContext().sendBroadcast(i);
							return;
						}
						// Any status other than 200 counts as failure here, including other 2xx
						// codes.
						if (responseHolder.returnCode != 200) {
							Intent i;
							// An expired token is broadcast under its own action with no extras,
							// so the "game_unlock" receiver gets no reply in that case.
							if(checkTokenExpire(json)){
								i = new Intent("token_expire");
							}else{
								i = new Intent("game_unlock");
								i.putExtra("game_unlock", getError(json));
							}
							GeminiApp.appContext().sendBroadcast(i);
						} else {
							Intent i = new Intent("game_unlock");
							// On success, the extra carries the whole response object as JSON
							// text, for the receiver to parse again.
							i.putExtra("game_unlock", json.toString());
							GeminiApp.appContext().sendBroadcast(i);
						}
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * ゲーム開始のapiです。
	 * 
	 * @param token
	 * @param game_code
	 * @param start_time
	 * @param no_competitor
	 * @param competitor_user_id
	 */
	public static void geminiGameStartRegister(final String token, final int game_code, final String start_time,
			final boolean no_competitor, final int competitor_user_id, final boolean isRestart) {

		// POSTs a game start. The action depends on isRestart, "game_restart" or "game_start", but
		// the extra key is "game_start" in both cases. Receivers of either action must therefore
		// read "game_start".
		try {
			ExecutableRequest er = HttpRequester.newRequest(HttpRequester.METHOD_POST, USE_SERVER + GAME_START_REGISTER_URL);
			er.setBasicAuthHeader(BASIC_AUTH_USER, BASIC_AUTH_PASS);
			er.addParam("token", token);
			er.addParam("game_code", game_code);
			er.addParam("start_time", start_time);
			// The boolean is sent as the integer 1 or 0.
			if (no_competitor) {
				er.addParam("no_competitor", 1);
			} else {
				er.addParam("no_competitor", 0);
			}
			// A competitor id of 0 leaves competitor_user_id out. This call uses 0 as its
			// sentinel, not NO_VALUE_INT, so passing NO_VALUE_INT would send that value.
			if (competitor_user_id != 0) {
				er.addParam("competitor_user_id", competitor_user_id);
			}
			er.execute(new HttpRequester.HttpRequestListener() {

				@Override
				protected void onSetHttpClient(HttpClient httpClient) {
					super.onSetHttpClient(httpClient);
				}

				@Override
				protected void onSetRequestParams(HttpParams httpParams) {
					super.onSetRequestParams(httpParams);
				}

				@Override
				protected void onRequestPrepare(ExecutableRequest echo_get, Uri requestUri) {
					super.onRequestPrepare(echo_get, requestUri);
				}

				@Override
				protected void onRequestComplete(HttpResponseHolder responseHolder) {
					super.onRequestComplete(responseHolder);
					if ((responseHolder != null) && (responseHolder.responseBody != null)) {
						Intent i;
						// The intent is created before parsing so the JSON-failure branch can
						// reuse it with the chosen action.
						if(isRestart){
							i = new Intent("game_restart");
						}else{
							i = new Intent("game_start");
						}
						
						JSONObject json;
						try {
							json = new JSONObject(responseHolder.responseBody);
						} catch (JSONException e) {
							e.printStackTrace();
							
							i.putExtra("game_start", ERROR_NETWORK);
							GeminiApp.appContext().sendBroadcast(i);
							return;
						}
						if (responseHolder.returnCode != 200) {
							if(checkTokenExpire(json)){
								// Replacing i discards the game_start or game_restart intent, so
								// on expiry only the bare "token_expire" broadcast goes out.
								i = new Intent("token_expire");
							}else{
								i.putExtra("game_start", getError(json));
							}
							GeminiApp.appContext().sendBroadcast(i);
						} else {
							i.putExtra("game_start", json.toString());
							GeminiApp.appContext().sendBroadcast(i);
						}
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * ゲーム終了時のapiです。
	 * 
	 * @param token
	 * @param play_id
	 * @param end_time
	 * @param score
	 * @param watt
	 */
	public static void geminiGameEndRegister(final String token, final int play_id, final String end_time, final int score,
			final int watt) {

		// POSTs the final score and watt for a play_id. The callback reports only token expiry,
		// and only when the reply parses as JSON. Success, other errors and unparsable bodies
		// produce no broadcast.
		try {
			ExecutableRequest er = HttpRequester.newRequest(HttpRequester.METHOD_POST, USE_SERVER + GAME_END_REGISTER_URL);
			er.setBasicAuthHeader(BASIC_AUTH_USER, BASIC_AUTH_PASS);
			er.addParam("token", token);
			er.addParam("play_id", play_id);
			er.addParam("end_time", end_time);
			er.addParam("score", score);
			er.addParam("watt", watt);
			er.execute(new HttpRequester.HttpRequestListener() {

				@Override
				protected void onSetHttpClient(HttpClient httpClient) {
					super.onSetHttpClient(httpClient);
				}

				@Override
				protected void onSetRequestParams(HttpParams httpParams) {
					super.onSetRequestParams(httpParams);
				}

				@Override
				protected void onRequestPrepare(ExecutableRequest echo_get, Uri requestUri) {
					super.onRequestPrepare(echo_get, requestUri);
				}

				@Override
				protected void onRequestComplete(HttpResponseHolder responseHolder) {
					super.onRequestComplete(responseHolder);
					if ((responseHolder != null) && (responseHolder.responseBody != null)) {
						// This action-less intent is never sent. It is replaced before the single
						// broadcast below.
						Intent i = new Intent();
						JSONObject json;
						try {
							json = new JSONObject(responseHolder.responseBody);
						} catch (JSONException e) {
							e.printStackTrace();
							return;
						}
						if (responseHolder.returnCode != 200) {
							if(checkTokenExpire(json)){
								i = new Intent("token_expire");
								GeminiApp.appContext().sendBroadcast(i);
							}
						}
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * ゲーム内ランキングのAPIです。
	 * 
	 * @param token
	 * @param facebook_token
	 */
	public static void geminiGameRankingList(final String token, final String facebook_token) {

		// GETs the ranking list under the "game_rank" action and extra, with the usual completion
		// handling.
		try {
			ExecutableRequest er = HttpRequester.newRequest(HttpRequester.METHOD_GET, USE_SERVER + GAME_RANKING_LIST_URL);
			er.setBasicAuthHeader(BASIC_AUTH_USER, BASIC_AUTH_PASS);
			er.addParam("token", token);
			// A null facebook_token leaves that parameter out. An empty string is still sent.
			if (facebook_token != null) {
				er.addParam("facebook_token", facebook_token);
			}
			er.execute(new HttpRequester.HttpRequestListener() {

				@Override
				protected void onSetHttpClient(HttpClient httpClient) {
					super.onSetHttpClient(httpClient);
				}

				@Override
				protected void onSetRequestParams(HttpParams httpParams) {
					super.onSetRequestParams(httpParams);
				}

				@Override
				protected void onRequestPrepare(ExecutableRequest echo_get, Uri requestUri) {
					super.onRequestPrepare(echo_get, requestUri);
				}

				@Override
				protected void onRequestComplete(HttpResponseHolder responseHolder) {
					super.onRequestComplete(responseHolder);
					if ((responseHolder != null) && (responseHolder.responseBody != null)) {
						JSONObject json;
						try {
							json = new JSONObject(responseHolder.responseBody);
						} catch (JSONException e) {
							e.printStackTrace();
							
							Intent i = new Intent("game_rank");
							i.putExtra("game_rank", ERROR_NETWORK);
							GeminiApp.appContext().sendBroadcast(i);
							return;
							
						}
						if (responseHolder.returnCode != 200) {
							Intent i;
							if(checkTokenExpire(json)){
								i = new Intent("token_expire");
							}else{
								i = new Intent("game_rank");
								i.putExtra("game_rank", getError(json));
							}
							GeminiApp.appContext().sendBroadcast(i);
						} else {
							Intent i = new Intent("game_rank");
							i.putExtra("game_rank", json.toString());
							GeminiApp.appContext().sendBroadcast(i);
						}
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * ゲームの録画を保存するAPIです。
	 * 
	 * @param token
	 * @param key
	 * @param time_stamp
	 * @param game_code
	 * @param score
	 * @param log
	 */
	public static void geminiGameRecordingsRegister(final String token, final String key, final String time_stamp, final int game_code,
			final int score, final String log) {
		// POSTs a recording with its key, time stamp, game code, score and log text under
		// "game_recording_register".
		try {
			ExecutableRequest er = HttpRequester.newRequest(HttpRequester.METHOD_POST, USE_SERVER + GAME_RECORDING_REGISTER_URL);
			er.setBasicAuthHeader(BASIC_AUTH_USER, BASIC_AUTH_PASS);
			er.addParam("token", token);
			er.addParam("key", key);
			er.addParam("time_stamp", time_stamp);
			er.addParam("game_code", game_code);
			er.addParam("score", score);
			er.addParam("log", log);
			er.execute(new HttpRequester.HttpRequestListener() {

				@Override
				protected void onSetHttpClient(HttpClient httpClient) {
					super.onSetHttpClient(httpClient);
				}

				@Override
				protected void onSetRequestParams(HttpParams httpParams) {
					super.onSetRequestParams(httpParams);
				}

				@Override
				protected void onRequestPrepare(ExecutableRequest echo_get, Uri requestUri) {
					super.onRequestPrepare(echo_get, requestUri);
				}

				@Override
				protected void onRequestComplete(HttpResponseHolder responseHolder) {
					super.onRequestComplete(responseHolder);
					if ((responseHolder != null) && (responseHolder.responseBody != null)) {
						JSONObject json;
						try {
							json = new JSONObject(responseHolder.responseBody);
						} catch (JSONException e) {
							Intent i = new Intent("game_recording_register");
							i.putExtra("game_recording_register", ERROR_NETWORK);
							GeminiApp.appContext().sendBroadcast(i);
							
							e.printStackTrace();
							return;
						}
						if (responseHolder.returnCode != 200) {
							Intent i;
							if(checkTokenExpire(json)){
								i = new Intent("token_expire");
							}else{
								i = new Intent("game_recording_register");
								i.putExtra("game_recording_register", getError(json));
							}
							GeminiApp.appContext().sendBroadcast(i);
						} else {
							Intent i = new Intent("game_recording_register");
							// Success sends an empty extra, not the response JSON. Receivers tell
							// success apart by the empty string, against ERROR_NETWORK or getError
							// text, which always starts with ERROR_VARIABLE.
							i.putExtra("game_recording_register", "");
							GeminiApp.appContext().sendBroadcast(i);
						}
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * ゲーム対戦情報取得のapiです。
	 * 
	 * @param token
	 * @param game_code
	 * @param competitor_user_id
	 */
	public static void geminiGameCompetitorInformation(final String token, final int game_code, final int competitor_user_id) {
		// GETs competitor data for a game under "game_competitor". The competitor id is optional.
		try {
			ExecutableRequest er = HttpRequester.newRequest(HttpRequester.METHOD_GET, USE_SERVER + GAME_COMPETITOR_INFORMATION_URL);
			er.setBasicAuthHeader(BASIC_AUTH_USER, BASIC_AUTH_PASS);
			er.addParam("token", token);
			er.addParam("game_code", game_code);
			// Leaving competitor_user_id out lets the server choose, or report on no specific
			// opponent, as the server defines.
			if (competitor_user_id != NO_VALUE_INT) {
				er.addParam("competitor_user_id", competitor_user_id);
			}
			er.execute(new HttpRequester.HttpRequestListener() {

				@Override
				protected void onSetHttpClient(HttpClient httpClient) {
					super.onSetHttpClient(httpClient);
				}

				@Override
				protected void onSetRequestParams(HttpParams httpParams) {
					super.onSetRequestParams(httpParams);
				}

				@Override
				protected void onRequestPrepare(ExecutableRequest echo_get, Uri requestUri) {
					super.onRequestPrepare(echo_get, requestUri);
				}

				@Override
				protected void onRequestComplete(HttpResponseHolder responseHolder) {
					super.onRequestComplete(responseHolder);
					if ((responseHolder != null) && (responseHolder.responseBody != null)) {

						JSONObject json = null;
						// The outer condition already ensures a holder, so json is always set or
						// the method has returned before the status check.
						if (responseHolder != null) {
							try {
								json = new JSONObject(responseHolder.responseBody);
							} catch (JSONException e) {
								e.printStackTrace();
								
								Intent i = new Intent("game_competitor");
								i.putExtra("game_competitor", ERROR_NETWORK);
								GeminiApp.appContext().sendBroadcast(i);
								return;
							}
						}
						if (responseHolder.returnCode != 200) {
							Intent i ;
							if(checkTokenExpire(json)){
								i = new Intent("token_expire");
							}else{
								i = new Intent("game_competitor");
								i.putExtra("game_competitor", getError(json));
							}
							GeminiApp.appContext().sendBroadcast(i);
						} else {
							Intent i = new Intent("game_competitor");
							i.putExtra("game_competitor", json.toString());
							GeminiApp.appContext().sendBroadcast(i);
						}
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * コレクションの一覧のapiです
	 * 
	 * @param token
	 */
	public static void geminiGameCollectionList(final String token) {

		// GETs the collection list under "game_collection", with the usual completion handling.
		try {
			ExecutableRequest er = HttpRequester.newRequest(HttpRequester.METHOD_GET, USE_SERVER + GAME_COLLECTION_LIST_URL);
			er.setBasicAuthHeader(BASIC_AUTH_USER, BASIC_AUTH_PASS);
			er.addParam("token", token);
			er.execute(new HttpRequester.HttpRequestListener() {

				@Override
				protected void onSetHttpClient(HttpClient httpClient) {
					super.onSetHttpClient(httpClient);
				}

				@Override
				protected void onSetRequestParams(HttpParams httpParams) {
					super.onSetRequestParams(httpParams);
				}

				@Override
				protected void onRequestPrepare(ExecutableRequest echo_get, Uri requestUri) {
					super.onRequestPrepare(echo_get, requestUri);
				}

				@Override
				protected void onRequestComplete(HttpResponseHolder responseHolder) {
					super.onRequestComplete(responseHolder);
					if ((responseHolder != null) && (responseHolder.responseBody != null)) {
						JSONObject json;
						try {
							json = new JSONObject(responseHolder.responseBody);
						} catch (JSONException e) {
							e.printStackTrace();
							
							Intent i = new Intent("game_collection");
							i.putExtra("game_collection", ERROR_NETWORK);
							GeminiApp.appContext().sendBroadcast(i);
							return;
						}
						if (responseHolder.returnCode != 200) {
							Intent i ;
							if(checkTokenExpire(json)){
								i = new Intent("token_expire");
							}else{
								i = new Intent("game_collection");
								i.putExtra("game_collection", getError(json));
							}
							GeminiApp.appContext().sendBroadcast(i);
						} else {
							Intent i = new Intent("game_collection");
							i.putExtra("game_collection", json.toString());
							GeminiApp.appContext().sendBroadcast(i);
						}
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 季凛パワー送信のapiです
	 * 
	 * @param token
	 * @param key
	 * @param time_stamp
	 * @param watt
	 */
	public static void geminiGamePointRegister(final String token, final String key, final String time_stamp, final int watt) {

		// Sends the point registration as a GET, with key, time_stamp and watt as parameters, and
		// reports under "game_point".
		try {
			ExecutableRequest er = HttpRequester.newRequest(HttpRequester.METHOD_GET, USE_SERVER + GAME_POINT_REGISTER);
			er.setBasicAuthHeader(BASIC_AUTH_USER, BASIC_AUTH_PASS);
			er.addParam("token", token);
			er.addParam("key", key);
			er.addParam("time_stamp", time_stamp);
			er.addParam("watt", watt);
			er.execute(new HttpRequester.HttpRequestListener() {

				@Override
				protected void onSetHttpClient(HttpClient httpClient) {
					super.onSetHttpClient(httpClient);
				}

				@Override
				protected void onSetRequestParams(HttpParams httpParams) {
					super.onSetRequestParams(httpParams);
				}

				@Override
				protected void onRequestPrepare(ExecutableRequest echo_get, Uri requestUri) {
					super.onRequestPrepare(echo_get, requestUri);
				}

				@Override
				protected void onRequestComplete(HttpResponseHolder responseHolder) {
					super.onRequestComplete(responseHolder);
					if ((responseHolder != null) && (responseHolder.responseBody != null)) {
						JSONObject json;
						try {
							json = new JSONObject(responseHolder.responseBody);
						} catch (JSONException e) {
							e.printStackTrace();
							
							Intent i = new Intent("game_point");
							i.putExtra("game_point", ERROR_NETWORK);
							GeminiApp.appContext().sendBroadcast(i);
							return;
						}
						if (responseHolder.returnCode != 200) {
							Intent i ;
							if(checkTokenExpire(json)){
								i = new Intent("token_expire");
							}else{
								i = new Intent("game_point");
								i.putExtra("game_point", getError(json));
							}
							GeminiApp.appContext().sendBroadcast(i);
						} else {
							Intent i = new Intent("game_point");
							i.putExtra("game_point", json.toString());
							GeminiApp.appContext().sendBroadcast(i);
						}
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * オフライン時のプレイ送信のAPIです。
	 * 
	 * @param token
	 * @param key
	 * @param time_stamp
	 * @param total_watt
	 * @param play_data
	 */
	public static void geminiGameOfflineRegister(final String token, final String key, final String time_stamp, final int total_watt,
			final JSONArray play_data) {
		// POSTs plays collected while offline. It reports nothing by broadcast. A 200 reply clears
		// the local offline store and may update the in-memory user's watt and tree count.
		try {
			ExecutableRequest er = HttpRequester.newRequest(HttpRequester.METHOD_POST, USE_SERVER + GAME_OFFLINE_REGISTER);
			er.setBasicAuthHeader(BASIC_AUTH_USER, BASIC_AUTH_PASS);
			er.addParam("token", token);
			er.addParam("key", key);
			er.addParam("time_stamp", time_stamp);
			er.addParam("total_watt", total_watt);
			// play_data must be non-null. A null array throws here, before execute, and the outer
			// catch prints it, so no request is sent.
			er.addParam("play_data", play_data.toString());
			er.execute(new HttpRequester.HttpRequestListener() {

				@Override
				protected void onSetHttpClient(HttpClient httpClient) {
					super.onSetHttpClient(httpClient);
				}

				@Override
				protected void onSetRequestParams(HttpParams httpParams) {
					super.onSetRequestParams(httpParams);
				}

				@Override
				protected void onRequestPrepare(ExecutableRequest echo_get, Uri requestUri) {
					super.onRequestPrepare(echo_get, requestUri);
				}

				@Override
				protected void onRequestComplete(HttpResponseHolder responseHolder) {
					super.onRequestComplete(responseHolder);
					if ((responseHolder != null) && (responseHolder.responseBody != null)) {
						JSONObject json;
						try {
							json = new JSONObject(responseHolder.responseBody);
						} catch (JSONException e) {
							e.printStackTrace();
							return;
						}
						// Only an exact 200 clears the cache, so a failure keeps the offline data
						// for a later attempt through this method.
						if (responseHolder.returnCode == 200) {
							// The cache is cleared before the content is read. A 200 reply with no
							// "content" object therefore still drops the local data without
							// updating the counts.
							LocalCacheManager.getInstance().clearOfflineGameData();
							// -1 marks "not received". It stays only when "content" is absent or
							// not an object.
							int totalWatt = -1, treeCount = -1;

							JSONObject content = json.optJSONObject("content");
							if (content != null) {
								// optInt returns 0 for a missing or non-numeric key. With content
								// present but a key missing, the value becomes 0, not -1, and 0 is
								// then written into the user data.
								totalWatt = content.optInt("rest_watt");
								treeCount = content.optInt("tree_count");
							}

							// Both values must differ from -1 and user data must exist, or neither
							// field is changed. For example, content
							// {"rest_watt":40,"tree_count":3} sets watt to 40 and treeCount to 3.
							if (GeminiApp.getMyData() != null && totalWatt != -1 && treeCount != -1) {
								GeminiApp.getMyData().watt = totalWatt;
								GeminiApp.getMyData().treeCount = treeCount;
							}

						}
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * ユーザ登録
	 * 
	 * @param nickname
	 * @param iconNumberId
	 * @param twitterId
	 * @param facebookId
	 */
	public static void geminiUserRegister(final String nickname, final int iconNumberId, final String twitterId, final String facebookId, String iconUrl) {
		// POSTs a new user with nickname and icon id, plus the optional Twitter id, Facebook id
		// and icon URL. It reports under "user_register".
		try {
			ExecutableRequest er = HttpRequester.newRequest(HttpRequester.METHOD_POST, USE_SERVER + USER_REGISTER_URL);
			er.setBasicAuthHeader(BASIC_AUTH_USER, BASIC_AUTH_PASS);
			er.addParam("nickname", nickname);
			er.addParam("icon_id", iconNumberId);
			// Each optional id or URL is left out only when it equals NO_VALUE_STR.
			if(!NO_VALUE_STR.equals(twitterId)){
				er.addParam("twitter_id", twitterId);
			}
			if(!NO_VALUE_STR.equals(facebookId)){
				er.addParam("facebook_id", facebookId);
			}
			if(!NO_VALUE_STR.equals(iconUrl)){
				er.addParam("icon_url", iconUrl);
			}
			er.execute(new HttpRequester.HttpRequestListener() {

				@Override
				protected void onSetHttpClient(HttpClient httpClient) {
					super.onSetHttpClient(httpClient);
				}

				@Override
				protected void onSetRequestParams(HttpParams httpParams) {
					super.onSetRequestParams(httpParams);
				}

				@Override
				protected void onRequestPrepare(ExecutableRequest echo_get, Uri requestUri) {
					super.onRequestPrepare(echo_get, requestUri);
				}

				@Override
				protected void onRequestComplete(HttpResponseHolder responseHolder) {
					super.onRequestComplete(responseHolder);
					if ((responseHolder != null) && (responseHolder.responseBody != null)) {
						JSONObject json;
						try {
							json = new JSONObject(responseHolder.responseBody);
						} catch (JSONException e) {
							e.printStackTrace();
							
							Intent i = new Intent("user_register");
							i.putExtra("user_register", ERROR_NETWORK);
							GeminiApp.appContext().sendBroadcast(i);
							return;
						}
						if (responseHolder.returnCode != 200) {
							Intent i ;
							if(checkTokenExpire(json)){
								i = new Intent("token_expire");
							}else{
								i = new Intent("user_register");
								i.putExtra("user_register", getError(json));
							}
							GeminiApp.appContext().sendBroadcast(i);
						} else {
							// The success extra holds the whole reply JSON as text, and receivers
							// parse it to get the new account data.
							Intent i = new Intent("user_register");
							i.putExtra("user_register", json.toString());
							GeminiApp.appContext().sendBroadcast(i);
						}
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * ユーザ編集
	 * 
	 * @param token
	 * @param nickname
	 * @param iconNumberId
	 * @param iconUrl
	 */
	public static void geminiUserEdit(final String token, final String nickname, final int iconNumberId, final String twitterId, final String facebookId, String iconUrl) {
		// POSTs token, nickname, icon id and, unless it equals NO_VALUE_STR, icon_url. It reports
		// under "profile_edit". The twitterId and facebookId arguments are not added to this
		// request.
		try {
			ExecutableRequest er = HttpRequester.newRequest(HttpRequester.METHOD_POST, USE_SERVER + USER_EDIT_URL);
			er.setBasicAuthHeader(BASIC_AUTH_USER, BASIC_AUTH_PASS);
			er.addParam("token", token);
			er.addParam("nickname", nickname);
			er.addParam("icon_id", iconNumberId);
			if(!NO_VALUE_STR.equals(iconUrl)){
				er.addParam("icon_url", iconUrl);
			}
			
			// Logs the request URI at debug level before sending.
			Log.d(TAG, "User edit:" +er.getURI().toString());
			er.execute(new HttpRequester.HttpRequestListener() {

				@Override
				protected void onSetHttpClient(HttpClient httpClient) {
					super.onSetHttpClient(httpClient);
				}

				@Override
				protected void onSetRequestParams(HttpParams httpParams) {
					super.onSetRequestParams(httpParams);
				}

				@Override
				protected void onRequestPrepare(ExecutableRequest echo_get, Uri requestUri) {
					super.onRequestPrepare(echo_get, requestUri);
				}

				@Override
				protected void onRequestComplete(HttpResponseHolder responseHolder) {
					super.onRequestComplete(responseHolder);
					if ((responseHolder != null) && (responseHolder.responseBody != null)) {
						JSONObject json;
						try {
							json = new JSONObject(responseHolder.responseBody);
						} catch (JSONException e) {
							e.printStackTrace();
							
							Intent i = new Intent("profile_edit");
							i.putExtra("profile_edit", ERROR_NETWORK);
							GeminiApp.appContext().sendBroadcast(i);
							return;
						}
						if (responseHolder.returnCode != 200) {
							Intent i ;
							if(checkTokenExpire(json)){
								i = new Intent("token_expire");
							}else{
								i = new Intent("profile_edit");
								i.putExtra("profile_edit", getError(json));
							}
							GeminiApp.appContext().sendBroadcast(i);
						} else {
							Intent i = new Intent("profile_edit");
							i.putExtra("profile_edit", json.toString());
							GeminiApp.appContext().sendBroadcast(i);
						}
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * ユーザ情報取得
	 * 
	 * @param token
	 */
	public static void geminiUserInformation(final String token, final int userId) {

		// GETs user information under "user_information". Without a user_id the request carries
		// only the token.
		try {
			ExecutableRequest er = HttpRequester.newRequest(HttpRequester.METHOD_GET, USE_SERVER + USER_INFORMATION_URL);
			er.setBasicAuthHeader(BASIC_AUTH_USER, BASIC_AUTH_PASS);
			er.addParam("token", token);
			// Passing NO_VALUE_INT leaves user_id out. Any other value, including 0, is sent.
			if (userId != NO_VALUE_INT) {
				er.addParam("user_id", userId);
			}
			er.execute(new HttpRequester.HttpRequestListener() {

				@Override
				protected void onSetHttpClient(HttpClient httpClient) {
					super.onSetHttpClient(httpClient);
				}

				@Override
				protected void onSetRequestParams(HttpParams httpParams) {
					super.onSetRequestParams(httpParams);
				}

				@Override
				protected void onRequestPrepare(ExecutableRequest echo_get, Uri requestUri) {
					super.onRequestPrepare(echo_get, requestUri);
				}

				@Override
				protected void onRequestComplete(HttpResponseHolder responseHolder) {
					super.onRequestComplete(responseHolder);
					if ((responseHolder != null) && (responseHolder.responseBody != null)) {
						JSONObject json;
						try {
							json = new JSONObject(responseHolder.responseBody);
						} catch (JSONException e) {
							e.printStackTrace();
							
							Intent i = new Intent("user_information");
							i.putExtra("user_information", ERROR_NETWORK);
							GeminiApp.appContext().sendBroadcast(i);
							return;
						}
						if (responseHolder.returnCode != 200) {
							Intent i ;
							if(checkTokenExpire(json)){
								i = new Intent("token_expire");
							}else{
								i = new Intent("user_information");
								i.putExtra("user_information", getError(json));
							}
							GeminiApp.appContext().sendBroadcast(i);
						} else {
							Intent i = new Intent("user_information");
							i.putExtra("user_information", json.toString());
							GeminiApp.appContext().sendBroadcast(i);
						}
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * ユーザ存在確認のAPIです。
	 * @param apiResponseListener コールバックを返す
	 * @param socialUserId twitter_id または、 facebook_id
	 * @param socialCode social_code 1ならtwitter、2ならfacebook
	 */
	public static void geminiUserExistCheck(final OnApiResponseListener apiResponseListener,final String socialUserId, final int socialCode) {

		// GETs whether a social account is already registered and returns the outcome through the
		// supplied listener, not a result broadcast. The listener must be non-null, or the
		// completion callback throws when it tries to report.
		try {
			ExecutableRequest er = HttpRequester.newRequest(HttpRequester.METHOD_GET, USE_SERVER + USER_EXITS_CHECK_URL);
			er.setBasicAuthHeader(BASIC_AUTH_USER, BASIC_AUTH_PASS);
			er.addParam("social_user_id", socialUserId);
			er.addParam("social_code", socialCode);
			// Logs the full request URI at debug level, including its query parameters.
			Log.d(TAG, er.getURI().toString());
			er.execute(new HttpRequester.HttpRequestListener() {

				@Override
				protected void onSetHttpClient(HttpClient httpClient) {
					super.onSetHttpClient(httpClient);
				}

				@Override
				protected void onSetRequestParams(HttpParams httpParams) {
					super.onSetRequestParams(httpParams);
				}

				@Override
				protected void onRequestPrepare(ExecutableRequest echo_get, Uri requestUri) {
					super.onRequestPrepare(echo_get, requestUri);
				}

				@Override
				protected void onRequestComplete(HttpResponseHolder responseHolder) {
					super.onRequestComplete(responseHolder);
					if ((responseHolder != null) && (responseHolder.responseBody != null)) {
						JSONObject json;
						try {
							json = new JSONObject(responseHolder.responseBody);
						} catch (JSONException e) {
							e.printStackTrace();
							
							// Parse failures reach the listener as ERROR_NETWORK, so callers
							// compare against that constant.
							apiResponseListener.onApiResponse(ERROR_NETWORK);
							return;
						}
						if (responseHolder.returnCode != 200) {
							// On expiry the listener is not called. Only the global "token_expire"
							// broadcast goes out, so a caller waiting on the listener gets no
							// reply.
							if(checkTokenExpire(json)){
								Intent i = new Intent("token_expire");
								GeminiApp.appContext().sendBroadcast(i);
							}else{
								apiResponseListener.onApiResponse(getError(json));
							}
						} else {
							// On 200 the listener gets the whole response JSON as text.
							apiResponseListener.onApiResponse(json.toString());
						}
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * ユーザ存在確認のAPIです。
	 * @param socialUserId twitter_id または、 facebook_id
	 * @param socialCode social_code 1ならtwitter、2ならfacebook
	 */
	public static void geminiUserExistCheck(final String socialUserId, final int socialCode) {

		// Same request as the listener form above, but it reports through the "user_exist"
		// broadcast, and it does not log the URI.
		try {
			ExecutableRequest er = HttpRequester.newRequest(HttpRequester.METHOD_GET, USE_SERVER + USER_EXITS_CHECK_URL);
			er.setBasicAuthHeader(BASIC_AUTH_USER, BASIC_AUTH_PASS);
			er.addParam("social_user_id", socialUserId);
			er.addParam("social_code", socialCode);
			er.execute(new HttpRequester.HttpRequestListener() {

				@Override
				protected void onSetHttpClient(HttpClient httpClient) {
					super.onSetHttpClient(httpClient);
				}

				@Override
				protected void onSetRequestParams(HttpParams httpParams) {
					super.onSetRequestParams(httpParams);
				}

				@Override
				protected void onRequestPrepare(ExecutableRequest echo_get, Uri requestUri) {
					super.onRequestPrepare(echo_get, requestUri);
				}

				@Override
				protected void onRequestComplete(HttpResponseHolder responseHolder) {
					super.onRequestComplete(responseHolder);
					if ((responseHolder != null) && (responseHolder.responseBody != null)) {
						JSONObject json;
						try {
							json = new JSONObject(responseHolder.responseBody);
						} catch (JSONException e) {
							e.printStackTrace();
							
							Intent i = new Intent("user_exist");
							i.putExtra("user_exist", ERROR_NETWORK);
							GeminiApp.appContext().sendBroadcast(i);
							return;
						}
						if (responseHolder.returnCode != 200) {
							Intent i ;
							if(checkTokenExpire(json)){
								i = new Intent("token_expire");
							}else{
								i = new Intent("user_exist");
								i.putExtra("user_exist", getError(json));
							}
							GeminiApp.appContext().sendBroadcast(i);
						} else {
							Intent i = new Intent("user_exist");
							i.putExtra("user_exist", json.toString());
							GeminiApp.appContext().sendBroadcast(i);
						}
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 位置情報登録のapiです。
	 * 
	 * @param token
	 * @param latitude
	 * @param longitude
	 */
	public static void geminiUserLocation(final String token, final String latitude, final String longitude) {
		// POSTs latitude and longitude, passed as strings, with the token. It reports under
		// "ul_location_register".
		try {
			ExecutableRequest er = HttpRequester.newRequest(HttpRequester.METHOD_POST, USE_SERVER + USER_LOCATION_URL);
			er.setBasicAuthHeader(BASIC_AUTH_USER, BASIC_AUTH_PASS);
			er.addParam("token", token);
			er.addParam("latitude", latitude);
			er.addParam("longitude", longitude);
			er.execute(new HttpRequester.HttpRequestListener() {

				@Override
				protected void onSetHttpClient(HttpClient httpClient) {
					super.onSetHttpClient(httpClient);
				}

				@Override
				protected void onSetRequestParams(HttpParams httpParams) {
					super.onSetRequestParams(httpParams);
				}

				@Override
				protected void onRequestPrepare(ExecutableRequest echo_get, Uri requestUri) {
					super.onRequestPrepare(echo_get, requestUri);
				}

				@Override
				protected void onRequestComplete(HttpResponseHolder responseHolder) {
					super.onRequestComplete(responseHolder);
					if ((responseHolder != null) && (responseHolder.responseBody != null)) {
						JSONObject json;
						try {
							json = new JSONObject(responseHolder.responseBody);
						} catch (JSONException e) {
							e.printStackTrace();
							Intent i = new Intent("ul_location_register");
							i.putExtra("ul_location_register", ERROR_NETWORK);
							GeminiApp.appContext().sendBroadcast(i);
							return;
						}
						if (responseHolder.returnCode != 200) {
							Intent i;
							if (checkTokenExpire(json)) {
								i = new Intent("token_expire");
							} else {
								i = new Intent("ul_location_register");
								i.putExtra("ul_location_register", getError(json));
							}
							GeminiApp.appContext().sendBroadcast(i);
						} else {
							Intent i = new Intent("ul_location_register");
							i.putExtra("ul_location_register", json.toString());
							GeminiApp.appContext().sendBroadcast(i);
						}
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	 /**
	 * お気に入り選手登録
	 * @param token
	 * @param user_id
	 * @param game_code
	 */
	public static void geminiFavoritePlayerRegister(final String token, final int user_id, final int game_code) {

		// POSTs a favorite player for a game. Only a 200 reply produces a broadcast,
		// "favorite_info" with the boolean true. Failures and parse errors are silent, and token
		// expiry is not checked here.
		try {
			ExecutableRequest er = HttpRequester.newRequest(HttpRequester.METHOD_POST, USE_SERVER + FAVORITE_PLAYER_REGISTER_URL);
			er.setBasicAuthHeader(BASIC_AUTH_USER, BASIC_AUTH_PASS);
			er.addParam("token", token);
			er.addParam("user_id", user_id);
			er.addParam("game_code", game_code);
			er.execute(new HttpRequester.HttpRequestListener() {

				@Override
				protected void onSetHttpClient(HttpClient httpClient) {
					super.onSetHttpClient(httpClient);
				}

				@Override
				protected void onSetRequestParams(HttpParams httpParams) {
					super.onSetRequestParams(httpParams);
				}

				@Override
				protected void onRequestPrepare(ExecutableRequest echo_get, Uri requestUri) {
					super.onRequestPrepare(echo_get, requestUri);
				}

				@Override
				protected void onRequestComplete(HttpResponseHolder responseHolder) {
					super.onRequestComplete(responseHolder);
					if ((responseHolder != null) && (responseHolder.responseBody != null)) {
						JSONObject json;
						try {
							json = new JSONObject(responseHolder.responseBody);
						} catch (JSONException e) {
							e.printStackTrace();
							return;
						}
						// The body must still parse as JSON even on 200, or the method returns
						// before this point and sends nothing.
						if (responseHolder.returnCode == 200) {
							Intent i =new Intent("favorite_info");
							i.putExtra("favorite_info", true);
							GeminiApp.appContext().sendBroadcast(i);
						}
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}

	 }

	 /**
	 * お気に入り選手登録解除
	 * @param token
	 * @param user_id
	 * @param game_code
	 */
	 public static void geminiFavoritePlayerCancel(final String token, final int user_id, final int game_code) {

		// Cancels a favorite with the same parameters and the same success-only "favorite_info"
		// broadcast as registration. Receivers cannot tell the two apart from the intent alone.
		try {
			ExecutableRequest er = HttpRequester.newRequest(HttpRequester.METHOD_POST, USE_SERVER + FAVORITE_PLAYER_CANCEL_URL);
			er.setBasicAuthHeader(BASIC_AUTH_USER, BASIC_AUTH_PASS);
			er.addParam("token", token);
			er.addParam("user_id", user_id);
			er.addParam("game_code", game_code);
			er.execute(new HttpRequester.HttpRequestListener() {

				@Override
				protected void onSetHttpClient(HttpClient httpClient) {
					super.onSetHttpClient(httpClient);
				}

				@Override
				protected void onSetRequestParams(HttpParams httpParams) {
					super.onSetRequestParams(httpParams);
				}

				@Override
				protected void onRequestPrepare(ExecutableRequest echo_get, Uri requestUri) {
					super.onRequestPrepare(echo_get, requestUri);
				}

				@Override
				protected void onRequestComplete(HttpResponseHolder responseHolder) {
					super.onRequestComplete(responseHolder);
					if ((responseHolder != null) && (responseHolder.responseBody != null)) {
						JSONObject json;
						try {
							json = new JSONObject(responseHolder.responseBody);
						} catch (JSONException e) {
							e.printStackTrace();
							return;
						}
						if (responseHolder.returnCode == 200) {
							Intent i = new Intent("favorite_info");
							i.putExtra("favorite_info",true);
							GeminiApp.appContext().sendBroadcast(i);
						}
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}

	 }

	 /**
	 * ギャリリからのお知らせを取得
	 * @param token
	 */
	 public static void geminiInformation(final String token) {

		// GETs notices under the "oshirase" action and extra, with the usual completion handling.
		try {
			ExecutableRequest er = HttpRequester.newRequest(HttpRequester.METHOD_GET, USE_SERVER + GEMINI_INFORMATION_LIST_URL);
			er.setBasicAuthHeader(BASIC_AUTH_USER, BASIC_AUTH_PASS);
			er.addParam("token", token);
			er.execute(new HttpRequester.HttpRequestListener() {

				@Override
				protected void onSetHttpClient(HttpClient httpClient) {
					super.onSetHttpClient(httpClient);
				}

				@Override
				protected void onSetRequestParams(HttpParams httpParams) {
					super.onSetRequestParams(httpParams);
				}

				@Override
				protected void onRequestPrepare(ExecutableRequest echo_get, Uri requestUri) {
					super.onRequestPrepare(echo_get, requestUri);
				}

				@Override
				protected void onRequestComplete(HttpResponseHolder responseHolder) {
					super.onRequestComplete(responseHolder);
					if ((responseHolder != null) && (responseHolder.responseBody != null)) {
						JSONObject json ;
						try {
							json = new JSONObject(responseHolder.responseBody);
						} catch (JSONException e) {
							e.printStackTrace();
							
							Intent i = new Intent("oshirase");
							i.putExtra("oshirase", ERROR_NETWORK);
							GeminiApp.appContext().sendBroadcast(i);
							return;
							
						}
						if (responseHolder.returnCode != 200) {
							Intent i ;
							if(checkTokenExpire(json)){
								i = new Intent("token_expire");
							}else{
								i = new Intent("oshirase");
								i.putExtra("oshirase", getError(json));
							}
							GeminiApp.appContext().sendBroadcast(i);
						} else {
							Intent i = new Intent("oshirase");
							i.putExtra("oshirase", json.toString());
							GeminiApp.appContext().sendBroadcast(i);
						}
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}

	 }
	 
	/**
	 * Facebookの友達リストを取得するAPI
	 * @param token 
	 * @param fbToken facebookのトークン
	 * @param limit リミット数
	 * @param next_page 次のページ
	 */
	public static void geminiFacebookFriendData(final String token, final String fbToken, final int limit, final String next_page){
		// GETs a page of the user's Facebook friends, sending both the app token and the Facebook
		// access token. It reports under "fb_invite".
		try {
			ExecutableRequest er = HttpRequester.newRequest(HttpRequester.METHOD_GET, USE_SERVER + GeminiAPI.FACEBOOK_FRIEND_URL);
			er.setBasicAuthHeader(BASIC_AUTH_USER, BASIC_AUTH_PASS);
			er.addParam("token", token);
			er.addParam("access_token", fbToken);
			// A limit of -1 leaves the parameter out, and any other value, including 0, is sent.
			if(limit != -1){
				er.addParam("limit", limit);
			}
			// Both null and the literal text "null" count as "no next page". That lets a pager
			// value read from JSON as the string "null" end the paging.
			if(next_page != null && !"null".equals(next_page)){
				er.addParam("next_page", next_page);
			}
			er.execute(new HttpRequester.HttpRequestListener() {
				
				@Override
				protected void onSetHttpClient(HttpClient httpClient) {
					super.onSetHttpClient(httpClient);
				}
				
				@Override
				protected void onSetRequestParams(HttpParams httpParams) {
					super.onSetRequestParams(httpParams);
				}
				
				@Override
				protected void onRequestPrepare(ExecutableRequest echo_get,
						Uri requestUri) {
					super.onRequestPrepare(echo_get, requestUri);
				}
				
				@Override
				protected void onRequestComplete(HttpResponseHolder responseHolder) {
					super.onRequestComplete(responseHolder);
					if ((responseHolder != null) && (responseHolder.responseBody != null)) {
						JSONObject json ;
						try {
							json = new JSONObject(responseHolder.responseBody);
						} catch (JSONException e) {
							e.printStackTrace();
							
							Intent i = new Intent("fb_invite");
							i.putExtra("fb_invite", ERROR_NETWORK);
							GeminiApp.appContext().sendBroadcast(i);
							return;
							
						}
						if (responseHolder.returnCode != 200) {
							Intent i ;
							if(checkTokenExpire(json)){
								i = new Intent("token_expire");
							}else{
								i = new Intent("fb_invite");
								i.putExtra("fb_invite", getError(json));
							}
							GeminiApp.appContext().sendBroadcast(i);
						} else {
							Intent i = new Intent("fb_invite");
							i.putExtra("fb_invite", json.toString());
							GeminiApp.appContext().sendBroadcast(i);
						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	 /**
	  * Returns the MD5 digest of the input as lowercase hex, 32 characters for the 16-byte digest.
	  * It returns an empty string if the runtime lacks MD5. A null input throws, since no branch
	  * catches that.
	  */
	 public static String md5(String in) {
	        MessageDigest digest;
	        try {
	            digest = MessageDigest.getInstance("MD5");
	            // getBytes uses the platform default charset, so non-ASCII input hashes according
	            // to that encoding.
	            digest.update(in.getBytes());
	            byte[] messageDigest = digest.digest();
	            StringBuffer hexString = new StringBuffer();
	            for (int i = 0; i < messageDigest.length; i++) {
	                // Pads single-digit bytes to two hex digits. 0x05 gives "05", 0x1A gives "1a",
	                // and -1 is masked to 0xFF, giving "ff". Negative bytes always mask to
	                // 0x80–0xFF, so they already have two digits.
	                String md = (messageDigest[i] < 0x0 || messageDigest[i] > 0x0F) ? Integer.toHexString(0xFF & messageDigest[i]) : "0"
	                        + Integer.toHexString(0xFF & messageDigest[i]);
	                hexString.append(md);
	            }
	            return hexString.toString();
	        } catch (NoSuchAlgorithmException e) {
	            e.printStackTrace();
	        }
	        // Reached only when MD5 is unavailable.
	        return "";
	    }


	/**
	 * Scans the "content" array of an error reply for a token-expiry entry. It returns true at the
	 * first entry whose error_code equals ERROR_EXPIRE, or whose error_message equals the fixed
	 * expiry text. A missing array or malformed entry ends the scan with false, unless a match
	 * came earlier.
	 */
	protected static boolean checkTokenExpire(JSONObject json){
		JSONArray content ;
		try {
			content = json.getJSONArray("content");
			
			for (int i = 0; i < content.length(); i++) {
				JSONObject err;
				err = content.getJSONObject(i);
				// getInt throws when error_code is absent. The scan then stops at that entry and
				// later entries are never checked.
				int errorCode = err.getInt("error_code");
				String errorMessage = err.optString("error_message");
				
				// Either test alone is enough. For example, {"error_code":130} matches, and so
				// does an entry with another code but the exact expiry message.
				if(ERROR_EXPIRE == errorCode ||"tokenが期限切れです".equals(errorMessage) ){
					return true;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Joins every error_message in the "content" array after the "Data failure : " prefix, with no
	 * separator. For example, messages "A" and "B" give "Data failure : AB".
	 */
	protected static String getError(JSONObject json){
		JSONArray content ;
		String error = ERROR_VARIABLE + " : ";
		try {
			content = json.getJSONArray("content");
			
			for (int i = 0; i < content.length(); i++) {
				JSONObject err;
				err = content.getJSONObject(i);
				// A missing error_message throws and ends the loop. Messages gathered so far are
				// kept, so a reply without a content array returns just the prefix.
				error += err.getString("error_message");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return error;
	}
	
}
