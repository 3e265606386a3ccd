/*
 * Checks that after a login, the next launch opens the main window directly. It then checks that a
 * saved login file with no keys sends the app to the login screen.
 */
package com.ixdera;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ixdera.Util.FileUtil;
import com.ixdera.activity.LoginActivity;
import com.ixdera.application.AppManager;
import com.ixdera.activity.WinMainActivity;

@RunWith(RobolectricTestRunner.class)
public class AutoLoginTest {

	@Test
	public void afterLoginTheNextStartOpensMainWindowDirectly() throws Exception {
		Peer.login("13800000003", "pwd", "男").close();
		Host.startAndLogin("13800000003", "pwd");
		Host.launchApp();
		// Waiting for either screen lets the next assertion report, through the screen dump, which
		// screen opened.
		assertTrue(Host.waitFor(() -> Host.current instanceof WinMainActivity || Host.current instanceof LoginActivity, 15000));
		assertTrue(Host.screen(), Host.current instanceof WinMainActivity);
		// a saved login without its keys opens the login screen
		FileUtil.writeFile("{}", AppManager.loginInfoPath);
		Host.launchApp();
		assertTrue(Host.screen(), Host.waitFor(() -> Host.current instanceof LoginActivity, 15000));
	}
}
