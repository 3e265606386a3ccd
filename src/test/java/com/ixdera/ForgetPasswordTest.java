/*
 * Drives the forgotten-password flow from the login screen to a login with the new password. An
 * account with password "old" is created first. requestCode captures whatever a tap on the
 * get-code button prints to System.out and pulls the code for this phone number out of it. The
 * test checks that a wrong code is refused, that the latest code opens the reset screen and that
 * mismatched passwords are refused. A separate peer connection then confirms that the saved
 * password logs in.
 */
package com.ixdera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ixdera.activity.ForgetAndResetPwdActivity;
import com.ixdera.activity.ForgetPwdActivity;
import com.ixdera.activity.LoginActivity;

@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordTest {

	@Test
	public void smsCodeOpensResetAndNewPasswordLogsIn() throws Exception {
		// The peer only creates the account and is closed straight away, so the app starts with
		// that user already known.
		Peer.login("13800000004", "old", "男").close();
		Host.start();
		assertTrue(Host.waitForActivity(LoginActivity.class, 10000));
		Host.click(R.id.tv_forgetPWD);
		assertTrue(Host.current instanceof ForgetPwdActivity);

		// the code is asked for twice; the latest one counts
		Host.type(R.id.et_user_id, "13800000004");
		requestCode();
		String code = requestCode();
		assertTrue(Host.toasts().contains("短信验证码已发送,请注意查收"));

		// Types a code that surely differs from the real one: "0001" when the real code is "0000",
		// otherwise "0000". This makes the error toast certain.
		Host.type(R.id.et_check, code.equals("0000") ? "0001" : "0000");
		Host.click(R.id.btn_next);
		assertTrue(Host.toasts().contains("短信验证码错误"));
		Host.type(R.id.et_check, code);
		Host.click(R.id.btn_next);
		assertTrue(Host.current instanceof ForgetAndResetPwdActivity);
		// one reset screen opened: back leads to the code screen
		Host.back();
		// The failure message is the screen dump, which shows which activity came up instead.
		assertTrue(Host.screen(), Host.current instanceof ForgetPwdActivity);
		// A fresh code is requested on the return trip, so the reset screen opens again only if
		// the newest code is accepted.
		Host.type(R.id.et_check, requestCode());
		Host.click(R.id.btn_next);
		assertTrue(Host.current instanceof ForgetAndResetPwdActivity);

		Host.type(R.id.et_new_pwd, "new1");
		Host.type(R.id.et_enter_again, "new2");
		Host.click(R.id.btn_save_pwd);
		assertTrue(Host.toasts().contains("两次输入密码不一致"));
		Host.type(R.id.et_enter_again, "new1");
		Host.click(R.id.btn_save_pwd);
		assertTrue(Host.toasts().contains("修改成功"));

		Peer peer = new Peer("13800000004");
		String result = "";
		// The stored password may lag the success toast, so login is retried up to 50 times, about
		// 50 ms apart (roughly 2.5 s), stopping as soon as the result is "100".
		for (int i = 0; i < 50 && !result.equals("100"); i++) {
			// A condition that is never true makes waitFor run the looper for the full 50 ms and
			// then return false, which here is only a pause.
			Host.waitFor(() -> false, 50);
			result = peer.call(new JSONObject().put("type", "login").put("u_id", "13800000004").put("u_pwd", "new1")).getString("result");
		}
		assertEquals("100", result);
	}

	/** Taps 获取 and returns the code the SMS stand-in printed for the person testing. */
	private static String requestCode() throws Exception {
		// System.out is swapped for a UTF-8 buffer only around the tap and put back before
		// parsing, so later output reaches the console again.
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		Host.click(R.id.btn_get_check);
		System.setOut(console);
		Matcher code = Pattern.compile("13800000004 is (\\d+)").matcher(printed.toString("UTF-8"));
		// On failure the message is the captured output, showing what was printed instead of a
		// code.
		assertTrue(printed.toString("UTF-8"), code.find());
		return code.group(1);
	}
}
