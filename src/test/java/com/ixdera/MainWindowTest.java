/*
 * Starts the main window after setting the reported latest version and notice text, and checks
 * that no notification fragment appears. It then taps each of the four tabs and asserts that
 * exactly that tab's page is shown.
 */
package com.ixdera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ixdera.fragments.MainPage1;
import com.ixdera.fragments.MainPage2;
import com.ixdera.fragments.MainPage4;
import com.ixdera.fragments.Mainpage3;

/** The main window (WinMainActivity): its four tabs, and no notice while the installed version is the latest. */
@RunWith(RobolectricTestRunner.class)
public class MainWindowTest {

	@Test
	public void eachTabShowsItsPageOnly() throws Exception {
		Peer.login("14000000101", "pwd", "男").close();
		Host.settings("1.0", "维护通知");
		Host.startAndLogin("14000000101", "pwd");
		// The condition is never true, so this call only lets a second pass in which a notice
		// could appear.
		Host.waitFor(() -> false, 1000);
		assertNull(Host.fragment("notification"));

		int[] tabs = {R.id.rl_main_one, R.id.rl_main_two, R.id.rl_main_three, R.id.rl_main_four};
		Class<?>[] pages = {MainPage1.class, MainPage2.class, Mainpage3.class, MainPage4.class};
		assertTrue(Host.page(MainPage1.class).isShown());
		// Going from the last tab to the first means the first tap leaves the page that was shown
		// at start.
		for (int i = tabs.length - 1; i >= 0; i--) {
			Host.click(tabs[i]);
			for (int j = 0; j < pages.length; j++) {
				// The message "i j" names the tab tapped and the page checked; only the page with
				// the same index may be shown.
				assertEquals(i + " " + j, i == j, Host.page(pages[j]).isShown());
			}
		}
	}
}
