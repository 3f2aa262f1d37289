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

import jp.co.cyrotor.plauncher.helpers.Util;
import jp.zennolor.gemini.standin.AppListServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	private AppListServer server;
	private Activity host;

	@Before
	public void setUp() throws Exception {
		server = AppListServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop();
	}

	private static void idle() throws InterruptedException {
		Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the launcher view as HomeActivity wires it (new Launcher(this, footer)) and returns the started intent. */
	private Intent tapFooter(View footer) throws InterruptedException {
		footer.performClick();
		for (int i = 0; i < 250; i++) {
			idle();
			Intent started = shadowOf(host).getNextStartedActivity();
			if (started != null) {
				return started;
			}
		}
		throw new AssertionError("no activity started");
	}

	private ListView openList() throws InterruptedException {
		Intent intent = tapFooter(newFooter());
		return (ListView) Robolectric.buildActivity(ApplicationListActivity.class, intent).setup().get().findViewById(4);
	}

	private View newFooter() {
		View footer = new View(host);
		new Launcher(host, footer).setAnimation(0, 0, 11, 12, 0);
		return footer;
	}

	private Intent clickRow(ListView list, int row) throws InterruptedException {
		shadowOf(list).performItemClick(row);
		idle();
		return shadowOf((Activity) list.getContext()).getNextStartedActivity();
	}

	@Test
	public void footerFetchesCachesAndShowsListOrNoDataAlert() throws Exception {
		server.add("name", "Game One", "icon_url", "http://club.vendor.example/jp/co/cyrotor/plauncher/logo.png",
				"package", "com.example.one", "class", "com.example.one.Main");
		server.add("name", "News & Info", "web_url", "http://news.example/");
		Intent started = tapFooter(newFooter());
		assertEquals(ApplicationListActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(12, started.getIntExtra("animation_close_exit", 0));
		assertTrue(new File(Util.getXmlFilePath(host)).length() > 0);

		ListView list = (ListView) Robolectric.buildActivity(ApplicationListActivity.class, started).setup().get().findViewById(4);
		assertEquals(2, list.getAdapter().getCount());
		ViewGroup first = (ViewGroup) list.getAdapter().getView(0, null, list);
		ViewGroup second = (ViewGroup) list.getAdapter().getView(1, null, list);
		assertEquals("Game One", ((TextView) first.getChildAt(1)).getText().toString());
		assertEquals("News & Info", ((TextView) second.getChildAt(1)).getText().toString());
		ImageView icon = (ImageView) first.getChildAt(0);
		for (int i = 0; i < 250 && icon.getDrawable() == null; i++) {
			idle();
		}
		assertNotNull(icon.getDrawable());

		// no network and no cache: the no-data alert, no list
		Util.removeCache(host);
		for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_WIMAX}) {
			shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(type, null);
		}
		newFooter().performClick();
		for (int i = 0; i < 250 && ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog; i++) {
			idle();
		}
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Constants.kLabelNoData, shadowOf(alert).getMessage().toString());
		assertNull(shadowOf(host).getNextStartedActivity());
	}
}
