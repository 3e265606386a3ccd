/*
 * Drives the search page as the host user and checks both ways of inviting a player: the invite
 * button on a result card, and the add-friend entry on the profile screen that the card opens. One
 * peer stays connected to receive the push and to answer with sendAddFriend, which must raise
 * notification 2 and update UserData.friends. The other peer is offline, so its invite is
 * confirmed by logging it in again and reading the invites array of its login_info.
 */
package com.ixdera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ListView;

import com.ixdera.activity.MoreInfoActivity;
import com.ixdera.fragments.MainPage1;

import IMClient.core.UserData;

/** Inviting a player found on the search page: from its card, or by "加为好友" on its profile. */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {

	@Test
	public void inviteeGetsTheInvitePushedOrAtItsNextLogin() throws Exception {
		// Only this peer keeps its connection open; the other two close right after binding, so
		// their side is checked through stored state, not pushes.
		Peer online = Peer.login("14000000312", "pwd", "男").bind("艾欧尼亚", "SilverFox", 2);
		Peer.login("14000000313", "pwd", "男").bind("艾欧尼亚", "SilverFox", 2).close();
		Peer.login("14000000302", "pwd", "男").bind("艾欧尼亚", "SilverFox", 2).close();
		Host.startAndLogin("14000000302", "pwd");
		ListView list = Host.page(MainPage1.class).findViewById(R.id.lv_content);
		// Waits until the adapter reports three entries and at least two rows are laid out,
		// because rows 0 and 1 are clicked below.
		assertTrue(Host.waitFor(() -> list.getCount() == 3 && list.getChildCount() >= 2, 15000));

		Host.click(list.getChildAt(0).findViewById(R.id.tv_invite));
		assertTrue(Host.toasts().contains("请求已发送"));
		// Peer.await removes the matching push from its queue, and its u_id must be the inviter's
		// id.
		assertEquals("14000000302", online.await("sendInvite").getString("u_id"));
		// the invitee accepts: the inviter is told
		online.send(new JSONObject().put("type", "sendAddFriend").put("u_id", online.id).put("friends", "[\"14000000302\"]").put("to", "14000000302"));
		NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(Host.waitFor(() -> shadowOf(nm).getNotification(2) != null, 15000));
		assertEquals("SilverFox 同意您的邀请", shadowOf(nm).getNotification(2).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The accepting peer's id is now the only entry in the host's friend list.
		assertEquals("[\"14000000312\"]", UserData.friends.toString());

		Host.click(list.getChildAt(1).findViewById(R.id.ll_info));
		assertTrue(Host.current instanceof MoreInfoActivity);
		Host.click(R.id.tv_add_friend);
		// The second served sendInvite is the one from the profile screen; the first came from the
		// card.
		assertTrue(Host.waitFor(() -> Host.served("<- sendInvite") == 2, 5000));
		// A fresh login of the closed peer returns its stored login_info, where the invite waits
		// in the invites array.
		JSONArray invites = new JSONArray(Peer.login("14000000313", "pwd", "男").info.getString("invites"));
		assertEquals("[\"14000000302\"]", invites.toString());
	}

}
