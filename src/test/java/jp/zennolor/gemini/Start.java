/*
 * Drives one launcher activity through its screens with a hand-kept stack of ActivityControllers
 * in place of a real activity manager. In each 100 ms step of looper time, run() either follows an
 * in-package start or pops a finishing top. To follow a start it stops the top and pushes the new
 * activity; after a pop it resumes the activity below. capture() then saves the showing dialog or
 * top activity whenever it differs from the last one saved. lastShown and count are shared by
 * launch(), capture() and save(), and they keep captures from repeating and number the files in
 * order.
 */
package jp.zennolor.gemini;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import jp.zennolor.gemini.standin.AppListServer;
import jp.zennolor.gemini.standin.BumpServer;
import jp.zennolor.gemini.standin.GameServer;
import jp.zennolor.gemini.standin.SstServer;
import jp.zennolor.gemini.standin.TwitterServer;

/**
 * The start: runs a launcher activity of the manifest under Robolectric, as the host would. It
 * starts the stand-in servers, points the app's fixed hosts at them, launches the activity, lets
 * the main looper run, starts each activity the app asks for, and saves every screen and dialog
 * shown as a PNG under target/screens/. Run with mvn test -Dtest=Start#splash (or #portal).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h533dp-hdpi")
public class Start {
	/**
	 * 480 by 800 pixels is the configured 320 by 533 dp at hdpi's 1.5 scale: 320 × 1.5 = 480, 533
	 * × 1.5 ≈ 800.
	 */
	private static final int WIDTH = 480;
	private static final int HEIGHT = 800;

	private final File screens = new File("target/screens");
	/**
	 * The top is the activity now running; those below are stopped but kept for when it finishes.
	 */
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	/**
	 * Identity of the last saved screen or dialog, so an unchanged frame is not written again.
	 */
	private Object lastShown;
	private int count;

	@Test
	public void splash() throws Exception {
		run("jp.zennolor.gemini.activity.SplashActivity");
	}

	@Test
	public void portal() throws Exception {
		run("com.zennolor.smart.gemini.StartApp");
	}

	/** Starts the stand-in servers, gives them a little content, and points the fixed hosts at them. */
	private void startServers() throws IOException {
		GameServer game = GameServer.start(0);
		game.setCampaign("http://www.maker.example/campaign/", "キャンペーン情報");
		game.addNews("お知らせ", "", "http://www.maker.example/news/1.html", "詳しく見る");
		System.setProperty("gemini.host.app-server.example", "127.0.0.1:" + game.port());
		System.setProperty("gemini.host.bump.example", "127.0.0.1:" + BumpServer.start(0).port());
		SstServer sst = SstServer.start(0);
		sst.putService(0, 258, "Touch spot", "http://www.maker.example/spot/?a=1", true);
		System.setProperty("gemini.host.sst-server.example", "127.0.0.1:" + sst.port());
		// twitter4j reads these system properties for its endpoints, so its REST and OAuth calls
		// go to the local TwitterServer.
		String twitter = "http://127.0.0.1:" + TwitterServer.start(0).port() + "/";
		System.setProperty("twitter4j.restBaseURL", twitter + "1.1/");
		System.setProperty("twitter4j.oauth.requestTokenURL", twitter + "oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", twitter + "oauth/authorize");
		System.setProperty("twitter4j.oauth.authenticationURL", twitter + "oauth/authenticate");
		System.setProperty("twitter4j.oauth.accessTokenURL", twitter + "oauth/access_token");
		AppListServer apps = AppListServer.start(0);
		apps.add("name", "Portal", "web_url", "http://www.maker.example/", "ext_web", "false");
		// Plain HTTP to hosts without their own property goes through the app list server as a
		// proxy.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(apps.port()));
	}

	private void run(String launcher) throws Exception {
		screens.mkdirs();
		startServers();
		// The device is on Wi-Fi (Robolectric's default network has no type name).
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		Intent start = null;
		// If several entries match, the last one wins; the activity must be declared as a launcher
		// in the manifest.
		for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
			if (info.activityInfo.name.equals(launcher)) {
				start = new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name);
			}
		}
		if (start == null) {
			throw new IllegalStateException(launcher + " is not a launcher activity of the manifest");
		}
		launch(start);
		long seconds = Long.getLong("start.seconds", 10);
		// start.seconds of looper time, 10 by default, in 100 ms steps, so 100 steps; the loop
		// also ends once the stack is empty.
		for (int step = 0; step < seconds * 10 && !stack.isEmpty(); step++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
			Activity top = stack.peek().get();
			Intent next = shadowOf(top).getNextStartedActivity();
			// Only starts of this app's own activities are followed, so browser, market or mail
			// intents are dropped; a start seen in a step takes precedence over the top finishing.
			if (next != null && next.getComponent() != null
					&& next.getComponent().getPackageName().equals(top.getPackageName())) {
				// The old top is stopped but not destroyed, so it can be resumed when the new one
				// finishes.
				stack.peek().pause().stop();
				launch(next);
			} else if (top.isFinishing()) {
				stack.pop().pause().stop().destroy();
				if (!stack.isEmpty()) {
					// The activity below comes back through restart, start and resume, as after a
					// real return.
					stack.peek().restart().start().resume();
				}
			}
			capture();
		}
	}

	private void launch(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		stack.push(Robolectric.buildActivity(type, intent).setup());
		// Page loads are completed before the first save so WebView clients have run their
		// onPageFinished handling.
		finishPageLoads(stack.peek().get().getWindow().getDecorView());
		save(stack.peek().get());
	}

	/** A WebView here loads nothing; like a device's, it reports each page it was given as loaded. */
	private void finishPageLoads(View view) {
		// Only WebViews with both a loaded URL and a client are touched; view groups are searched
		// recursively.
		if (view instanceof WebView) {
			ShadowWebView web = shadowOf((WebView) view);
			if (web.getLastLoadedUrl() != null && web.getWebViewClient() != null) {
				web.getWebViewClient().onPageFinished((WebView) view, web.getLastLoadedUrl());
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				finishPageLoads(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	private void capture() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A showing dialog takes precedence over the top activity; with an empty stack and no
		// dialog nothing is saved.
		Object shown = dialog != null && dialog.isShowing() ? dialog : stack.isEmpty() ? null : stack.peek().get();
		if (shown != null && shown != lastShown) {
			save(shown);
		}
	}

	private void save(Object shown) {
		lastShown = shown;
		View root = shown instanceof Dialog ? ((Dialog) shown).getWindow().getDecorView()
				: ((Activity) shown).getWindow().getDecorView();
		Context owner = shown instanceof Dialog ? ((Dialog) shown).getContext() : (Activity) shown;
		// A dialog's context may wrap its activity, so wrappers are peeled until an Activity
		// appears or a non-wrapper ends the search, and that context's class then names the file.
		while (!(owner instanceof Activity) && owner instanceof ContextWrapper) {
			owner = ((ContextWrapper) owner).getBaseContext();
		}
		String name = owner.getClass().getSimpleName() + (shown instanceof Dialog ? "-dialog" : "");
		// Exact measure specs force the fixed size regardless of the window's own layout.
		root.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, WIDTH, HEIGHT);
		Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The running count prefixes the name: the third save, of a SplashActivity dialog, writes
		// 03-SplashActivity-dialog.png.
		File file = new File(screens, String.format("%02d-%s.png", ++count, name));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		System.out.println("screen: " + file);
	}
}
