/*
 * Taps the one-click register link on the login screen. A separate peer connection then checks
 * that the first, a middle and the last of the hundred test ids can log in with password test.
 */
package com.ixdera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ixdera.activity.LoginActivity;

@RunWith(RobolectricTestRunner.class)
public class OneClickRegisterTest {

	@Test
	public void oneClickRegistersHundredTestAccounts() throws Exception {
		Host.start();
		assertTrue(Host.waitForActivity(LoginActivity.class, 10000));
		Host.click(R.id.tv_one_register);
		Peer peer = new Peer("check");
		for (String id : new String[] { "testuser1", "testuser50", "testuser100" }) {
			JSONObject reply = null;
			// Retries the login up to 100 times with 50 ms pauses, stopping at the first reply
			// whose result is 100; the assert below names the id that never got there.
			for (int i = 0; i < 100 && (reply == null || !reply.getString("result").equals("100")); i++) {
				Host.waitFor(() -> false, 50);
				reply = peer.call(new JSONObject().put("type", "login").put("u_id", id).put("u_pwd", "test"));
			}
			assertEquals(id, "100", reply.getString("result"));
		}
	}
}
