/*
 * Plays the friend b's UDP client on its own DatagramSocket while the app, logged in as a, sends
 * and receives chat messages. The server's holeGet over b's TCP peer gives the app's address; the
 * test answers with "hole" datagrams to the app and reports udpHasHole to the server, after which
 * chatMessage and udpResult datagrams go directly between the socket and the app. Every datagram
 * is 1024 bytes: a zero-padded JSON head in the first 200 bytes and the text from offset 200, with
 * its byte length in "s". A third user c, left offline, checks that messages fall back to the
 * server's relay.
 */
package com.ixdera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.widget.ListView;

import com.ixdera.activity.ChatActivity;
import com.ixdera.fragments.MainPage2;

import IMClient.udp.core.UdpClient;

/** The UDP path: peer to peer through the server's hole relay, and the server's relay when the peer is offline. */
@RunWith(RobolectricTestRunner.class)
public class ChatUdpTest {

	@Test
	public void onlineFriendGetsMessagesPeerToPeerAndOfflineOneByTheServer() throws Exception {
		String a = "15000000501", b = "15000000502", c = "15000000503";
		Peer pb = Chats.friends(a, "黄金小炮", b, "SilverFox");
		Peer pc = Peer.login(c, "pwd", "男").bind("祖安", "DiamondMid", 9);
		// c's message, stored while a is away, is what later puts c in a's recent list; c then
		// leaves so that it is offline.
		Chats.say(pc, a, "在吗", "07月01日 10时00分00秒");
		Chats.leave(pc);
		Host.startAndLogin(a, "pwd");
		Host.click(R.id.rl_main_two);
		Host.click(R.id.tv_friends);
		ListView friends = MainPage2.lv_chatFriends;
		// Only b is a's friend, so the list must show exactly one row.
		assertTrue(Host.waitFor(() -> friends.getChildCount() == 1, 15000));
		Host.click(friends.getChildAt(0).findViewById(R.id.rl_info));
		assertTrue(Host.waitForActivity(ChatActivity.class, 5000));
		ListView chat = Host.view(R.id.lv_content);

		// the friend's client answers the server's hole request as the app does
		DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName(Host.BIND));
		// The timeout makes a missing datagram fail the receive instead of blocking the test.
		udp.setSoTimeout(15000);
		Host.type(R.id.et_content, "打洞了");
		Host.click(R.id.btn_send);
		// The first send makes the server ask b for a hole; the request carries a's address and
		// the hc number that is echoed back.
		JSONObject hole = pb.await("holeGet");
		assertEquals(a, hole.getString("u_id"));
		SocketAddress app = new InetSocketAddress(hole.getString("hostname"), hole.getInt("port"));
		send(udp, app, new JSONObject().put("type", "hole").put("u_id", b), 1024);
		send(udp, app, new JSONObject().put("type", "hole").put("u_id", b), 1024);
		// Port 6002 is the server's UDP port here; the report names both users and echoes hc.
		send(udp, new InetSocketAddress(Host.BIND, 6002), new JSONObject().put("type", "udpHasHole").put("u_id", b).put("hole_id", a).put("hc", hole.getInt("hc")), 128);
		// The first message reaches b over UDP only after the hole is reported.
		assertEquals("打洞了", receiveChat(udp, b));
		// the address is kept: the next message goes straight to the friend
		Host.type(R.id.et_content, "直接发");
		Host.click(R.id.btn_send);
		assertEquals("直接发", receiveChat(udp, b));
		// and the friend's message comes straight back
		byte[] reply = "收到".getBytes(StandardCharsets.UTF_8);
		JSONObject head = new JSONObject().put("type", "chatMessage").put("u_id", b).put("to", a).put("s", String.valueOf(reply.length))
				.put("time", "07月01日 11时00分00秒").put("infoCode", "11时00分00秒").put("hc", 77);
		// The head is zero-padded to 1024 bytes and "收到" (6 UTF-8 bytes, so "s" is "6") is copied
		// in at offset 200.
		byte[] datagram = Arrays.copyOf(head.toString().getBytes(StandardCharsets.UTF_8), 1024);
		System.arraycopy(reply, 0, datagram, 200, reply.length);
		udp.send(new DatagramPacket(datagram, 1024, app));
		// The app acknowledges with udpResult and echoes hc 77.
		JSONObject ack = receive(udp);
		assertEquals("udpResult", ack.getString("type"));
		assertEquals("chatMsg", ack.getString("result"));
		assertEquals(77, ack.getInt("hc"));
		assertTrue(Host.waitFor(() -> Chats.texts(chat).contains("收到"), 5000));
		// a message longer than one datagram holds goes through the server
		String longText = new String(new char[280]).replace("\0", "长");
		Host.type(R.id.et_content, longText);
		Host.click(R.id.btn_send);
		assertEquals(longText, pb.await("sendMessage").getString("msg"));
		// Both the UDP messages and the relayed one end up in the history file in send order.
		assertEquals(Arrays.asList("打洞了", "直接发", "收到", longText), Chats.history(b));
		Host.back();

		// an offline user: the server answers noAddress and the messages go through the server
		Host.click(R.id.tv_message);
		ListView recent = MainPage2.lv_chatMessage;
		assertTrue(Host.waitFor(() -> Chats.texts(recent).contains("DiamondMid"), 15000));
		// The row order is not fixed, so the row showing DiamondMid is found by its text.
		for (int i = 0; i < recent.getChildCount(); i++) {
			if (Host.visibleTexts(recent.getChildAt(i)).contains("DiamondMid")) {
				Host.click(recent.getChildAt(i).findViewById(R.id.rl_info));
			}
		}
		assertTrue(Host.waitForActivity(ChatActivity.class, 5000));
		assertEquals(c, ChatActivity.user_id);
		Host.type(R.id.et_content, "我在");
		Host.click(R.id.btn_send);
		// The first send to c makes the app record c as offline.
		assertTrue(Host.waitFor(() -> Boolean.FALSE.equals(UdpClient.online.get(c)), 5000));
		Host.type(R.id.et_content, "你呢");
		Host.click(R.id.btn_send);
		// what the server kept comes at the next login, what arrives later is pushed
		Peer back = Peer.login(c, "pwd", "男");
		// Messages the server kept while c was away come back in the "offline" array.
		JSONArray offline = back.call(new JSONObject().put("type", "getOfflineMsg").put("u_id", c)).getJSONArray("offline");
		List<String> got = new ArrayList<String>();
		for (int i = 0; i < offline.length(); i++) {
			got.add(offline.getJSONObject(i).getString("msg"));
		}
		// A message that reaches the server after the offline list was read arrives pushed as
		// sendMessage, so the loop waits until both are collected.
		while (got.size() < 2) {
			got.add(back.await("sendMessage").getString("msg"));
		}
		assertEquals(Arrays.asList("我在", "你呢"), got);
	}

	private static void send(DatagramSocket udp, SocketAddress to, JSONObject json, int size) throws Exception {
		udp.send(new DatagramPacket(Arrays.copyOf(json.toString().getBytes(StandardCharsets.UTF_8), size), size, to));
	}

	private static JSONObject receive(DatagramSocket udp) throws Exception {
		DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
		udp.receive(p);
		// Only the 200-byte head is parsed, with the zero padding removed first.
		return new JSONObject(new String(p.getData(), 0, 200, StandardCharsets.UTF_8).replace("\0", ""));
	}

	/** Receives a chatMessage datagram, acknowledges it as the app does and returns its text. */
	private static String receiveChat(DatagramSocket udp, String self) throws Exception {
		DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
		udp.receive(p);
		JSONObject head = new JSONObject(new String(p.getData(), 0, 200, StandardCharsets.UTF_8).replace("\0", ""));
		assertEquals("chatMessage", head.getString("type"));
		send(udp, p.getSocketAddress(), new JSONObject().put("type", "udpResult").put("result", "chatMsg").put("u_id", self).put("hc", head.getInt("hc")), 1024);
		// The text is read from offset 200 for the "s" bytes the head gives.
		return new String(p.getData(), 200, Integer.parseInt(head.getString("s")), StandardCharsets.UTF_8);
	}
}
