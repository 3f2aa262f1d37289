/*
 * Robolectric tests that drive StartApp through its WebView and the JsBridge registered as
 * "bridge". Each test starts the activity with start(), calls bridge methods or WebViewClient
 * hooks, runs the main looper, and checks the URL last loaded into the WebView, which is how the
 * activity's javascript: callbacks are observed. The NFC test hands cards built by
 * TouchTestSupport to onNewIntent as tags, while the FeliCa test lets FelicaListener's polling
 * timer find the card. tearDown restores the default uncaught-exception handler and cancels the
 * singleton's polling, because both outlive a test.
 */
package com.zennolor.smart.gemini;

import static com.zennolor.smart.gemini.TouchTestSupport.IDM;
import static com.zennolor.smart.gemini.TouchTestSupport.ITEM;
import static com.zennolor.smart.gemini.TouchTestSupport.card;
import static com.zennolor.smart.gemini.TouchTestSupport.fill;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.felicanetworks.mfc.Felica;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
	/**
	 * The javascript: URL the activity loads into the page when a touch job ends, including a job
	 * whose card answered with an error status.
	 */
	private static final String TOUCH_COMPLETE = "javascript:gemini.bridge.onTouchComplete()";
	/**
	 * Read when the test object is built, before any activity runs, so tearDown can restore the
	 * handler that was in place before the test.
	 */
	private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	private Application app;
	private ActivityController<StartApp> controller;
	private StartApp activity;
	private WebView wv;
	private JsBridge jsb;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		TouchTestSupport.wifi(app);
	}

	@After
	public void tearDown() {
		Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
		// FelicaListener is one shared instance whose daemon timer polls every 100 ms until it
		// finds a card or reaches its timeout. Cancelling it keeps a job armed in one test from
		// reporting into the next.
		FelicaListener.getInstance().cancelPolling();
	}

	private void start(Intent intent) {
		// setup() takes the activity through create, start and resume, and the idle that follows
		// runs what those steps posted. Only after that are the private "wv" field and the
		// "bridge" interface read, so start must come before any use of wv, jsb or lastUrl.
		controller = Robolectric.buildActivity(StartApp.class, intent).setup();
		activity = controller.get();
		idle();
		wv = ReflectionHelpers.getField(activity, "wv");
		jsb = (JsBridge) shadowOf(wv).getJavascriptInterface("bridge");
	}

	private static void idle() {
		// Runs the main-looper tasks that are due now; a delayed task needs idleFor, which moves
		// the clock forward.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String lastUrl() {
		// Every loadUrl call counts, javascript: callbacks included, so this is the last thing the
		// activity sent to the page.
		return shadowOf(wv).getLastLoadedUrl();
	}

	@Test
	public void openLoadsBeginPageAndClosesSplash() throws Exception {
		start(new Intent(Intent.ACTION_MAIN));
		assertEquals("file:///android_asset/www/portal/12a/begin.html", lastUrl());
		app.getAssets().open("www/portal/12a/begin.html").close();
		View splash = ((FrameLayout) wv.getParent()).getChildAt(1);
		assertEquals(View.VISIBLE, splash.getVisibility());
		jsb.closeSplashImage();
		// The clock is moved forward two seconds rather than only idled, so a hide posted with a
		// delay of up to that long still runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.GONE, splash.getVisibility());
	}

	@Test
	public void deepLinkOpensLoginPage() {
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("smartgemini://open")));
		// Only the prefix is compared, because the test doesn't fix the value after "&_=".
		assertTrue(lastUrl().startsWith(StartApp.GEMINI_LOGIN_URL + "&_="));
		// Blanking the page first means the next assertion passes only if onNewIntent loads the
		// login page again.
		wv.loadUrl("about:blank");
		activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("smartgemini://open")));
		assertTrue(lastUrl().startsWith(StartApp.GEMINI_LOGIN_URL + "&_="));
	}

	/** Every touch job over NFC-F: the page is told the touch completed and reads what the card held. */
	@Test
	public void nfcTouchJobsRunOnTag() throws Exception {
		TouchTestSupport.enableNfc(app);
		start(new Intent(Intent.ACTION_MAIN));
		assertEquals(0, jsb.getTouchStat());
		Felica.Card wellness = card(app, 11);
		Felica.Card appliance = card(app, 10);
		int[] flags = { 6, 10, 1, 2, 3, 4, 5, 7, 8, 9 };
		for (int flag : flags) {
			// Flags 2 and 6 touch the appliance card; every other flag touches the wellness card.
			Felica.Card touched = flag == 2 || flag == 6 ? appliance : wellness;
			jsb.resetControlData();
			// Each job gets its own control block of 16 bytes of 0x50 plus the flag (0x52 for flag
			// 2), so a write can be traced to the job that made it.
			jsb.setControlData(Base64.encodeToString(fill(16, 0x50 + flag), Base64.DEFAULT));
			jsb.enableNfc(flag, "", 3, 30);
			tagArrives(touched);
			assertEquals("flag " + flag, TOUCH_COMPLETE, lastUrl());
			JSONObject normal = jsb.getNfcNormalData();
			assertEquals("flag " + flag, 0, normal.getInt("errStat"));
			assertEquals(ITEM, normal.getString("item"));
			JSONObject data = jsb.getNfcEncryptData();
			assertArrayEquals(fill(32, 0xa0), java.util.Arrays.copyOf(Base64.decode(data.getString("FeRAM1"), 0), 32));
			if (flag == 2 || flag == 5 || flag == 8 || flag == 9) {
				// Writing jobs put the control block at 0x6000 for flag 2, at 0x6300 for flag 9,
				// and at 0x6010 for flags 5 and 8.
				int at = flag == 2 ? 0x6000 : flag == 9 ? 0x6300 : 0x6010;
				assertArrayEquals("flag " + flag, fill(16, 0x50 + flag), touched.get(at, 16));
			} else if (flag == 6) {
				assertEquals(10, normal.getInt("applianceType"));
			} else if (flag == 7) {
				assertEquals("DEVICE-1", normal.getString("deviceID"));
				assertArrayEquals(touched.get(0x6010, 32), java.util.Arrays.copyOf(Base64.decode(data.getString("userInfoData"), 0), 32));
			} else {
				assertArrayEquals("flag " + flag, fill(16, 0x0e), touched.get(0x4080, 16));
			}
			if (flag == 10 || flag == 4) {
				assertArrayEquals(fill(16, 0xd0), java.util.Arrays.copyOf(Base64.decode(data.getString("measure1"), 0), 16));
			}
			// Clearing 0x4080 after each job stops a later job's check of that block from passing
			// on bytes an earlier job wrote.
			touched.put(0x4080, new byte[16]);
		}
		assertEquals(0, wellness.get(0x4060, 3)[1]);

		// an unregistered user, and a card answering with an error status
		wellness.put(0x4010, new byte[16]);
		// With 0x4010 zeroed on the wellness card, job 1 reports RES_ERROR_USERINFO_EMPTY in
		// errStat.
		jsb.enableNfc(1, "", 3, 30);
		tagArrives(wellness);
		assertEquals(nfcWrapper.RES_ERROR_USERINFO_EMPTY, jsb.getNfcNormalData().getInt("errStat"));
		appliance.failAt(0x0040, 0xff60);
		jsb.enableNfc(6, "", 0, 30);
		tagArrives(appliance);
		// A card error status still ends in the touch-complete callback; the failure shows only as
		// RES_ERROR_RFID_SELF_DIAGNOSIS in errStat.
		assertEquals(TOUCH_COMPLETE, lastUrl());
		assertEquals(nfcWrapper.RES_ERROR_RFID_SELF_DIAGNOSIS, jsb.getNfcNormalData().getInt("errStat"));
	}

	private void tagArrives(Felica.Card card) {
		// The tag wraps the card and carries the fixed IDM, and the idle runs whatever the
		// activity posted while reading, before the caller asserts.
		activity.onNewIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
				.putExtra(NfcAdapter.EXTRA_TAG, TouchTestSupport.tag(card)).putExtra(NfcAdapter.EXTRA_ID, IDM));
		idle();
	}

	@Test
	public void feliCaPollingRunsArmedJob() throws Exception {
		Felica felica = TouchTestSupport.bindFelica(app);
		start(new Intent(Intent.ACTION_MAIN));
		assertEquals(0, jsb.getTouchStat());
		Felica.Card appliance = card(app, 10);
		// The 64 bytes read from 0x0040 are edited and written back, so the job finds a second
		// area that holds the 0xe0 bytes data2 must return.
		byte[] plain = appliance.get(0x0040, 64);
		plain[0x33] = 2; // a second area: 16 bytes at 0x6240
		plain[0x37] = 0x62;
		plain[0x38] = 0x40;
		plain[0x39] = 0x10;
		appliance.put(0x0040, plain);
		appliance.put(0x6240, fill(16, 0xe0));
		// No tag intent is sent, so the job has to find this card by polling the bound Felica.
		felica.setCard(appliance);
		jsb.enableNfc(1, "", 0, 30);
		// Polling runs on FelicaListener's timer thread, so the result reaches the page some time
		// after enableNfc returns; the test waits for it instead of idling once.
		TouchTestSupport.idleUntil(() -> TOUCH_COMPLETE.equals(lastUrl()));
		assertEquals(TOUCH_COMPLETE, lastUrl());
		JSONObject normal = jsb.getNfcNormalData();
		assertEquals(0, normal.getInt("errStat"));
		assertEquals(ITEM, normal.getString("item"));
		JSONObject data = jsb.getNfcEncryptData();
		assertArrayEquals(fill(32, 0xb0), java.util.Arrays.copyOf(Base64.decode(data.getString("data1"), 0), 32));
		assertArrayEquals(fill(16, 0xe0), java.util.Arrays.copyOf(Base64.decode(data.getString("data2"), 0), 16));

		// no card comes within the timeout
		felica.setCard(null);
		// With no card set, the job ends in onErrorMobile(-11) instead of the touch-complete
		// callback.
		jsb.enableNfc(6, "", 0, 1);
		TouchTestSupport.idleUntil(() -> lastUrl().contains("onErrorMobile"));
		assertEquals("javascript:gemini.bridge.onErrorMobile(-11)", lastUrl());
	}

	/** pss3 auto-posts the portal's login cookies from a private file, and only to the portal's host. */
	@Test
	public void pss3PostsLoginCookiesOnlyToPortal() throws Exception {
		start(new Intent(Intent.ACTION_MAIN));
		CookieManager.getInstance().setCookie("https://portal.example", "vrsauth=auth1");
		CookieManager.getInstance().setCookie("https://portal.example", "vrstoken=token1");
		java.io.File submit = app.getFileStreamPath("submit.html");
		// The WebViewClient hook is called directly with a pss3-prefixed URL, and a host other
		// than the one holding the cookies must leave no form file behind.
		shadowOf(wv).getWebViewClient().onPageStarted(wv, "pss3https://other.example/in", null);
		assertFalse(submit.exists());
		shadowOf(wv).getWebViewClient().onPageStarted(wv, "pss3https://portal.example/in", null);
		assertEquals("file://" + submit, lastUrl());
		String page = new String(java.nio.file.Files.readAllBytes(submit.toPath()), "UTF-8");
		assertTrue(page.contains("action=\"https://portal.example/in\"") && page.contains("value=\"auth1\"") && page.contains("value=\"token1\""));
	}

	@Test
	public void photosFromGalleryAndCamera() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		start(new Intent(Intent.ACTION_MAIN));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// An 8 by 6 PNG made with ImageIO gives both the gallery and camera paths bytes that
		// decode as a real image.
		ImageIO.write(new java.awt.image.BufferedImage(8, 6, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);

		jsb.startGalleryApp();
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(activity).receiveResult(pick, StartApp.RESULT_OK, new Intent().setData(picked));
		assertEquals("javascript:gemini.bridge.onNotifyImageReady()", lastUrl());
		assertNotNull(jsb.getImageData());

		// Clearing the image data and blanking the page makes the camera assertions depend on the
		// camera path alone.
		jsb.mImageData = null;
		wv.loadUrl("about:blank");
		jsb.startCameraApp();
		Intent capture = shadowOf(activity).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		shadowOf(app.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
		// The camera result carries no intent, so the image can only come from the EXTRA_OUTPUT
		// Uri the activity put in its capture request.
		shadowOf(activity).receiveResult(capture, StartApp.RESULT_OK, null);
		assertEquals("javascript:gemini.bridge.onNotifyImageReady()", lastUrl());
		assertNotNull(jsb.getImageData());
	}

	@Test
	public void mailInputAndProgressDialogs() {
		start(new Intent(Intent.ACTION_MAIN));
		jsb.startMailApp("subject", "text");
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:", mail.getDataString());
		assertEquals("text", mail.getStringExtra(Intent.EXTRA_TEXT));

		for (int button : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
			jsb.showInputDialog("title", "it's", "text", 10);
			idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			dialog.getButton(button).performClick();
			idle();
			// No text is typed, so the reported text is the "it's" the dialog opened with, quoted
			// for JavaScript. The positive button gives onInputText('it\'s', -1) and the negative
			// button gives -2.
			assertEquals("javascript:gemini.bridge.onInputText('it\\'s', " + button + ")", lastUrl());
		}

		jsb.closeSplashImage();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		jsb.openProgressDialog();
		idle();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		jsb.closeProgressDialog();
		idle();
		assertFalse(progress.isShowing());
	}

	@Test
	public void errorPageBackKeyAndMenuExit() {
		start(new Intent(Intent.ACTION_MAIN));
		// Error code -2 is WebViewClient's host-lookup failure. The activity answers with its
		// packaged error page and fills in the code, message and button label that the page reads
		// through the bridge.
		shadowOf(wv).getWebViewClient().onReceivedError(wv, -2, "host lookup", "https://portal.example/x.html");
		assertEquals("file:///android_asset/www/err/12a/err_common.html", lastUrl());
		assertEquals("G-11282-30002", jsb.getSystemErrCode());
		assertTrue(jsb.getErrMessage().startsWith("サーバー接続に失敗しました"));
		assertEquals("戻る", jsb.getBtnName());
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		// The type name is set as well, so the network reads as mobile by name as well as by type.
		ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(mobile);
		assertEquals(2, jsb.getNetworkStatus());

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// On this page the back key goes to the page's onClickBack instead of closing the
		// activity.
		assertEquals("javascript:gemini.bridge.onClickBack()", lastUrl());

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}
}
