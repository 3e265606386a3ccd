/*
 * Sets up two accounts that list each other as friends, with the friend bound to a game profile.
 * It then logs in as the other user in the app and checks the friend's row in the MainPage2
 * friends list. From that row it opens MoreInfoActivity to check stats, the rank panel, a hero
 * image and the full avatar screen, and finally deletes the friend. Images are checked through
 * image(), the drawee controller's string form. Deletion is checked three ways: the empty-list
 * text, the server log count of setFriends requests, and the friends field a fresh login returns.
 */
package com.ixdera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ixdera.activity.MoreInfoActivity;
import com.ixdera.activity.ShowUserOnePicActivity;
import com.ixdera.fragments.DelItemFragment;
import com.ixdera.fragments.MainPage2;

/** The friends page, a friend's profile (MoreInfoActivity) with its avatar, and deleting the friend. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

	/** The image address a drawee view was given (Fresco cannot decode on the JVM). */
	static String image(View view) {
		// The controller's string form includes the request it was given, so callers check that
		// the address is contained rather than equal.
		return String.valueOf(((SimpleDraweeView) view).getController());
	}

	@Test
	public void friendProfileWithStatsAvatarAndDelete() throws Exception {
		Peer friend = Peer.login("14000000511", "pwd", "女").bind("祖安", "DiamondMid", 223);
		// The friends list is sent as a JSON array encoded inside a string, not as a JSON array
		// value.
		friend.send(new JSONObject().put("type", "setFriends").put("u_id", friend.id).put("friends", "[\"14000000501\"]"));
		Peer me = Peer.login("14000000501", "pwd", "男");
		me.send(new JSONObject().put("type", "setFriends").put("u_id", me.id).put("friends", "[\"14000000511\"]"));
		me.close();
		Host.startAndLogin("14000000501", "pwd");
		Host.click(R.id.rl_main_two);
		View page = Host.page(MainPage2.class);
		Host.click(page.findViewById(R.id.tv_friends));
		// Read from MainPage2's static field rather than found through the page view.
		ListView friends = MainPage2.lv_chatFriends;
		// Rows arrive asynchronously from the server, so the test waits up to 15 s for a row
		// showing the friend's game id.
		assertTrue(Host.waitFor(() -> Host.row(friends, "DiamondMid") != null, 15000));
		View row = Host.row(friends, "DiamondMid");
		assertTrue(Host.visibleTexts(row).containsAll(java.util.Arrays.asList("钻石III", "祖安")));

		Host.click(row.findViewById(R.id.iv_game_thumbnail));
		Activity profile = Host.current;
		assertTrue(profile instanceof MoreInfoActivity);
		assertTrue(Host.visibleTexts(profile.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("DiamondMid", "祖安", "钻石III", "56%", "1238", "972", "删除好友")));
		Host.click(R.id.tv_rank_click);
		// After the rank tab is tapped, the match panel must be gone and the rank panel's texts
		// shown instead.
		assertEquals(View.GONE, Host.view(R.id.ll_match_all).getVisibility());
		assertEquals("钻石III/12", ((TextView) Host.view(R.id.tv_rank_detail)).getText().toString());
		assertTrue(Host.visibleTexts(Host.view(R.id.ll_rank_all)).containsAll(java.util.Arrays.asList("58%", "371", "269")));
		assertTrue(image(Host.view(R.id.iv_fre_hero_three)).contains("http://lolbox.duowan.com/img/hero-syndra.png"));

		Host.click(R.id.iv_game_thumbnail);
		assertTrue(Host.current instanceof ShowUserOnePicActivity);
		assertTrue(image(Host.view(R.id.iv_game_thumbnail)).contains("http://lolbox.duowan.com/img/profile-diamondmid.png"));
		// finish alone leaves Host.current on the avatar screen until the next idle. Resetting it
		// by hand makes the following click(id) look up the view on the profile screen.
		Host.current.finish();
		Host.current = profile;

		Host.click(R.id.tv_add_friend);
		DelItemFragment delete = Host.fragment("delete");
		Host.click(delete.getView().findViewById(R.id.tv_confirm));
		assertTrue(Host.waitFor(() -> Host.visibleTexts(page).contains("您还未有开黑好友，快去添加好友吧") && friends.getChildCount() == 0, 5000));
		// Two is expected: one request comes from the setup send above and one from the deletion.
		assertTrue(Host.waitFor(() -> Host.served("<- setFriends u_id=14000000501") == 2, 5000));
		// A fresh login reads the friends list as stored, so an empty array proves the deletion
		// was saved.
		assertEquals("[]", Peer.login("14000000501", "pwd", "男").info.getString("friends"));
	}
}
