package jp.zennolor.gemini.view;

import static jp.zennolor.gemini.common.SnsTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import jp.zennolor.gemini.R;
import jp.zennolor.gemini.activity.HomeActivity;
import jp.zennolor.gemini.common.SnsTesting;
import jp.zennolor.gemini.common.TwitterUtil;
import jp.zennolor.gemini.common.Utils;
import jp.zennolor.gemini.logic.GeminiApp;
import jp.zennolor.gemini.standin.GameServer;
import jp.zennolor.gemini.standin.TwitterServer;

/** The settings tab's Facebook and Twitter toggles link and unlink the accounts. */
@RunWith(RobolectricTestRunner.class)
public class HomeSettingViewTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private GameServer server;
	private TwitterServer twitter;
	private ActivityController<HomeActivity> controller;

	@Before
	public void setUp() throws Exception {
		server = GameServer.start(0);
		System.setProperty("gemini.host.app-server.example", "127.0.0.1:" + server.port());
		twitter = SnsTesting.startTwitter();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
		if (GeminiApp.getMyData() != null) {
			GeminiApp.clearMyData();
		}
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		server.stop();
		twitter.stop();
	}

	private static int background(View toggle) {
		return shadowOf(toggle.getBackground()).getCreatedFromResId();
	}

	@Test
	public void togglesLinkAndUnlinkFacebookAndTwitter() throws Exception {
		SnsTesting.register("太郎", "", true);
		controller = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = controller.get();
		home.findViewById(R.id.home_settingbt).performClick();
		View fb = home.findViewById(R.id.view_home_setting_fbtoggle);
		View tw = home.findViewById(R.id.view_home_setting_twtoggle);
		assertEquals(R.drawable.btn_sns_unpress, background(fb));

		fb.performClick();
		SnsTesting.facebookSignIn("Taro");
		waitFor(() -> background(fb) == R.drawable.btn_sns_press);
		assertEquals("Taro", Utils.loadParam(app, "facebook_username"));
		fb.performClick();
		waitFor(() -> background(fb) == R.drawable.btn_sns_unpress);
		assertNull(Utils.loadParam(app, "facebook_id"));
		assertNull(Utils.loadParam(app, "access_token"));

		tw.performClick();
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(TwitterUtil.class.getName(), started.getComponent().getClassName());
		SnsTesting.twitterSignIn(started, "taro_tw");
		waitFor(() -> background(tw) == R.drawable.btn_sns_press);
		tw.performClick();
		assertEquals(R.drawable.btn_sns_unpress, background(tw));
		assertNull(Utils.loadParam(app, "twitter_id"));
	}
}
