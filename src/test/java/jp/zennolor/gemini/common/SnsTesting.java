package jp.zennolor.gemini.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import jp.zennolor.gemini.R;
import jp.zennolor.gemini.io.api.GeminiAPI;
import jp.zennolor.gemini.io.api.GeminiAPIData;
import jp.zennolor.gemini.io.api.GeminiJsonParser;
import jp.zennolor.gemini.logic.GeminiApp;
import jp.zennolor.gemini.standin.TwitterServer;

/** What the SNS tests share: a bounded wait, a player on the game server, the user's part of the sign-ins. */
public class SnsTesting {
	/** Runs the main looper until the condition holds (at most ~10 s). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Sleeping between idles gives background threads, such as HTTP requests, time to post
		// their results to the main looper.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/** Registers a player on the game server; signed in as this player when login is true. */
	public static GeminiAPIData.RegisterData register(String nickname, String facebookId, boolean login) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String[] res = new String[1];
		// The receiver unregisters itself after the first reply, so each register call uses a new
		// one.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				res[0] = intent.getStringExtra("user_register");
				context.unregisterReceiver(this);
			}
		}, new IntentFilter("user_register"));
		// facebookId may be empty for a player who signed up in the app only.
		GeminiAPI.geminiUserRegister(nickname, 3, "", facebookId, null);
		waitFor(() -> res[0] != null);
		GeminiAPIData.RegisterData r = GeminiJsonParser.parseUserRegister(new JSONObject(res[0]));
		if (login) {
			// saveParam takes the value first. initMyData reads both saved values, so it must come
			// after them.
			Utils.saveParam(app, r.token, "token");
			Utils.saveParam(app, "" + r.user_id, "user_id");
			GeminiApp.initMyData();
		}
		return r;
	}

	private static int twitterPort;

	/**
	 * Starts the Twitter stand-in and points twitter4j at it. twitter4j reads its URLs once (a
	 * RequestToken takes the root configuration), so each later start takes the first one's port.
	 */
	public static TwitterServer startTwitter() throws Exception {
		// twitterPort is static. It is 0 on the first call, and later calls reuse the first
		// server's port.
		TwitterServer server = TwitterServer.start(twitterPort);
		twitterPort = server.port();
		String base = "http://127.0.0.1:" + server.port() + "/";
		System.setProperty("twitter4j.restBaseURL", base + "1.1/");
		System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
		System.setProperty("twitter4j.oauth.authenticationURL", base + "oauth/authenticate");
		System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
		return server;
	}

	/** Signs in on the authenticate page as name, as the browser would; returns where it hands back. */
	private static String authorize(String authenticateUrl, String name) throws Exception {
		// 12 is the length of "oauth_token=". Everything after it is taken as the token, so it
		// must be the last query parameter.
		String token = authenticateUrl.substring(authenticateUrl.indexOf("oauth_token=") + 12);
		HttpURLConnection c = (HttpURLConnection) new URL(authenticateUrl).openConnection();
		// Redirects are not followed, because the 302's Location is the callback the app must
		// receive.
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			// The name is URL-encoded, so names outside ASCII reach the server intact.
			out.write(("oauth_token=" + token + "&screen_name=" + URLEncoder.encode(name, "UTF-8")).getBytes("UTF-8"));
		}
		assertEquals(302, c.getResponseCode());
		return c.getHeaderField("Location");
	}

	/** Signs in as name on the Facebook sign-in dialog just shown. */
	public static void facebookSignIn(String name) {
		Dialog login = ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(android.R.id.edit)).setText(name);
		login.findViewById(android.R.id.button1).performClick();
	}

	/** Runs TwitterUtil, started with this intent, through the stand-in's sign-in as name. */
	public static ActivityController<TwitterUtil> twitterSignIn(Intent intent, String name) throws Exception {
		ActivityController<TwitterUtil> tw = Robolectric.buildActivity(TwitterUtil.class, intent).setup();
		WebView web = tw.get().findViewById(R.id.twitter_webview);
		waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		// The callback URL reaches TwitterUtil as a new VIEW intent, the way a browser redirect
		// would deliver it.
		tw.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(authorize(shadowOf(web).getLastLoadedUrl(), name))));
		return tw;
	}
}
