/*
 * Covers the settings screen reached from the fourth main tab and the screens it opens. Each test
 * creates its own user through a peer, logs in with openSettings, and drives one feature: the
 * invitation toggle, the self-introduction limit, the password change, deleting a friend and the
 * update check. Server effects are confirmed either through Host.served request counts or by
 * reading data back through another peer login.
 */
package com.ixdera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.NotificationManager;
import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdera.activity.AlterPasswordActivity;
import com.ixdera.activity.LoginActivity;
import com.ixdera.activity.ManageFriendActivity;
import com.ixdera.activity.SetInstructionActivity;
import com.ixdera.activity.SettingActivity;
import com.ixdera.activity.WinMainActivity;
import com.ixdera.fragments.DelItemFragment;
import com.ixdera.fragments.MainPage4;
import com.ixdera.fragments.VersionCheckFragment;

/** The settings screen (SettingActivity) and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** Logs in and opens the settings from the me page. */
	static SettingActivity openSettings(String id) throws Exception {
		// Every user in these tests is created with password "pwd".
		Host.startAndLogin(id, "pwd");
		return openSettingsFromMain();
	}

	/**
	 * Assumes the main screen is current; returns the settings screen that the tap opens.
	 */
	static SettingActivity openSettingsFromMain() throws Exception {
		Host.click(R.id.rl_main_four);
		Host.click(Host.page(MainPage4.class).findViewById(R.id.rl_setting));
		return (SettingActivity) Host.current;
	}

	@Test
	public void invitationsOffThenOn() throws Exception {
		Peer inviter = Peer.login("14000000711", "pwd", "男").bind("艾欧尼亚", "SilverFox", 2);
		Peer.login("14000000701", "pwd", "男").close();
		openSettings("14000000701");
		TextView toggle = Host.view(R.id.tv_decline_toggle);
		// The label names the action the next tap takes, so it reads "关闭" while invitations are
		// on.
		assertEquals("关闭", toggle.getText().toString());
		Host.click(toggle);
		assertEquals("开启", toggle.getText().toString());
		// Waits for the server to count exactly one toggle request from this user.
		assertTrue(Host.waitFor(() -> Host.served("<- openOrCloseInvite u_id=14000000701") == 1, 5000));
		JSONObject invite = new JSONObject().put("type", "sendInvite").put("u_id", inviter.id).put("to", "14000000701");
		inviter.send(invite);
		NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// While invitations are off no notification with id 3 may appear; assertFalse needs the
		// full 3 s wait to pass without one.
		assertFalse(Host.waitFor(() -> shadowOf(nm).getNotification(3) != null, 3000));

		Host.click(toggle);
		assertEquals("关闭", toggle.getText().toString());
		assertTrue(Host.waitFor(() -> Host.served("<- openOrCloseInvite u_id=14000000701") == 2, 5000));
		inviter.send(invite);
		// After the second toggle the same invite must raise notification 3.
		assertTrue(Host.waitFor(() -> shadowOf(nm).getNotification(3) != null, 15000));
	}

	@Test
	public void selfIntroductionOfAtMost40Characters() throws Exception {
		Peer.login("14000000702", "pwd", "男").close();
		openSettings("14000000702");
		Host.click(R.id.rl_kaiheisay);
		assertTrue(Host.current instanceof SetInstructionActivity);
		// Four runs of ten characters plus one make 41, one over the limit.
		Host.type(R.id.et_instruction, "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一");
		Host.click(R.id.btn_save);
		assertTrue(Host.toasts().contains("输入的字数不得大于40个字"));
		// The refused text keeps the screen open for another try.
		assertFalse(Host.current.isFinishing());
		Host.type(R.id.et_instruction, "周末一起开黑");
		Host.click(R.id.btn_save);
		assertTrue(Host.toasts().contains("提交成功"));
		assertTrue(Host.current instanceof SettingActivity);
		Peer other = Peer.login("14000000712", "pwd", "男");
		// Polls another user's primary info until the saved introduction shows.
		assertTrue(Host.waitFor(() -> other.call(new JSONObject().put("type", "getPrimaryInfo").put("user_ids", new org.json.JSONArray().put("14000000702")))
				.getJSONObject("14000000702").getString("instruction").equals("周末一起开黑"), 5000));
	}

	@Test
	public void changePasswordChecksOldAndRepeatedOne() throws Exception {
		Peer.login("14000000703", "pwd", "男").close();
		openSettings("14000000703");
		Host.click(R.id.rl_alter_pwd);
		assertTrue(Host.current instanceof AlterPasswordActivity);
		Host.type(R.id.et_pwd, "wrong");
		Host.type(R.id.et_new_pwd, "new1");
		Host.type(R.id.et_enter_again, "new1");
		Host.click(R.id.btn_save_pwd);
		// Wrong old password is caught before the new entries are compared.
		assertEquals("原密码错误", last());
		Host.type(R.id.et_pwd, "pwd");
		Host.type(R.id.et_enter_again, "new2");
		Host.click(R.id.btn_save_pwd);
		// Only the repeated entry is changed; the new-password field still holds "new1".
		assertEquals("两次输入密码不一致", last());
		Host.type(R.id.et_enter_again, "new1");
		Host.click(R.id.btn_save_pwd);
		assertEquals("保存成功", last());
		assertTrue(Host.waitFor(() -> Host.served("<- alterPwd u_id=14000000703") == 1, 5000));
		// the new password is the current one for a second change
		Host.type(R.id.et_pwd, "new1");
		Host.type(R.id.et_new_pwd, "new3");
		Host.type(R.id.et_enter_again, "new3");
		Host.click(R.id.btn_save_pwd);
		assertEquals("保存成功", last());
		assertTrue(Host.waitFor(() -> Host.served("<- alterPwd u_id=14000000703") == 2, 5000));
		// the saved password no longer logs in by itself; the new one does
		Host.launchApp();
		assertTrue(Host.waitForActivity(LoginActivity.class, 15000));
		Host.type(R.id.et_password, "new3");
		Host.click(R.id.btn_login);
		assertTrue(Host.waitForActivity(WinMainActivity.class, 15000));
	}

	@Test
	public void manageFriendsDeletesOne() throws Exception {
		Peer.login("14000000713", "pwd", "女").bind("祖安", "DiamondMid", 223).close();
		Peer me = Peer.login("14000000704", "pwd", "男");
		// Friends are sent as a JSON string, not as an array.
		me.send(new JSONObject().put("type", "setFriends").put("u_id", me.id).put("friends", "[\"14000000713\"]"));
		me.close();
		openSettings("14000000704");
		Host.click(R.id.rl_manage_fiends);
		assertTrue(Host.current instanceof ManageFriendActivity);
		ListView list = Host.view(R.id.lv_delete);
		assertTrue(Host.waitFor(() -> Host.row(list, "DiamondMid") != null, 5000));
		Host.click(Host.row(list, "DiamondMid").findViewById(R.id.tv_delete));
		DelItemFragment delete = Host.fragment("delete");
		Host.click(delete.getView().findViewById(R.id.tv_confirm));
		assertTrue(Host.waitFor(() -> list.getChildCount() == 0, 5000));
		// The deletion must reach the server as a second setFriends request for this user.
		assertTrue(Host.waitFor(() -> Host.served("<- setFriends u_id=14000000704") == 2, 5000));
		// A fresh login returns the stored friends, now the empty array.
		assertEquals("[]", Peer.login("14000000704", "pwd", "男").info.getString("friends"));
	}

	@Test
	public void checkForUpdateWhenLatest() throws Exception {
		Peer.login("14000000705", "pwd", "男").close();
		openSettings("14000000705");
		Host.click(R.id.rl_checkVersion);
		VersionCheckFragment check = Host.fragment("check'");
		assertEquals("已是最新版本", ((TextView) check.getView().findViewById(R.id.tv_content)).getText().toString());
		Host.click(check.getView().findViewById(R.id.btn_confirm));
		assertNull(Host.fragment("check'"));
		// Confirming opens nothing outside the app when no update exists.
		assertTrue(Host.external.isEmpty());
	}

	/**
	 * The last toast, read after each save attempt.
	 */
	private static String last() {
		return Host.toasts().get(Host.toasts().size() - 1);
	}
}
