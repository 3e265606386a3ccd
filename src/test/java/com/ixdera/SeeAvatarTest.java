/*
 * Checks that another user's avatar is fetched once and then shown from the local cache on every
 * screen that shows that user. loginBesideA prepares user A's avatar, requirement, exchange and
 * self-comment through raw peer messages, then logs in as C and records the ids in static fields
 * that the test reads. The test walks through the player list, the requirement tab, the comment
 * page, a chat that A writes into, and A's profile. At the end it confirms that the cache file's
 * timestamp never changed.
 */
package com.ixdera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.ixdera.activity.ChatActivity;
import com.ixdera.activity.MoreInfoActivity;
import com.ixdera.fragments.Mainpage3;

/** Other users' avatars in lists, profiles, comments and chat. */
@RunWith(RobolectricTestRunner.class)
public class SeeAvatarTest {
	private static final String TIME = "20240101_120000";
	/**
	 * Set by loginBesideA and read by the test; each test must call it first.
	 */
	static String A, C, MEMBER, GAME_ID;

	/**
	 * A (game id gameId) has an avatar, a requirement, an exchange and a comment on the
	 * requirement; C logs in.
	 */
	static Activity loginBesideA(String aId, String server, String gameId, String cId) throws Exception {
		A = aId;
		C = cId;
		// The member string is A's id and the fixed time, the same key the comment is attached to.
		MEMBER = A + "_" + TIME;
		GAME_ID = gameId;
		Peer a = Peer.login(A, "pwd", "女").bind(server, gameId, 2);
		Avatars.upload(a, "avatar of A".getBytes("ISO-8859-1"));
		for (String what : new String[] { "排位开黑", "经验交流" }) {
			JSONObject value = new JSONObject().put("type", what).put("u_id", A).put("content", "来人").put("time", TIME)
					.put("server", "无要求").put("rank", "无要求").put("sex", "无要求").put("extraRequire", "无任何要求");
			// One raw release per type, both under the same member and with empty file lists, so
			// neither carries pictures.
			a.send(new JSONObject().put("type", what.equals("经验交流") ? "releaseExchange" : "releaseRequire").put("u_id", A)
					.put("key", what).put("member", MEMBER).put("score", "40101").put("s", 0)
					.put("fileName", new JSONArray()).put("fileSizes", new JSONArray()).put("value", value));
		}
		// A comments on their own requirement with thumbnail "true", so the comment row should
		// show A's avatar too.
		a.send(new JSONObject().put("type", "submitComment").put("to", A).put("key", MEMBER).put("value", new JSONObject()
				.put("u_id", A).put("server", server).put("gameId", gameId).put("u_sex", "女").put("thumbnail", "true")
				.put("time", "1月01日 12:00").put("value", "快来")));
		a.close();
		Peer.login(C, "pwd", "男").bind("艾欧尼亚", "SilverFox", 2).close();
		return Host.startAndLogin(C, "pwd");
	}

	/** A view of the list row showing this game id. */
	static View row(ListView list, String gameId, int id) {
		// Only rows laid out on screen are searched; null tells the polling caller to keep
		// waiting.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (Host.visibleTexts(list.getChildAt(i)).contains(gameId)) {
				return list.getChildAt(i).findViewById(id);
			}
		}
		return null;
	}

	static boolean shows(View view, String uri) {
		// Null-safe so it can be polled before the row exists.
		return view != null && uri.equals(Avatars.uri(view));
	}

	static ListView requirements(Activity main) throws Exception {
		// Host.current may point at another screen, so the tab is tapped on the main activity
		// again.
		Host.current = main;
		Host.click(R.id.rl_main_three);
		// Finds the list through the Mainpage3 fragment itself, giving null if that fragment is
		// not attached.
		for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
			if (f instanceof Mainpage3) {
				return f.getView().findViewById(R.id.lv_content);
			}
		}
		return null;
	}

	@Test
	public void avatarIsDownloadedOnceAndShownFromTheCacheEverywhere() throws Exception {
		Activity main = loginBesideA("17000000010", "艾欧尼亚", "黄金小炮", "17000000011");
		ListView players = Host.view(R.id.lv_content);
		assertTrue(Host.waitFor(() -> shows(row(players, GAME_ID, R.id.iv_thumbnail), Avatars.cached(A)), 15000));
		// C's own row, with no uploaded avatar, shows a web address instead of a cached file.
		assertEquals("http://lolbox.duowan.com/img/profile-silverfox.png", Avatars.uri(row(players, "SilverFox", R.id.iv_thumbnail)));
		File cache = Avatars.cacheFile(A);
		assertEquals("avatar of A", new String(java.nio.file.Files.readAllBytes(cache.toPath()), "ISO-8859-1"));
		cache.setLastModified(1000); // a new download would write it again

		ListView requirements = requirements(main);
		assertTrue(Host.waitFor(() -> shows(row(requirements, GAME_ID, R.id.iv_thumbnail), Avatars.cached(A)), 15000));
		Host.click(row(requirements, GAME_ID, R.id.ll_require_root));
		Activity comments = Host.current;
		// A's self-comment is the only one, so one row is expected.
		assertTrue(Host.waitFor(() -> ((ListView) Host.view(R.id.lv_comments)).getChildCount() == 1, 15000));
		assertEquals(Avatars.cached(A), Avatars.uri(Host.view(R.id.iv_thumbnail)));
		assertEquals(Avatars.cached(A), Avatars.uri(((ListView) Host.view(R.id.lv_comments)).getChildAt(0).findViewById(R.id.iv_thumbnail)));

		Host.click(R.id.tv_person_chat);
		assertTrue(Host.waitForActivity(ChatActivity.class, 15000));
		Peer a = Peer.login(A, "pwd", "女");
		// A writes while C's chat is open, so the incoming row must show A's avatar.
		a.send(new JSONObject().put("type", "sendMessage").put("u_id", A).put("to", C).put("msg", "hello").put("time", "20240101_120100"));
		ListView chat = Host.view(R.id.lv_content);
		assertTrue(Host.waitFor(() -> chat.getChildCount() == 1, 15000));
		assertEquals(Avatars.cached(A), Avatars.uri(chat.getChildAt(0).findViewById(R.id.iv_l_thumbnail)));

		// Returns to the comment page kept earlier, whose header avatar opens A's profile.
		Host.current = comments;
		Host.click(R.id.iv_thumbnail);
		assertTrue(Host.waitForActivity(MoreInfoActivity.class, 15000));
		assertEquals(Avatars.cached(A), Avatars.uri(Host.view(R.id.iv_game_thumbnail)));
		assertEquals(1000, cache.lastModified());
	}
}
