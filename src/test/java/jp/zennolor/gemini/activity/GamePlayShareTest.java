/*
 * Ends an offline game in GamePlayActivity and shares its result from the end panel on Facebook
 * and Twitter. Sign-in goes through SnsTesting's helpers and a Twitter server started for each
 * test. When no account id is stored, each share button first leads to sign-in and posts on the
 * next press. A successful post shows the success alert and disables its button. A refused post
 * shows the failure alert and leaves the button enabled.
 */
package jp.zennolor.gemini.activity;

import static jp.zennolor.gemini.common.SnsTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;

import org.galvoto.DynamoView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.zennolor.gemini.R;
import jp.zennolor.gemini.common.SnsTesting;
import jp.zennolor.gemini.common.TwitterUtil;
import jp.zennolor.gemini.common.Utils;
import jp.zennolor.gemini.logic.GeminiApp;
import jp.zennolor.gemini.standin.TwitterServer;

/** Sharing a game result on Facebook and Twitter from the end panel, signing in first. */
@RunWith(RobolectricTestRunner.class)
public class GamePlayShareTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private TwitterServer twitter;

	@Before
	public void setUp() throws Exception {
		// The server startTwitter returns is kept so tearDown can stop it.
		twitter = SnsTesting.startTwitter();
	}

	@After
	public void tearDown() {
		twitter.stop();
	}

	/** Waits for the result alert and closes it; returns its message. */
	private static String alert() throws Exception {
		// Posting answers asynchronously, so the test polls until an alert exists and is on
		// screen.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// Dismissing means an old alert no longer counts as showing, so the next alert() call
		// waits for a new one.
		alert.dismiss();
		return shadowOf(alert).getMessage().toString();
	}

	/** An offline game (nothing goes to the game server) played to its end panel. */
	private GamePlayActivity endedGame() {
		// A stored token and user id make the app treat the user as signed in, while play_id -1
		// keeps the game offline.
		Utils.saveParam(app, "t", "token");
		Utils.saveParam(app, "1", "user_id");
		GeminiApp.initMyData();
		GeminiApp.getMyData().favorites = new ArrayList<>();
		Intent i = new Intent(app, GamePlayActivity.class).putExtra("game_name", "NanameDrum")
				.putExtra("play_id", "-1").putExtra("game_code", "100").putExtra("best_score", "0")
				.putExtra("competitor_user_id", "0").putExtra("competitor_user_nickname", "rival")
				.putExtra("competitor_social_id", "").putExtra("competitor_user_icon_id", "3")
				.putExtra("competitor_icon_url", "").putExtra("competitor_bestscore", "5")
				.putExtra("game_level", "1").putExtra("competitor_log", "[]");
		GamePlayActivity game = Robolectric.buildActivity(GamePlayActivity.class, i).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// A single touch near the corner, followed by one round of clock, brings the game to its
		// end panel.
		game.gameView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		game.gameView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DynamoView.ROUND_MS));
		assertEquals(View.VISIBLE, game.findViewById(R.id.gameplay_endl).getVisibility());
		return game;
	}

	@Test
	public void shareTheResultOnFacebookAndTwitter() throws Exception {
		GamePlayActivity game = endedGame();
		String ok = app.getString(R.string.sns_share_result_ok);

		View fb = game.findViewById(R.id.dl_gameend_fb_share);
		// With no facebook_id stored, this first press starts sign-in instead of posting.
		fb.performClick();
		SnsTesting.facebookSignIn("Taro");
		// facebook_id is stored only once sign-in has completed, so the second press posts.
		waitFor(() -> Utils.loadParam(app, "facebook_id") != null);
		fb.performClick();
		assertEquals(ok, alert());
		assertFalse(fb.isEnabled());

		View tw = game.findViewById(R.id.dl_gameend_tw_share);
		tw.performClick();
		// The Twitter button opens TwitterUtil as an activity; its intent is what twitterSignIn
		// needs to finish the login.
		Intent started = shadowOf(game).getNextStartedActivity();
		assertEquals(TwitterUtil.class.getName(), started.getComponent().getClassName());
		SnsTesting.twitterSignIn(started, "taro_tw");
		waitFor(() -> Utils.loadParam(app, "twitter_id") != null);
		tw.performClick();
		assertEquals(ok, alert());
		assertFalse(tw.isEnabled());
	}

	@Test
	public void aRefusedFacebookPostAlertsAndLeavesTheButtonOn() throws Exception {
		// A stored facebook_id sends the button straight to posting, skipping sign-in.
		Utils.saveParam(app, "100000000001", "facebook_id"); // linked, but no session is stored
		View fb = endedGame().findViewById(R.id.dl_gameend_fb_share);
		fb.performClick();
		assertEquals(app.getString(R.string.sns_share_result_faile), alert());
		assertTrue(fb.isEnabled());
	}
}
