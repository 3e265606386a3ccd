/*
 * Launches the app against a running server and checks that the login screen opens with the
 * message channel, the file channel on port 6008 and the UDP socket aimed at port 6002 all set up.
 */
package com.ixdera;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ixdera.activity.LoginActivity;

import IMClient.core.Client;
import IMClient.udp.core.UdpClient;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	@Test
	public void startConnectsBothChannelsAndUdpThenOpensLogin() throws Exception {
		Host.start();
		assertTrue(Host.screen(), Host.waitForActivity(LoginActivity.class, 10000));
		assertTrue(Client.socketChannel.isConnected());
		assertTrue(Client.fileSocketChannel.isConnected());
		assertTrue(Client.fileSocketChannel.socket().getPort() == 6008);
		assertNotNull(UdpClient.datagramSocket);
		assertTrue(UdpClient.serverUdpAddress.getPort() == 6002);
	}
}
