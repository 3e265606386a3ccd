/*
 * Logs in an account with no game profile while one bound player exists. It checks that inviting
 * from the home list and changing the avatar from the me page are refused. It then binds through
 * SettingGameInfoActivity: an unknown game id fails, while the second server in PickerFragment
 * together with a known id succeeds. Afterwards the app is back on WinMainActivity and MainPage4
 * shows the bound id and rank. The server log holds one setScore request, and a search from the
 * other peer with the matching score finds exactly this user.
 */
package com.ixdera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdera.activity.SettingGameInfoActivity;
import com.ixdera.activity.WinMainActivity;
import com.ixdera.fragments.MainPage1;
import com.ixdera.fragments.MainPage4;
import com.ixdera.fragments.PickerFragment;

/** An unbound user may not invite; it binds its game profile from the me page. */
@RunWith(RobolectricTestRunner.class)
public class GameProfileTest {

	@Test
	public void unboundUserBindsFromMePage() throws Exception {
		Peer other = Peer.login("14000000012", "pwd", "男").bind("艾欧尼亚", "SilverFox", 2);
		Peer.login("14000000011", "pwd", "男").close();
		WinMainActivity main = (WinMainActivity) Host.startAndLogin("14000000011", "pwd");
		ListView results = Host.page(MainPage1.class).findViewById(R.id.lv_content);
		// The only other account is the bound peer, so the list holds exactly one row, which is
		// the one tapped.
		assertTrue(Host.waitFor(() -> results.getChildCount() == 1, 15000));
		Host.click(results.getChildAt(0).findViewById(R.id.tv_invite));
		assertTrue(Host.toasts().contains("您还未绑定召唤师资料，请先绑定"));

		Host.click(R.id.rl_main_four);
		View me = Host.page(MainPage4.class);
		assertEquals("您还未绑定召唤师资料,点击绑定", ((TextView) me.findViewById(R.id.tv_gameId)).getText().toString());
		Host.click(me.findViewById(R.id.rl_change_thumbnail));
		assertTrue(Host.toasts().contains("您还未绑定召唤师资料"));
		Host.click(me.findViewById(R.id.ll_myInfo));
		assertTrue(Host.current instanceof SettingGameInfoActivity);
		Host.type(R.id.et_gameId, "Nobody");
		Host.click(R.id.btn_complete);
		assertTrue(Host.waitForToast("您输入的帐号不存在", 15000));

		Host.click(R.id.tv_server);
		PickerFragment picker = Host.fragment("server");
		ListView servers = picker.getView().findViewById(R.id.lv_content_one);
		// Scrolling by one row height moves the picker to the next server, which the assertion
		// below expects to be 祖安. The 200 ms that follow let the scroll settle before confirming.
		servers.scrollListBy(servers.getChildAt(0).getHeight());
		Host.waitFor(() -> false, 200);
		Host.click(picker.getView().findViewById(R.id.btn_confirm));
		assertEquals("祖安", ((TextView) Host.view(R.id.tv_server)).getText().toString());
		Host.type(R.id.et_gameId, "DiamondMid");
		Host.click(R.id.btn_complete);
		assertTrue(Host.waitForToast("绑定资料成功", 15000));
		// The settings screen finishes on success, and waitFor pops it so the main window shows
		// again.
		assertTrue(Host.waitFor(() -> Host.current == main, 5000));
		assertTrue(Host.waitFor(() -> Host.visibleTexts(me).contains("DiamondMid"), 5000));
		assertTrue(Host.visibleTexts(me).contains("钻石III"));
		assertTrue(Host.waitFor(() -> Host.served("<- setScore u_id=14000000011") == 1, 5000));
		// 祖安 8 + 钻石 4 + 男 0
		JSONObject found = other.call(new JSONObject().put("type", "search").put("u_id", other.id).put("score", "12").put("offset", "0"));
		// The exact array shows that this user is the only one matching score 12 at offset 0.
		assertEquals("[\"14000000011\"]", found.getJSONArray("user_ids").toString());
		assertEquals("DiamondMid", found.getJSONObject("14000000011").getString("gameId"));
	}
}
