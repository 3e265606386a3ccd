/*
 * Deletes another user's cached avatar before each of four screens loads it: requirement comments,
 * profile details, the exchange list and exchange comments. Each screen must still end up pointing
 * its avatar at the cache file URI.
 */
package com.ixdera;

import static com.ixdera.SeeAvatarTest.A;
import static com.ixdera.SeeAvatarTest.GAME_ID;
import static com.ixdera.SeeAvatarTest.row;
import static com.ixdera.SeeAvatarTest.shows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.widget.ListView;

import com.ixdera.activity.ExchangeCommentActivity;
import com.ixdera.activity.MoreInfoActivity;
import com.ixdera.activity.RequirementCommentActivity;

/** Screens opened while another user's avatar is not in the cache download it and show it. */
@RunWith(RobolectricTestRunner.class)
public class AvatarNotCachedTest {

	@Test
	public void screensOpenedBeforeTheAvatarIsCachedShowItOnceDownloaded() throws Exception {
		Activity main = SeeAvatarTest.loginBesideA("17000000012", "艾欧尼亚", "黄金小炮", "17000000013");
		ListView requirements = SeeAvatarTest.requirements(main);
		// The list row must first show the cached avatar, which confirms the starting state before
		// any deletion.
		assertTrue(Host.waitFor(() -> shows(row(requirements, GAME_ID, R.id.iv_thumbnail), Avatars.cached(A)), 15000));

		// the system clears the app's cache while it runs
		Avatars.cacheFile(A).delete();
		// The comment screen opens while the file is deleted, so the wait below passes only once
		// that screen points its avatar at the cache path again.
		Host.click(row(requirements, GAME_ID, R.id.ll_require_root));
		assertTrue(Host.waitForActivity(RequirementCommentActivity.class, 15000));
		assertTrue(Host.waitFor(() -> shows(Host.view(R.id.iv_thumbnail), Avatars.cached(A)), 15000));

		Avatars.cacheFile(A).delete();
		Host.click(R.id.iv_thumbnail);
		assertTrue(Host.waitForActivity(MoreInfoActivity.class, 15000));
		assertTrue(Host.waitFor(() -> shows(Host.view(R.id.iv_game_thumbnail), Avatars.cached(A)), 15000));

		// Host.current is set back to the main activity before its tabs are clicked.
		Host.current = main;
		Host.click(R.id.rl_main_four);
		// The file is deleted after the tab switch and before the exchange list opens, so the list
		// starts with no cached avatar.
		Avatars.cacheFile(A).delete();
		Host.click(R.id.rl_exchange);
		ListView exchanges = Host.view(R.id.lv_content);
		assertTrue(Host.waitFor(() -> shows(row(exchanges, GAME_ID, R.id.iv_thumbnail), Avatars.cached(A)), 15000));
		// Deleting again between the list and the comment screen means the comment screen cannot
		// rely on the file the list restored.
		Avatars.cacheFile(A).delete();
		Host.click(row(exchanges, GAME_ID, R.id.ll_require_root));
		assertTrue(Host.waitForActivity(ExchangeCommentActivity.class, 15000));
		assertTrue(Host.waitFor(() -> shows(Host.view(R.id.iv_thumbnail), Avatars.cached(A)), 15000));
	}
}
