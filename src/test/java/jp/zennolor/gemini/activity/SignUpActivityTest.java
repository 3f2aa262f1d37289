package jp.zennolor.gemini.activity;

import static jp.zennolor.gemini.common.SnsTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import jp.zennolor.gemini.R;
import jp.zennolor.gemini.common.SnsTesting;
import jp.zennolor.gemini.common.TwitterUtil;
import jp.zennolor.gemini.common.Utils;
import jp.zennolor.gemini.standin.GameServer;
import jp.zennolor.gemini.standin.TwitterServer;

/** Sign-up: in the app, with Facebook and with Twitter, through the nickname wizard. */
@RunWith(RobolectricTestRunner.class)
public class SignUpActivityTest {
	/**
	 * Started with port 0 and reached through whatever port() reports, so each test gets its own
	 * server with no accounts in it.
	 */
	private GameServer server;
	private TwitterServer twitter;

	@Before
	public void setUp() throws Exception {
		server = GameServer.start(0);
		System.setProperty("gemini.host.app-server.example", "127.0.0.1:" + server.port());
		twitter = SnsTesting.startTwitter();
	}

	@After
	public void tearDown() {
		server.stop();
		twitter.stop();
	}

	/**
	 * Returns null for a key that was never saved or was removed, which the sign-out test relies
	 * on.
	 */
	private static String pref(String key) {
		return Utils.loadParam(RuntimeEnvironment.getApplication(), key);
	}

	/** Waits for the activity that from starts next, which must be of the expected class. */
	static Intent started(Activity from, Class<?> expected) throws Exception {
		// A one-element array lets the lambda keep the intent it polls for, and waitFor idles the
		// main looper between polls so asynchronous server replies can start the activity.
		// getNextStartedActivity also removes the intent from the shadow's queue, so a second call
		// on the same activity waits for the following start.
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(expected.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	/**
	 * setup runs the activity through its start-up with the started intent, so the extras put in
	 * by the previous screen reach it.
	 */
	private static <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
		return Robolectric.buildActivity(expected, started(from, expected)).setup().get();
	}

	/** Name (pre-filled or typed), icon, confirm; the user is registered and the done page shown. */
	private static void wizard(NicknameActivity nick, String name, int iconViewId) throws Exception {
		// A null name keeps whatever the field was pre-filled with. The next button is clicked
		// once after the name, once after the icon, then twice more, and the flipper's child 3
		// (the fourth page) is awaited because registration finishes asynchronously.
		View next = nick.findViewById(R.id.nickname_next_bt);
		if (name != null) {
			((EditText) nick.findViewById(R.id.nickname_1_name)).setText(name);
		}
		next.performClick();
		nick.findViewById(iconViewId).performClick();
		next.performClick();
		next.performClick();
		ViewFlipper flipper = nick.findViewById(R.id.nickname_viewflipper);
		waitFor(() -> flipper.getDisplayedChild() == 3);
	}

	@Test
	public void signUpInTheAppRegistersAndOpensHome() throws Exception {
		SignUpActivity signUp = Robolectric.setupActivity(SignUpActivity.class);
		signUp.findViewById(R.id.signup_signup_bt).performClick();
		NicknameActivity nick = next(signUp, NicknameActivity.class);
		// On a plain sign-up the name field starts empty, so next stays disabled until a name is
		// typed.
		assertFalse(nick.findViewById(R.id.nickname_next_bt).isEnabled());
		wizard(nick, "花子", R.id.nickname_id_4);
		assertEquals("花子", ((TextView) nick.findViewById(R.id.nickname_3_nickname)).getText().toString());
		// Each test has a fresh game server, so this first registration comes back as user 1.
		assertEquals("1", pref("user_id"));
		assertNotNull(pref("token"));
		nick.findViewById(R.id.nickname_confirm_bt).performClick();
		started(nick, HomeActivity.class);
	}

	@Test
	public void emptyNicknameIsRefusedAndBackOnTheFirstPageSignsOut() throws Exception {
		// saveParam takes the value first and the key second; these three values play a user
		// already signed in through Twitter.
		Utils.saveParam(RuntimeEnvironment.getApplication(), "t1", "token");
		Utils.saveParam(RuntimeEnvironment.getApplication(), "7", "user_id");
		Utils.saveParam(RuntimeEnvironment.getApplication(), "1001", "twitter_id");
		NicknameActivity nick = Robolectric.setupActivity(NicknameActivity.class);
		EditText name = nick.findViewById(R.id.nickname_1_name);
		// Typing and then clearing exercises the change back to an empty name, not just the empty
		// field the screen opens with.
		name.setText("x");
		name.setText("");
		assertFalse(nick.findViewById(R.id.nickname_next_bt).isEnabled());
		// Back on the first page returns to sign-up and removes all three saved sign-in values.
		nick.findViewById(R.id.nickname_back_bt).performClick();
		started(nick, SignUpActivity.class);
		assertNull(pref("token"));
		assertNull(pref("user_id"));
		assertNull(pref("twitter_id"));
	}

	/**
	 * The Facebook button shows a sign-in dialog; facebookSignIn types the name there and
	 * confirms, and the wizard that follows opens with that name pre-filled.
	 */
	private static NicknameActivity facebookSignUp(String name) throws Exception {
		SignUpActivity signUp = Robolectric.setupActivity(SignUpActivity.class);
		signUp.findViewById(R.id.signup_facebook_bt).performClick();
		SnsTesting.facebookSignIn(name);
		return next(signUp, NicknameActivity.class);
	}

	@Test
	public void facebookSignUpRegistersTheAccountThatIsKnownNextTime() throws Exception {
		NicknameActivity nick = facebookSignUp("Aoi");
		assertEquals("Aoi", ((EditText) nick.findViewById(R.id.nickname_1_name)).getText().toString());
		// access_token is already saved when the wizard opens, before any registration.
		assertNotNull(pref("access_token"));
		wizard(nick, "あおい", R.id.nickname_id_5);
		String token = pref("token");

		// Signed in again on a fresh install: the server knows the Facebook account.
		RuntimeEnvironment.getApplication().getSharedPreferences("jp.zennolor.gemini.pref", 0).edit().clear().commit();
		// The second sign-in finds the account on the still-running server: the same game token
		// comes back, the nickname typed in the wizard is pre-filled, and the icon picked through
		// nickname_id_5 arrives as iconId 5.
		nick = facebookSignUp("Aoi");
		assertEquals(token, pref("token"));
		assertEquals("あおい", ((EditText) nick.findViewById(R.id.nickname_1_name)).getText().toString());
		assertEquals(5, nick.getIntent().getIntExtra("iconId", -1));
	}

	@Test
	public void twitterSignUpSavesTheOAuthLoginAndOpensTheWizard() throws Exception {
		SignUpActivity signUp = Robolectric.setupActivity(SignUpActivity.class);
		signUp.findViewById(R.id.signup_twitter_bt).performClick();
		ActivityController<TwitterUtil> tw = SnsTesting.twitterSignIn(started(signUp, TwitterUtil.class), "kumo");
		NicknameActivity nick = next(signUp, NicknameActivity.class);
		// The wizard is started from signUp, while TwitterUtil finishes itself once the callback
		// is handled.
		assertTrue(tw.get().isFinishing());
		assertEquals("kumo", ((EditText) nick.findViewById(R.id.nickname_1_name)).getText().toString());
		assertEquals("kumo", pref("twitter_username"));
		// The saved OAuth token begins with the saved twitter_id and a dash, tying the two values
		// together.
		assertTrue(pref("oauth_token").startsWith(pref("twitter_id") + "-"));
	}

	/**
	 * w720dp-h1280dp at mdpi gives a 720 by 1280 pixel screen, so the two axes scale by different
	 * factors, 1.5 and 1.6.
	 */
	@Test
	@Config(qualifiers = "w720dp-h1280dp-mdpi")
	public void logoScalesToAScreenWiderThan480() {
		SignUpActivity signUp = Robolectric.setupActivity(SignUpActivity.class);
		Bitmap logo = ((BitmapDrawable) ((ImageView) signUp.findViewById(R.id.logo)).getDrawable()).getBitmap();
		assertEquals(180, logo.getWidth()); // 120 x 720/480
		assertEquals(192, logo.getHeight()); // 120 x 1280/800
	}

	@Test
	public void aTwitterSignInCancelledOfflineSaysSoAndCloses() throws Exception {
		// TwitterUtil is built on its own here, and the network is cut only after its WebView has
		// loaded the sign-in page.
		ActivityController<TwitterUtil> tw = Robolectric.buildActivity(TwitterUtil.class).setup();
		WebView web = tw.get().findViewById(R.id.twitter_webview);
		waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		Context app = RuntimeEnvironment.getApplication();
		// A null active network makes the app see no connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// A callback carrying denied, as from a cancelled sign-in, arrives while offline; the
		// activity must show the network error toast and finish.
		tw.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(TwitterUtil.CALLBACK_URL + "?denied=x")));
		waitFor(tw.get()::isFinishing);
		assertEquals(app.getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
	}
}
