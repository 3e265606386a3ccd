/*
 * Logs in, opens settings and confirms exit in ExitFragment, with a SecurityManager that records
 * System.exit's status and refuses it so the test JVM keeps running. Afterwards it checks that
 * "close" reached the server twice, once on the file channel, that the stored login info turns
 * autoLogin off, and that a new launch lands on LoginActivity.
 */
package com.ixdera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.Permission;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ixdera.Util.FileUtil;
import com.ixdera.activity.LoginActivity;
import com.ixdera.activity.WinMainActivity;
import com.ixdera.application.AppManager;
import com.ixdera.fragments.ExitFragment;

/** Log out and exit (ExitFragment): the app closes both channels and ends its process. */
@RunWith(RobolectricTestRunner.class)
public class ExitTest {

	@Test
	@SuppressWarnings("removal")
	public void logOutClosesBothChannelsAndNextStartShowsLogin() throws Exception {
		Peer.login("14000000801", "pwd", "男").close();
		WinMainActivity main = (WinMainActivity) Host.startAndLogin("14000000801", "pwd");
		SettingsTest.openSettingsFromMain();
		Host.click(R.id.btn_exitApp);
		ExitFragment exit = Host.fragment("exit");
		exit.setContent("确定退出吗？");
		assertTrue(Host.visibleTexts(exit.getView()).contains("确定退出吗？"));
		final int[] exitStatus = {-1};
		// a device ends the process at System.exit; the host refuses it
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				exitStatus[0] = status;
				// Throwing stops the exit after the status is recorded.
				throw new SecurityException("exit refused by the test");
			}
		});
		try {
			Host.click(exit.getView().findViewById(R.id.tv_confirm));
			assertTrue(Host.waitFor(() -> exitStatus[0] == 0, 5000));
		} finally {
			// Removing the manager in finally keeps it from outliving this test even when the wait
			// fails.
			System.setSecurityManager(null);
		}
		// "close" reached the server on the message channel and on the file channel
		assertTrue(Host.waitFor(() -> Host.served("<- close u_id=14000000801") == 2, 5000));
		// Of the two "close" lines, exactly one must come from the file channel's log.
		assertEquals(1, Host.serverLog.stream().filter(l -> l.startsWith("[standin] file#") && l.endsWith("<- close u_id=14000000801")).count());
		assertTrue(main.isFinishing());
		// With autoLogin stored as "false", the next start cannot log in by itself.
		assertEquals("false", new JSONObject(FileUtil.readFile(AppManager.loginInfoPath)).getString("autoLogin"));

		Host.launchApp();
		// Waiting for either screen lets the message built by Host.screen() show which one
		// appeared when the login check fails.
		assertTrue(Host.waitFor(() -> Host.current instanceof LoginActivity || Host.current instanceof WinMainActivity, 15000));
		assertTrue(Host.screen(), Host.current instanceof LoginActivity);
	}
}
