/*
 * Checks the start-up path. On first run SplashActivity saves the campaign URL and starts
 * TermActivity in mode 0; the agree button there saves shown_term and starts the splash again.
 * Once terms have been shown, the splash puts up a campaign dialog within a second of looper time,
 * and closing it leads to sign-up or, with a saved token and user_id, to home. The last two tests
 * cover TermActivity in view mode 1 and a link to another host. The tests advance the main looper
 * themselves wherever the screens post delayed work.
 */
package jp.zennolor.gemini.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.zennolor.gemini.R;
import jp.zennolor.gemini.common.Utils;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Test
	public void firstRunShowsTermsAndAgreeingReturnsToSplash() {
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		assertEquals("http://www.maker.example/campaign/", Utils.loadParam(splash, "taiken_campaign_url"));
		Intent term = shadowOf(splash).getNextStartedActivity();
		assertEquals(TermActivity.class.getName(), term.getComponent().getClassName());
		// Mode 0 is the agreement path taken on first run; the view-mode test passes 1.
		assertEquals(0, term.getIntExtra("mode", -1));

		TermActivity terms = Robolectric.buildActivity(TermActivity.class, term).setup().get();
		assertEquals("http://pap.maker.example/psa/terms.html",
				shadowOf((WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl());
		// about_closefoot is the agree button on this path; it saves shown_term as the string
		// "true", starts the splash and finishes.
		terms.findViewById(R.id.about_closefoot).performClick();
		assertEquals("true", Utils.loadParam(terms, "shown_term"));
		assertEquals(SplashActivity.class.getName(),
				shadowOf(terms).getNextStartedActivity().getComponent().getClassName());
		assertTrue(terms.isFinishing());
	}

	@Test
	public void closingTheTaikenDialogGoesToSignUpOrHome() {
		// shown_term set to "true" skips the terms; with no token saved yet, closing the dialog
		// leads to sign-up.
		Utils.saveParam(RuntimeEnvironment.getApplication(), "true", "shown_term");
		assertEquals(SignUpActivity.class, closeTaikenDialog());

		// The same helper runs again on a new SplashActivity, which now finds a token and user_id
		// and goes home.
		Utils.saveParam(RuntimeEnvironment.getApplication(), "token1", "token");
		Utils.saveParam(RuntimeEnvironment.getApplication(), "1", "user_id");
		assertEquals(HomeActivity.class, closeTaikenDialog());
	}

	private Class<?> closeTaikenDialog() {
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		// Advances one second of looper time so the splash's delayed dialog is shown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("キャンペーン情報", ((Button) dialog.findViewById(R.id.dl_taiken_campaign)).getText().toString());
		dialog.findViewById(R.id.dl_taiken_close).performClick();
		// Runs the work queued by the close click, so the next activity has been started before it
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertNotNull(next);
		assertTrue(splash.isFinishing());
		try {
			// Turns the started component's name back into a class for the caller to compare; a
			// class that cannot be found fails the test.
			return Class.forName(next.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void termsInViewModeOpenAndClose() {
		TermActivity terms = Robolectric.buildActivity(TermActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), TermActivity.class).putExtra("mode", 1)).setup().get();
		assertNotNull(terms.findViewById(R.id.webview));
		terms.findViewById(R.id.about_close).performClick();
		assertTrue(terms.isFinishing());
	}

	@Test
	public void termsLinkOffTheServerOpensOnlyInTheBrowser() {
		TermActivity terms = Robolectric.setupActivity(TermActivity.class);
		WebView page = terms.findViewById(R.id.webview);
		// Returning true means the WebView does not load the link itself; a VIEW intent is started
		// for the browser instead.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://other.example/"));
		assertEquals(Intent.ACTION_VIEW, shadowOf(terms).getNextStartedActivity().getAction());
	}
}
