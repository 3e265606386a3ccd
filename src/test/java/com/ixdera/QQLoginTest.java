/*
 * Taps the QQ login button and, after half a second, expects the login screen to be still current
 * and not finishing.
 */
package com.ixdera;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ixdera.activity.LoginActivity;

@RunWith(RobolectricTestRunner.class)
public class QQLoginTest {

	@Test
	public void cancelledQQLoginStaysOnLoginScreen() throws Exception {
		Host.start();
		assertTrue(Host.waitForActivity(LoginActivity.class, 10000));
		Host.click(R.id.btn_qqlogin);
		Host.waitFor(() -> false, 500);
		assertTrue(Host.current instanceof LoginActivity);
		assertTrue(!Host.current.isFinishing());
	}
}
