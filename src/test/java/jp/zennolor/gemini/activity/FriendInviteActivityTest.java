/*
 * Drives the friend-invite screen against a GameServer on a free port. Zed, who has a Facebook id,
 * and 21 Facebook friends are seeded before the screen opens. The screen loads a first page of 20
 * rows, and a footer row fetches the rest. The search box filters the rows, and tapping a friend
 * who does not play sends an invite that ends in a toast. The app finds the server through a
 * system property that is set before each test.
 */
package jp.zennolor.gemini.activity;

import static jp.zennolor.gemini.common.SnsTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import jp.zennolor.gemini.R;
import jp.zennolor.gemini.common.SnsTesting;
import jp.zennolor.gemini.standin.GameServer;

/** Inviting Facebook friends: the list from the game server, its next page, the filter, an invite. */
@RunWith(RobolectricTestRunner.class)
public class FriendInviteActivityTest {
	private GameServer server;

	@Before
	public void setUp() {
		// Port 0 lets the system choose a free port, which port() reads back for the property
		// below.
		server = GameServer.start(0);
		System.setProperty("gemini.host.app-server.example", "127.0.0.1:" + server.port());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void listsFriendsLoadsTheNextPageFiltersAndInvitesOne() throws Exception {
		// Zed is seeded with Facebook id "fbz", so the later search for "zed" finds him as a
		// friend who already uses the app.
		SnsTesting.register("Zed", "fbz", false);
		for (int i = 1; i <= 21; i++) {
			// %02d pads the numbers, giving "Friend 01" to "Friend 21"; of these names, only
			// "Friend 21" contains "21".
			server.addFacebookFriend("fb" + i, String.format("Friend %02d", i));
		}
		SnsTesting.register("Me", "", true);

		FriendInviteActivity a = Robolectric.setupActivity(FriendInviteActivity.class);
		SnsTesting.facebookSignIn("Me"); // no Facebook login yet: the dialog is shown
		ListView list = a.findViewById(R.id.fbfriend_list);
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		// The wrapped adapter counts friend rows only, so after a page of 20 the footer sits at
		// position 20 of the outer adapter.
		waitFor(() -> adapter.getWrappedAdapter().getCount() == 20);
		View more = adapter.getView(20, null, list);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		// 22 rows are the 21 seeded friends plus Zed; with nothing left to load, the footer hides.
		waitFor(() -> adapter.getWrappedAdapter().getCount() == 22);
		assertEquals(View.GONE, more.getVisibility());

		EditText search = a.findViewById(R.id.fb_friend_search);
		search.setText("zed"); // a friend who plays is marked and cannot be invited
		View row = adapter.getView(0, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.list_item_fbfriend_using).getVisibility());
		// Clicking a friend who already plays must raise no toast, which the assertNull below
		// confirms.
		list.performItemClick(row, 0, 0);
		search.setText("21");
		assertEquals(1, adapter.getWrappedAdapter().getCount());
		row = adapter.getView(0, null, list);
		assertEquals("Friend 21", ((TextView) row.findViewById(R.id.list_item_fbfriend_name)).getText().toString());
		assertEquals(View.INVISIBLE, row.findViewById(R.id.list_item_fbfriend_using).getVisibility());
		assertNull(ShadowToast.getTextOfLatestToast());
		list.performItemClick(row, 0, 0);
		// The invite answer arrives from the network on another thread, so the test polls for the
		// toast.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(a.getString(R.string.friend_invite_success), ShadowToast.getTextOfLatestToast());
	}
}
