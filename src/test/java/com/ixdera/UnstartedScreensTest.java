/*
 * Starts screens directly by intent, since nothing in the app starts them, and checks each one's
 * routing or input checks. The ad screen forwards by APPEntryActivity.startWin, and the
 * registration and password screens refuse incomplete input with toasts.
 */
package com.ixdera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.widget.TextView;

import com.ixdera.activity.APPEntryActivity;
import com.ixdera.activity.AdActivity;
import com.ixdera.activity.LoginActivity;
import com.ixdera.activity.RegisterNextActivity;
import com.ixdera.activity.SetPwdActivity;
import com.ixdera.activity.WinMainActivity;
import com.ixdera.fragments.PickerFragment;

/** Screens nothing in the app starts: each opens when started. */
@RunWith(RobolectricTestRunner.class)
public class UnstartedScreensTest {

	@Test
	public void adScreenWithNoAdForwardsByStartWin() throws Exception {
		Peer.login("13800000005", "pwd", "男").close();
		Host.start();
		assertTrue(Host.waitForActivity(LoginActivity.class, 10000));
		// With no ad and startWin not set, the ad screen forwards to login.
		Host.launch(new Intent(Host.app(), AdActivity.class));
		assertTrue(Host.screen(), Host.waitForActivity(LoginActivity.class, 5000));

		Host.startAndLogin("13800000005", "pwd");
		// the next start logs in by itself and marks startWin
		Host.launchApp();
		assertTrue(Host.waitForActivity(WinMainActivity.class, 15000));
		assertTrue(APPEntryActivity.startWin);
		Host.launch(new Intent(Host.app(), AdActivity.class));
		// Now that startWin is set, the ad screen forwards to the main screen.
		assertTrue(Host.waitForActivity(WinMainActivity.class, 5000));
	}

	@Test
	public void registerNextChecksItsChoices() throws Exception {
		Host.start();
		assertTrue(Host.waitForActivity(LoginActivity.class, 10000));
		Host.launch(new Intent(Host.app(), RegisterNextActivity.class));
		Host.click(R.id.btn_completeReg);
		assertTrue(Host.toasts().contains("您还未完成信息填写"));
		Host.click(R.id.ll_province);
		PickerFragment picker = Host.fragment("province");
		// Confirming the picker's default choice must replace the placeholder text with a real
		// province.
		Host.click(picker.getView().findViewById(R.id.btn_confirm));
		String province = ((TextView) Host.view(R.id.tv_province)).getText().toString();
		assertTrue(province, !province.equals("地区") && !province.trim().isEmpty());
	}

	@Test
	public void setPasswordChecksBothEntries() throws Exception {
		Host.start();
		assertTrue(Host.waitForActivity(LoginActivity.class, 10000));
		Host.launch(new Intent(Host.app(), SetPwdActivity.class).putExtra("account", "13800000006"));
		// Both fields empty gives the empty-password toast first.
		Host.click(R.id.btn_save_pwd);
		assertTrue(Host.toasts().contains("密码不能为空"));
		Host.type(R.id.et_newPwd, "a");
		Host.type(R.id.et_newPwdAgain, "b");
		Host.click(R.id.btn_save_pwd);
		// Different entries give the mismatch toast, read as the last one shown.
		assertEquals("两次输入的密码不同", Host.toasts().get(Host.toasts().size() - 1));
	}
}
