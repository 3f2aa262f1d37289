package jp.zennolor.gemini.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

import jp.zennolor.gemini.standin.TwitterServer;

/** What the SNS tests share: a bounded wait, and the browser's part of the Twitter sign-in. */
public class SnsTesting {
	/** Runs the main looper until the condition holds (at most ~10 s). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/** Starts the Twitter stand-in and points twitter4j at it. */
	public static TwitterServer startTwitter() throws Exception {
		TwitterServer server = TwitterServer.start(0);
		String base = "http://127.0.0.1:" + server.port() + "/";
		System.setProperty("twitter4j.restBaseURL", base + "1.1/");
		System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
		System.setProperty("twitter4j.oauth.authenticationURL", base + "oauth/authenticate");
		System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
		return server;
	}

	/** Signs in on the authenticate page as name, as the browser would; returns where it hands back. */
	public static String authorize(String authenticateUrl, String name) throws Exception {
		String token = authenticateUrl.substring(authenticateUrl.indexOf("oauth_token=") + 12);
		HttpURLConnection c = (HttpURLConnection) new URL(authenticateUrl).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("oauth_token=" + token + "&screen_name=" + URLEncoder.encode(name, "UTF-8")).getBytes("UTF-8"));
		}
		assertEquals(302, c.getResponseCode());
		return c.getHeaderField("Location");
	}
}
