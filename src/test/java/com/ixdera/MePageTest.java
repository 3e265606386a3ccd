/*
 * Logs in a user whose game profile a peer bound, opens the me tab and checks the name, server,
 * rank text and thumbnail on the profile card. Each entry is then tapped through opens, which
 * resets Host.current first so every tap starts from the main window. The app recommendation entry
 * must leave the main activity current and start nothing external.
 */
package com.ixdera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.view.View;

import com.ixdera.activity.AdviceActivity;
import com.ixdera.activity.ChangeThumbnailActivity;
import com.ixdera.activity.ExchangeActivity;
import com.ixdera.activity.MoreInfoActivity;
import com.ixdera.activity.MyReleaseActivity;
import com.ixdera.activity.SettingActivity;
import com.ixdera.fragments.MainPage4;

/** The me page (MainPage4) of a bound user: its profile card and the screens its entries open. */
@RunWith(RobolectricTestRunner.class)
public class MePageTest {

	@Test
	public void profileCardAndEntries() throws Exception {
		// The peer binds the profile and closes, so the app reads it from the server at login.
		Peer.login("14000000601", "pwd", "男").bind("艾欧尼亚", "SilverFox", 2).close();
		Activity main = Host.startAndLogin("14000000601", "pwd");
		Host.click(R.id.rl_main_four);
		View me = Host.page(MainPage4.class);
		// A score of 2 on this server is shown as the rank text 白银II.
		assertTrue(Host.waitFor(() -> Host.visibleTexts(me).containsAll(java.util.Arrays.asList("SilverFox", "艾欧尼亚", "白银II")), 5000));
		assertTrue(FriendsTest.image(me.findViewById(R.id.iv_game_thumbnail)).contains("http://lolbox.duowan.com/img/profile-silverfox.png"));

		opens(main, me, R.id.ll_myInfo, MoreInfoActivity.class);
		// Opened from the user's own info, the profile screen hides its add-friend button.
		assertEquals(View.GONE, Host.view(R.id.tv_add_friend).getVisibility());
		opens(main, me, R.id.rl_change_thumbnail, ChangeThumbnailActivity.class);
		opens(main, me, R.id.rl_my_release, MyReleaseActivity.class);
		opens(main, me, R.id.rl_exchange, ExchangeActivity.class);
		opens(main, me, R.id.rl_advice, AdviceActivity.class);
		opens(main, me, R.id.rl_setting, SettingActivity.class);
		// the app wall (ad stand-in) shows nothing
		Host.current = main;
		Host.click(me.findViewById(R.id.rl_app_recommend));
		// The main activity must still be current, and Host.external must stay empty.
		assertSame(main, Host.current);
		assertTrue(Host.external.isEmpty());
	}

	/**
	 * Makes main current before tapping, since the previous entry left its own screen current; on
	 * failure the message is Host.screen().
	 */
	private static void opens(Activity main, View me, int entry, Class<? extends Activity> screen) throws Exception {
		Host.current = main;
		Host.click(me.findViewById(entry));
		assertTrue(Host.screen(), screen.isInstance(Host.current));
	}
}
