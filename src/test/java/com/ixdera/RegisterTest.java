/*
 * Walks the register screen opened from the login screen. Input checks run in order, account
 * length first, then special characters, then sex, and each failure is reported by a toast. After
 * the sex picker confirms its default, registration shows 注册成功 in the loading fragment and returns
 * to login with both fields filled in. Registering the same id again must fail with 用户已存在.
 */
package com.ixdera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.widget.EditText;
import android.widget.TextView;

import com.ixdera.activity.LoginActivity;
import com.ixdera.activity.RegisterActivity;
import com.ixdera.fragments.LoadingFragment;
import com.ixdera.fragments.PickerFragment;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	@Test
	public void registerChecksInputThenRegistersOnceAndPrefillsLogin() throws Exception {
		Host.start();
		assertTrue(Host.waitForActivity(LoginActivity.class, 10000));
		Host.click(R.id.tv_register);
		assertTrue(Host.current instanceof RegisterActivity);

		Host.type(R.id.et_user_pwd, "secret");
		// Seven digits, so it is refused as a wrong account before the other checks.
		Host.type(R.id.et_user_id, "1380000");
		Host.click(R.id.btn_registerNext);
		assertTrue(Host.toasts().contains("您输入的帐号有误,请重新输入"));
		// Contains '#', so the special-character check fires.
		Host.type(R.id.et_user_id, "1380000#000");
		Host.click(R.id.btn_registerNext);
		assertTrue(Host.toasts().contains("帐号含有特殊字符"));
		Host.type(R.id.et_user_id, "13800000001");
		Host.click(R.id.btn_registerNext);
		// A valid id passes, and the missing sex is reported next.
		assertTrue(Host.toasts().contains("您还未设置性别"));

		Host.click(R.id.ll_sex);
		PickerFragment picker = Host.fragment("sex");
		// Confirming without choosing keeps the picker's default, 男.
		Host.click(picker.getView().findViewById(R.id.btn_confirm));
		assertEquals("男", ((TextView) Host.view(R.id.tv_sex)).getText().toString());

		final RegisterActivity register = (RegisterActivity) Host.current;
		Host.click(R.id.btn_registerNext);
		// Polls the fragment tagged register until its text reads 注册成功; the fragment and its text
		// view may not exist yet, hence the null checks.
		assertTrue(Host.waitFor(() -> {
			LoadingFragment loading = (LoadingFragment) register.getSupportFragmentManager().findFragmentByTag("register");
			return loading != null && loading.tv_text != null && loading.tv_text.getText().toString().equals("注册成功");
		}, 10000));
		assertTrue(Host.waitForActivity(LoginActivity.class, 10000));
		// The login fields are filled in with the id and password just registered.
		assertEquals("13800000001", ((EditText) Host.view(R.id.et_phoneNumber)).getText().toString());
		assertEquals("secret", ((EditText) Host.view(R.id.et_password)).getText().toString());

		Host.click(R.id.tv_register);
		Host.type(R.id.et_user_id, "13800000001");
		Host.type(R.id.et_user_pwd, "other");
		((TextView) Host.view(R.id.tv_sex)).setText("女");
		Host.click(R.id.btn_registerNext);
		// The same id again, so the server refuses it.
		assertTrue(Host.waitForToast("用户已存在", 10000));
	}
}
