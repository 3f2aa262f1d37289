/*
 * Robolectric tests for the launcher list and its in-app browser, run against two local servers.
 * setUp points the app-server host property at GameServer and the JVM HTTP proxy at AppListServer,
 * so plain HTTP requests for any host reach the list server, whose entries each test adds with
 * server.add. tap() clicks a view wired by Launcher and polls for the ApplicationListActivity
 * intent, which the tests then start themselves; clickRow() returns the intent a list row starts.
 * tearDown clears the properties, closes any home screen, then stops both servers.
 */
package jp.co.cyrotor.plauncher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import jp.co.cyrotor.plauncher.helpers.Util;
import jp.zennolor.gemini.R;
import jp.zennolor.gemini.activity.HomeActivity;
import jp.zennolor.gemini.common.Utils;
import jp.zennolor.gemini.logic.GeminiApp;
import jp.zennolor.gemini.standin.AppListServer;
import jp.zennolor.gemini.standin.GameServer;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	private AppListServer server;
	private GameServer game;
	private Activity host;
	/**
	 * Set only by home(); tearDown destroys it when present.
	 */
	private ActivityController<HomeActivity> homeController;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets each server take a free port, read back through port().
		server = AppListServer.start(0);
		game = GameServer.start(0);
		System.setProperty("gemini.host.app-server.example", "127.0.0.1:" + game.port());
		// The standard JVM proxy properties send HttpURLConnection requests for any host to the
		// list server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		// A plain started Activity serves as the context for Launcher, preferences and the package
		// manager shadow.
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("gemini.host.app-server.example");
		if (homeController != null) {
			homeController.pause().stop().destroy();
		}
		game.stop();
		server.stop();
	}

	/**
	 * One polling step: 20 ms of real time for worker threads, then the main looper runs whatever
	 * they posted.
	 */
	private static void idle() throws InterruptedException {
		Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a view wired by new Launcher(activity, view) and returns the ApplicationListActivity intent. */
	private static Intent tap(Activity activity, View view) throws InterruptedException {
		view.performClick();
		// Up to 250 steps, about five seconds; other started intents are consumed and skipped
		// until the list intent appears.
		for (int i = 0; i < 250; i++) {
			idle();
			Intent started = shadowOf(activity).getNextStartedActivity();
			if (started != null && ApplicationListActivity.class.getName().equals(started.getComponent().getClassName())) {
				return started;
			}
		}
		throw new AssertionError("the list was not opened");
	}

	private ListView openList() throws InterruptedException {
		View footer = new View(host);
		new Launcher(host, footer);
		Intent intent = tap(host, footer);
		// The intent is started by hand, since Robolectric only records it.
		return (ListView) Robolectric.buildActivity(ApplicationListActivity.class, intent).setup().get().findViewById(4);
	}

	private Intent clickRow(ListView list, int row) throws InterruptedException {
		shadowOf(list).performItemClick(row);
		idle();
		// Null if the click started nothing.
		return shadowOf((Activity) list.getContext()).getNextStartedActivity();
	}

	/** A home screen of a user registered on the game server stand-in, as the app opens it after sign-up. */
	private HomeActivity home() throws Exception {
		// Registers a user over HTTP on the game server; the whole body is read with the \A
		// delimiter, and its content object supplies the token and user id stored with
		// Utils.saveParam before the activity is built.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + game.port() + "/psa/api/user").openConnection();
		c.setRequestProperty("Authorization", "Basic dGVzdDp0ZXN0");
		c.setDoOutput(true);
		c.getOutputStream().write("nickname=Taro&icon_id=4".getBytes("UTF-8"));
		JSONObject user;
		try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
			user = new JSONObject(in.useDelimiter("\\A").next()).getJSONObject("content");
		}
		Utils.saveParam(host, user.getString("token"), "token");
		Utils.saveParam(host, user.getString("user_id"), "user_id");
		// GeminiApp keeps its user data statically, so an earlier test's copy is dropped before
		// the new home screen is built.
		if (GeminiApp.getMyData() != null) {
			GeminiApp.clearMyData();
		}
		// ShadowMediaPlayer rejects data sources without media info, so every source gets an empty
		// one.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		homeController = Robolectric.buildActivity(HomeActivity.class).setup();
		return homeController.get();
	}

	@Test
	public void homeFooterFetchesCachesAndShowsListOrNoDataAlert() throws Exception {
		server.add("name", "Game One", "icon_url", "http://club.vendor.example/jp/co/cyrotor/plauncher/logo.png",
				"package", "com.example.one", "class", "com.example.one.Main");
		server.add("name", "News & Info", "web_url", "http://news.example/");
		HomeActivity home = home();
		Intent started = tap(home, home.findViewById(R.id.home_footer));
		// The list intent carries the slide-out-down close animation, and by now the fetched list
		// has been cached in the XML file.
		assertEquals(R.anim.slide_out_down, started.getIntExtra("animation_close_exit", 0));
		assertTrue(new File(Util.getXmlFilePath(host)).length() > 0);

		ListView list = (ListView) Robolectric.buildActivity(ApplicationListActivity.class, started).setup().get().findViewById(4);
		assertEquals(2, list.getAdapter().getCount());
		// Each row is a group with the icon at child 0 and the name at child 1.
		ViewGroup first = (ViewGroup) list.getAdapter().getView(0, null, list);
		ViewGroup second = (ViewGroup) list.getAdapter().getView(1, null, list);
		assertEquals("Game One", ((TextView) first.getChildAt(1)).getText().toString());
		assertEquals("News & Info", ((TextView) second.getChildAt(1)).getText().toString());
		ImageView icon = (ImageView) first.getChildAt(0);
		// The icon's host is not local, so the image comes through the proxy on a worker thread;
		// the loop polls until it is set.
		for (int i = 0; i < 250 && icon.getDrawable() == null; i++) {
			idle();
		}
		assertNotNull(icon.getDrawable());

		// no network and no cache: the no-data alert, no list
		Util.removeCache(host);
		// Nulling the info for mobile, Wi-Fi and WiMAX leaves the app with no network.
		for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_WIMAX}) {
			shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(type, null);
		}
		home.findViewById(R.id.home_footer).performClick();
		// ProgressDialog is an AlertDialog too, so the latest dialog is watched until the loading
		// dialog gives way to the alert.
		for (int i = 0; i < 250 && ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog; i++) {
			idle();
		}
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Constants.kLabelNoData, shadowOf(alert).getMessage().toString());
		assertFalse(Util.isXmlExists(host));
	}

	@Test
	public void appRowStartsInstalledAppOrOpensMarket() throws Exception {
		// Only com.example.one is installed, so the two rows take different paths.
		server.add("name", "Installed", "package", "com.example.one", "class", "com.example.one.Main");
		server.add("name", "Missing", "package", "com.example.two", "class", "com.example.two.Main");
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.one";
		installed.applicationInfo = new ApplicationInfo();
		installed.applicationInfo.packageName = "com.example.one";
		shadowOf(host.getPackageManager()).installPackage(installed);
		ListView list = openList();

		Intent launch = clickRow(list, 0);
		assertEquals(Intent.ACTION_VIEW, launch.getAction());
		assertEquals("com.example.one.Main", launch.getComponent().getClassName());
		Intent market = clickRow(list, 1);
		assertEquals("market://details?id=com.example.two", market.getDataString());
	}

	@Test
	public void webRowOpensInAppOrExternalBrowser() throws Exception {
		// ext_web decides the target: false opens WebViewActivity, true hands the URL to any
		// external viewer, so that intent has no component.
		server.add("name", "In app", "web_url", "http://news.example/a", "ext_web", "false");
		server.add("name", "Outside", "web_url", "http://news.example/b", "ext_web", "true");
		ListView list = openList();

		Intent inApp = clickRow(list, 0);
		assertEquals(WebViewActivity.class.getName(), inApp.getComponent().getClassName());
		assertEquals("http://news.example/a", inApp.getStringExtra("web_url"));
		Intent outside = clickRow(list, 1);
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertNull(outside.getComponent());
		assertEquals("http://news.example/b", outside.getDataString());
	}

	@Test
	public void browserToolbarAndActionSheet() throws Exception {
		Intent open = new Intent(host, WebViewActivity.class).putExtra("web_url", "http://news.example/a");
		WebViewActivity browser = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
		// The assertions below show the view with id 6 going back, 7 going forward and 8
		// reloading.
		WebView web = (WebView) browser.findViewById(4);
		assertEquals("http://news.example/a", shadowOf(web).getLastLoadedUrl());
		// Two history entries are pushed so back and forward have somewhere to go; the current
		// page ends as the second.
		shadowOf(web).pushEntryToHistory("http://news.example/a");
		shadowOf(web).pushEntryToHistory("http://news.example/next");
		browser.findViewById(6).performClick();
		assertEquals("http://news.example/a", web.getUrl());
		browser.findViewById(7).performClick();
		assertEquals("http://news.example/next", web.getUrl());
		browser.findViewById(8).performClick();
		assertEquals(1, shadowOf(web).getReloadInvocations());

		// The action sheet receives the current URL, the one reached by going forward.
		browser.findViewById(9).performClick();
		Intent sheet = shadowOf(browser).getNextStartedActivity();
		assertEquals(ActionSheetActivity.class.getName(), sheet.getComponent().getClassName());
		assertEquals("http://news.example/next", sheet.getStringExtra("URL"));
		// The first and third buttons are seen to finish the sheet, so a fresh ActionSheetActivity
		// is built from the same intent before each press.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) sheetContent(sheet)).getChildAt(0);
		buttons.getChildAt(0).performClick();
		Intent view = shadowOf((Activity) buttons.getContext()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://news.example/next", view.getDataString());
		assertTrue(((Activity) buttons.getContext()).isFinishing());

		buttons = (ViewGroup) ((ViewGroup) sheetContent(sheet)).getChildAt(0);
		buttons.getChildAt(1).performClick();
		Intent mail = shadowOf((Activity) buttons.getContext()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:", mail.getDataString());
		assertEquals("http://news.example/next", mail.getStringExtra(Intent.EXTRA_TEXT));

		buttons = (ViewGroup) ((ViewGroup) sheetContent(sheet)).getChildAt(0);
		buttons.getChildAt(2).performClick();
		assertTrue(((Activity) buttons.getContext()).isFinishing());
		assertNull(shadowOf((Activity) buttons.getContext()).getNextStartedActivity());

		browser.findViewById(10).performClick();
		assertTrue(browser.isFinishing());
	}

	private static View sheetContent(Intent sheet) {
		// The sheet's layout is the first child of the content frame, and the caller takes the
		// button group as that layout's own first child.
		ViewGroup content = (ViewGroup) Robolectric.buildActivity(ActionSheetActivity.class, sheet).setup().get().findViewById(android.R.id.content);
		return content.getChildAt(0);
	}
}
