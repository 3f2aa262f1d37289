package jp.zennolor.gemini.io.api;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import jp.zennolor.gemini.logic.GeminiApp;
import jp.zennolor.gemini.standin.GameServer;

/** GeminiAPI against the game server stand-in, each job through the broadcast its screens receive. */
@RunWith(RobolectricTestRunner.class)
public class GeminiAPITest {
	private GameServer server;
	private final List<Intent> received = new ArrayList<Intent>();

	@Before
	public void setUp() {
		server = GameServer.start(0);
		System.setProperty("gemini.host.app-server.example", "127.0.0.1:" + server.port());
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty("gemini.host.app-server.example");
	}

	/** Waits (bounded) for the broadcast with this action and returns its String extra of the same name. */
	private String await(final String action) throws InterruptedException {
		GeminiApp.appContext().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
				context.unregisterReceiver(this);
			}
		}, new IntentFilter(action));
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent in : received) {
				if (action.equals(in.getAction())) {
					received.remove(in);
					return in.getStringExtra(action);
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no broadcast " + action);
	}

	private String register(String nickname, String facebookId) throws Exception {
		GeminiAPI.geminiUserRegister(nickname, 3, "", facebookId, null);
		return GeminiJsonParser.parseUserRegister(new JSONObject(await("user_register"))).token;
	}

	private GeminiAPIData.UserInformationData info(String token) throws Exception {
		GeminiAPI.geminiUserInformation(token, GeminiAPI.NO_VALUE_INT);
		return GeminiJsonParser.parseUserInformation(new JSONObject(await("user_information")));
	}

	@Test
	public void registerReadAndEditUser() throws Exception {
		String token = register("花子", "fb1");
		GeminiAPIData.UserInformationData info = info(token);
		assertEquals("花子", info.nickname);
		assertEquals(3, info.icon_id);

		GeminiAPI.geminiUserEdit(token, "Hana", 5, "", "", "http://img.example/h.png");
		await("profile_edit");
		info = info(token);
		assertEquals("Hana", info.nickname);
		assertEquals(5, info.icon_id);
		assertEquals("http://img.example/h.png", info.icon_url);
	}
}
