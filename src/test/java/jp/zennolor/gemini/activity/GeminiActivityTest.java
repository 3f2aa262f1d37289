/*
 * Checks that GeminiActivity notices NFC switched on in the settings while it was paused. The
 * adapter is disabled when the screen launches and enabled between pause and resume. The resumed
 * screen must then be the activity the adapter reports as having enabled it.
 */
package jp.zennolor.gemini.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.nfc.NfcAdapter;

import com.zennolor.smart.gemini.TouchTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

/** The base screen's NFC reading. */
@RunWith(RobolectricTestRunner.class)
public class GeminiActivityTest {

	@Test
	public void nfcTurnedOnInTheSettingsIsReadOnReturn() {
		Application app = RuntimeEnvironment.getApplication();
		TouchTestSupport.enableNfc(app);
		ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(app));
		// Disabled before the build, so the first resume finds NFC off.
		nfc.setEnabled(false);
		ActivityController<GeminiActivity> screen = Robolectric.buildActivity(GeminiActivity.class).setup();
		screen.pause();
		nfc.setEnabled(true);
		screen.resume();
		// The shadow records the activity that enabled foreground dispatch, which happens here
		// only through the second resume.
		assertEquals(screen.get(), nfc.getEnabledActivity());
	}
}
