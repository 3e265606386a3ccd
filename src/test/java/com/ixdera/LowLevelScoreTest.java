/*
 * Logs in an unbound user and binds a profile through FindPlayersTest.bind. It then filters the
 * search page by the lowest level band, a server and a sex, and expects exactly one result
 * carrying the bound game name.
 */
package com.ixdera;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.view.View;

import com.ixdera.fragments.MainPage1;

/** A level-3 player bound from the me page is scored with the 1-19级 players. */
@RunWith(RobolectricTestRunner.class)
public class LowLevelScoreTest {

	@Test
	public void levelThreeIsFoundUnderOneToNineteen() throws Exception {
		Peer.login("14000000231", "pwd", "男").close();
		Host.startAndLogin("14000000231", "pwd");
		View page = Host.page(MainPage1.class);
		FindPlayersTest.bind("LevelThree");
		FindPlayersTest.pick(page, R.id.tv_level, "1-19级");
		FindPlayersTest.pick(page, R.id.tv_server, "艾欧尼亚");
		FindPlayersTest.pick(page, R.id.tv_sex, "男");
		Host.click(page.findViewById(R.id.tv_search_setting));
		// The search is started by the settings button; both the count of shown rows and the game
		// name must match.
		assertTrue(Host.waitFor(() -> FindPlayersTest.shown(page) == 1 && Host.visibleTexts(page).contains("LevelThree"), 15000));
	}
}
