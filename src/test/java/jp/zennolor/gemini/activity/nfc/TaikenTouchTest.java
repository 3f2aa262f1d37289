/*
 * Tests the appliance demo flow. The taiken dialog opens demo pages in TaikenWebViewActivity,
 * whose JavaScript object androidObj starts NfcFelicaTouchActivity for a touch. A read NFC-F tag,
 * a FeliCa card or the unsupported panel's button then finishes the touch screen and moves on
 * either to the next demo page or to DeviceTouchCompActivity, whose buttons are tested last.
 * FelicaListener and FelicaConnection are singletons that outlive a test, so tearDown stops
 * polling and resets the connected flag. Work the screens post to the UI thread only runs when the
 * test idles the main looper, hence idle() after each call.
 */
package jp.zennolor.gemini.activity.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.SoundPool;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import com.felicanetworks.mfc.Felica;
import com.zennolor.smart.gemini.FelicaConnection;
import com.zennolor.smart.gemini.FelicaListener;
import com.zennolor.smart.gemini.TouchTestSupport;

import java.time.Duration;

import jp.zennolor.gemini.R;
import jp.zennolor.gemini.activity.TaikenWebViewActivity;
import jp.zennolor.gemini.common.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TaikenTouchTest {
	/**
	 * Base of the demo pages that tests open directly; the dialog's own buttons use another host.
	 */
	private static final String DEMO = "http://appliance-demo.example/psa/demo/pages/";
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		FelicaListener.getInstance().cancelPolling();
		// connected is a private field on the singleton, set by reflection so that a connection
		// made in one test is not seen by the next.
		ReflectionHelpers.setField(FelicaConnection.getInstance(), "connected", false);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Idles first so the activity's setup has run, then takes the object registered on the WebView
	 * as androidObj, the object the page's scripts call.
	 */
	private TaikenWebViewActivity.JsObj demoPage(TaikenWebViewActivity taiken) {
		idle();
		WebView wv = taiken.findViewById(R.id.taiken_webView);
		return (TaikenWebViewActivity.JsObj) shadowOf(wv).getJavascriptInterface("androidObj");
	}

	private static TaikenWebViewActivity taiken(String url) {
		return Robolectric.buildActivity(TaikenWebViewActivity.class, new Intent().putExtra("url", url)).setup().get();
	}

	private static boolean played(Activity touch, int sound) {
		// Reads the activity's private mSoundPool by reflection and asks its shadow whether that
		// raw resource was played.
		return shadowOf((SoundPool) ReflectionHelpers.getField(touch, "mSoundPool")).wasResourcePlayed(sound);
	}

	/** Job 1: each of the taiken dialog's eight demo buttons opens the demo WebView on its page. */
	@Test
	public void taikenDialogButtonsOpenDemoPages() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		Utils.getInstance().showTaikenDialog(host, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		String[] demos = { "AirCon", "Fridge", "Washer", "Range", "RiceCooker", "CompositionMeter", "CalorieMeter", "BloodPressureMeter" };
		int[] buttons = { R.id.taiken_dv1, R.id.taiken_dv2, R.id.taiken_dv3, R.id.taiken_dv4, R.id.taiken_dv5, R.id.taiken_dv6, R.id.taiken_dv7, R.id.taiken_dv8 };
		// Buttons and demo names are matched by index. Each click's intent is removed from the
		// queue as it is read, so every pass sees exactly the start caused by its own click.
		for (int i = 0; i < buttons.length; i++) {
			dialog.findViewById(buttons[i]).performClick();
			Intent intent = shadowOf(host).getNextStartedActivity();
			String url = "http://demo.maker.example/psa/demo/pages/" + demos[i] + "/p1-1.html";
			assertEquals(url, intent.getStringExtra("url"));
			// Building the demo activity from the started intent shows that the url extra is the
			// page it loads.
			WebView wv = Robolectric.buildActivity(TaikenWebViewActivity.class, intent).setup().get().findViewById(R.id.taiken_webView);
			assertEquals(url, shadowOf(wv).getLastLoadedUrl());
		}
	}

	/** Job 2: the page's touch opens the touch screen; a touched appliance (NFC-F) leads to the next page. */
	@Test
	public void touchedApplianceGoesToNextDemoPage() {
		// An available NFC adapter is what makes checkTouchEnable answer true.
		TouchTestSupport.enableNfc(app);
		TaikenWebViewActivity taiken = taiken(DEMO + "Washer/p1-1.html");
		TaikenWebViewActivity.JsObj page = demoPage(taiken);
		assertTrue(page.checkTouchEnable());
		// touch starts the touch screen for a result; Washer arrives there as category 2, with
		// touchable set.
		page.touch("Washer", 1, "p2.html");
		idle();
		Intent touchIntent = shadowOf(taiken).getNextStartedActivityForResult().intent;
		assertEquals(NfcFelicaTouchActivity.class.getName(), touchIntent.getComponent().getClassName());
		assertEquals(2, touchIntent.getIntExtra("category", -1));
		assertTrue(touchIntent.getBooleanExtra("touchable", false));

		NfcFelicaTouchActivity touch = Robolectric.buildActivity(NfcFelicaTouchActivity.class, touchIntent).setup().get();
		// While resumed, the touch screen is the adapter's foreground dispatch activity, so
		// discovered tags come to it.
		assertEquals(touch, shadowOf(NfcAdapter.getDefaultAdapter(app)).getEnabledActivity());
		// Delivers a tech-discovered intent as an NFC-F read would, with TouchTestSupport's tag
		// and IDm.
		touch.onNewIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
				.putExtra(NfcAdapter.EXTRA_TAG, TouchTestSupport.tag(TouchTestSupport.card(app, 10)))
				.putExtra(NfcAdapter.EXTRA_ID, TouchTestSupport.IDM));
		idle();
		// The item number read from the tag is saved in the default shared preferences.
		assertEquals(TouchTestSupport.ITEM, PreferenceManager.getDefaultSharedPreferences(app).getString("touch_read.item_number", null));
		assertTrue(played(touch, R.raw.touch_complete));
		// The next page is the category's demo folder plus the nextPage given to touch, and the
		// touch screen finishes with RESULT_OK.
		assertEquals(DEMO + "Washer/p2.html", shadowOf(touch).getNextStartedActivity().getStringExtra("url"));
		assertTrue(touch.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(touch).getResultCode());
	}

	/** Job 2 over FeliCa: a card answering an error still completes, on to the completion screen. */
	@Test
	public void feliCaCardErrorStillGoesToCompletion() throws Exception {
		Felica felica = TouchTestSupport.bindFelica(app);
		Felica.Card card = TouchTestSupport.card(app, 10);
		// With failAt set, the card answers an error, yet the screen still plays the completion
		// sound and moves on.
		card.failAt(0x6200, 0xff60);
		felica.setCard(card);
		// An empty nextPage sends the screen to DeviceTouchCompActivity instead of a demo page,
		// with the category passed along.
		final NfcFelicaTouchActivity touch = Robolectric.buildActivity(NfcFelicaTouchActivity.class, new Intent()
				.putExtra("category", 2).putExtra("courseNum", 1).putExtra("nextPage", "").putExtra("touchable", true)).setup().get();
		// FeliCa polling needs more than one idle, so idleUntil keeps running the looper until the
		// screen finishes.
		TouchTestSupport.idleUntil(touch::isFinishing);
		assertTrue(touch.isFinishing());
		assertTrue(played(touch, R.raw.touch_complete));
		Intent comp = shadowOf(touch).getNextStartedActivity();
		assertEquals(DeviceTouchCompActivity.class.getName(), comp.getComponent().getClassName());
		assertEquals(2, comp.getIntExtra("category", -1));
	}

	/** Job 3: no FeliCa service: the page cannot touch, the panel shows after the wait and its button goes on. */
	@Test
	public void unsupportedTouchPanelGoesOn() {
		// An unbindable Felica component makes the service bind fail, so the page reports that it
		// cannot touch.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, Felica.class));
		TaikenWebViewActivity taiken = taiken(DEMO + "Washer/p1-1.html");
		TaikenWebViewActivity.JsObj page = demoPage(taiken);
		assertFalse(page.checkTouchEnable());
		page.touch("Washer", 1, "p2.html");
		idle();
		Intent touchIntent = shadowOf(taiken).getNextStartedActivityForResult().intent;
		NfcFelicaTouchActivity touch = Robolectric.buildActivity(NfcFelicaTouchActivity.class, touchIntent).setup().get();
		View panel = touch.findViewById(R.id.ll_unsupported);
		assertFalse(panel.isShown());
		// The panel stays hidden until 800 ms of looper time have passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		assertTrue(panel.isShown());
		// The panel's button acts as a completed touch: sound, next page, finish.
		touch.findViewById(R.id.ib_unsupported_touch).performClick();
		assertTrue(played(touch, R.raw.touch_complete));
		assertEquals(DEMO + "Washer/p2.html", shadowOf(touch).getNextStartedActivity().getStringExtra("url"));
		assertTrue(touch.isFinishing());
	}

	/** Job 4: the completion screen's three buttons. */
	@Test
	public void completionScreenButtons() {
		Intent intent = new Intent(app, DeviceTouchCompActivity.class).putExtra("category", 2);
		DeviceTouchCompActivity comp = Robolectric.buildActivity(DeviceTouchCompActivity.class, intent).setup().get();
		// ib_main_app opens a fixed URL in the browser, and ib_other reopens the category's first
		// demo page and finishes.
		comp.findViewById(R.id.ib_main_app).performClick();
		Intent view = shadowOf(comp).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://maker.example/pss/ap/", view.getDataString());
		comp.findViewById(R.id.ib_other).performClick();
		assertEquals("http://pap.maker.example/psa/demo/pages/Washer/p1-1.html", shadowOf(comp).getNextStartedActivity().getStringExtra("url"));
		assertTrue(comp.isFinishing());

		// A new instance is needed because the first has finished; ib_goto_top finishes with
		// RESULT_OK.
		comp = Robolectric.buildActivity(DeviceTouchCompActivity.class, intent).setup().get();
		comp.findViewById(R.id.ib_goto_top).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(comp).getResultCode());
		assertTrue(comp.isFinishing());
	}

	/** Job 5: the page's finish(category, course) and startMovie(url). */
	@Test
	public void pageFinishAndMovie() {
		TaikenWebViewActivity taiken = taiken(DEMO + "Washer/p1-1.html");
		TaikenWebViewActivity.JsObj page = demoPage(taiken);
		// startMovie starts an intent carrying the movie URL as its data.
		page.startMovie("http://appliance-demo.example/movie.mp4");
		idle();
		assertEquals("http://appliance-demo.example/movie.mp4", shadowOf(taiken).getNextStartedActivity().getDataString());
		// finish for Washer opens the completion screen with category 2 and closes the page.
		page.finish("Washer", 1);
		idle();
		Intent comp = shadowOf(taiken).getNextStartedActivity();
		assertEquals(DeviceTouchCompActivity.class.getName(), comp.getComponent().getClassName());
		assertEquals(2, comp.getIntExtra("category", -1));
		assertTrue(taiken.isFinishing());

		taiken = taiken(DEMO + "AirCon/p1-1.html");
		// For AirCon, finish starts nothing and only closes the page.
		demoPage(taiken).finish("AirCon", 1);
		idle();
		assertNull(shadowOf(taiken).getNextStartedActivity());
		assertTrue(taiken.isFinishing());
	}
}
