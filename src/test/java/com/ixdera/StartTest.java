package com.ixdera;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ixdera.activity.APPEntryActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startWithoutServerShowsEntryScreenAndConnectionFailure() throws Exception {
		assertFalse("a chat server is listening", Host.listening(6001));
		Host.launchApp();
		// with a network but no server, NetUtil tells the server apart from the network
		assertTrue(Host.screen(), Host.waitForToast("服务器无法连接", 10000));
		assertTrue(Host.current instanceof APPEntryActivity);
	}
}
