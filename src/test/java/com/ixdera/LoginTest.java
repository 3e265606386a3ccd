/*
 * Runs the login screen against an account a peer registered. A wrong password must keep
 * LoginActivity and show the error text in the notification fragment. The eye icon must switch the
 * password field between masked and plain text. The right password must then open WinMainActivity
 * and fill UserData with the account's id and sex.
 */
package com.ixdera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.widget.EditText;

import com.ixdera.activity.LoginActivity;
import com.ixdera.activity.WinMainActivity;
import com.ixdera.application.AsteriskPasswordTransformationMethod;
import com.ixdera.fragments.NotificationFragment;

import IMClient.core.UserData;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void wrongPasswordIsRefusedAndRightOneOpensMainWindow() throws Exception {
		// Peer.login registers the account if new and logs in once; the connection is then closed,
		// so only the stored account is left for the app to use.
		Peer.login("13800000002", "right", "女").close();
		Host.start();
		assertTrue(Host.waitForActivity(LoginActivity.class, 10000));
		Host.type(R.id.et_phoneNumber, "13800000002");
		Host.type(R.id.et_password, "wrong");
		Host.click(R.id.btn_login);
		// The error arrives in a fragment tagged notification, so the test waits for that fragment
		// before reading its text.
		assertTrue(Host.waitFor(() -> Host.fragment("notification") != null, 10000));
		NotificationFragment notification = Host.fragment("notification");
		assertTrue(Host.visibleTexts(notification.getView()).contains("用户名或密码错误"));
		assertTrue(Host.current instanceof LoginActivity);

		EditText password = Host.view(R.id.et_password);
		Host.type(R.id.et_password, "right");
		assertTrue(password.getTransformationMethod() instanceof AsteriskPasswordTransformationMethod);
		// The first tap shows the password as plain text input; the second tap puts the asterisk
		// masking back.
		Host.click(R.id.iv_look_pwd);
		assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType());
		assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
		Host.click(R.id.iv_look_pwd);
		assertTrue(password.getTransformationMethod() instanceof AsteriskPasswordTransformationMethod);

		Host.click(R.id.btn_login);
		// Host.screen() is the failure message, describing what is on screen if the main window
		// never opens.
		assertTrue(Host.screen(), Host.waitForActivity(WinMainActivity.class, 15000));
		assertEquals("13800000002", UserData.user_id);
		// The sex comes from the account registered above, not from anything typed on this screen.
		assertEquals("女", UserData.user_sex);
	}
}
