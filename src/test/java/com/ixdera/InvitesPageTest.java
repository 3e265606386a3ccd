/*
 * Checks the invites tab as the host user, fed by two peers. One invite is sent before the host
 * logs in and must appear when the tab loads. The other is pushed while the page is open and must
 * also post notification 3. Accepting one invite sends sendAddFriend to its sender and shows a
 * toast, and declining the other leaves the list empty with its empty-state text. The friends tab
 * and fresh peer logins then confirm both friend lists and that the host's stored invites are
 * gone.
 */
package com.ixdera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.ixdera.fragments.MainPage2;

/** The invites page (MainPage2): invites arrive pushed or at login; accept makes friends, decline drops. */
@RunWith(RobolectricTestRunner.class)
public class InvitesPageTest {

	@Test
	public void acceptMakesFriendsAndDeclineRemoves() throws Exception {
		Peer inviter = Peer.login("14000000411", "pwd", "男").bind("艾欧尼亚", "SilverFox", 2);
		Peer early = Peer.login("14000000412", "pwd", "女").bind("祖安", "DiamondMid", 223);
		Peer.login("14000000401", "pwd", "男").close();
		// The host account is logged out at this point, so this invite can only reach the list
		// from what the server kept.
		early.send(new JSONObject().put("type", "sendInvite").put("u_id", early.id).put("to", "14000000401"));
		Host.startAndLogin("14000000401", "pwd");
		Host.click(R.id.rl_main_two);
		View page = Host.page(MainPage2.class);
		ListView invites = MainPage2.lv_invites;
		assertTrue(Host.waitFor(() -> Host.row(invites, "DiamondMid") != null, 15000));

		inviter.send(new JSONObject().put("type", "sendInvite").put("u_id", inviter.id).put("to", "14000000401"));
		assertTrue(Host.waitFor(() -> Host.row(invites, "SilverFox") != null, 15000));
		NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The pushed invite also raises notification 3, whose text names the inviter's game name.
		assertTrue(Host.waitFor(() -> shadowOf(nm).getNotification(3) != null, 5000));
		Notification n = shadowOf(nm).getNotification(3);
		assertEquals("SilverFox 发来邀请", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		Host.click(Host.row(invites, "SilverFox").findViewById(R.id.tv_agree_invite));
		assertTrue(Host.toasts().contains("SilverFox 已加为开黑好友"));
		// The inviter, still connected, receives the acceptance with the host's id as u_id.
		assertEquals("14000000401", inviter.await("sendAddFriend").getString("u_id"));
		Host.click(Host.row(invites, "DiamondMid").findViewById(R.id.tv_decline_invite));
		// On failure the message lists the visible texts; the last row must go and the empty-list
		// text must show.
		assertTrue(Host.visibleTexts(page).toString(), Host.waitFor(() -> invites.getChildCount() == 0 && Host.visibleTexts(page).contains("您还未收到任何好友请求"), 5000));

		Host.click(page.findViewById(R.id.tv_friends));
		assertTrue(Host.waitFor(() -> Host.visibleTexts(page).contains("SilverFox"), 5000));
		// Two setInvite requests from the host are expected, one for each invite handled.
		assertTrue(Host.waitFor(() -> Host.served("<- setInvite u_id=14000000401") == 2, 5000));
		// Logging in again reads stored state: each side lists the other as a friend.
		assertEquals("[\"14000000401\"]", Peer.login(inviter.id, "pwd", "男").info.getString("friends"));
		JSONObject mine = Peer.login("14000000401", "pwd", "男").info;
		assertEquals("[\"14000000411\"]", mine.getString("friends"));
		// Both invites were handled, so none stay stored for the host.
		assertEquals("[]", mine.getString("invites"));
	}
}
