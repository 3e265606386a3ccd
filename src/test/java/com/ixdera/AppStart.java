package com.ixdera;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.ixdera.activity.APPEntryActivity;
import com.ixdera.activity.LoginActivity;

/**
 * The start command (README): runs the app from its launcher to the screen it opens (logging in
 * when given a user), prints that screen and saves target/screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Host.start();
		// the entry screen waits for the server; then the app opens its next screen
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !(Host.current instanceof APPEntryActivity) || !Host.toasts().isEmpty();
			}
		}, Long.getLong("start.wait", 20000));
		// with -Dstart.user and -Dstart.pwd, that user (registered on the fresh stand-in) logs in
		if (System.getProperty("start.user") != null && Host.current instanceof LoginActivity) {
			Peer.login(System.getProperty("start.user"), System.getProperty("start.pwd", ""), "男").close();
			Host.type(R.id.et_phoneNumber, System.getProperty("start.user"));
			Host.type(R.id.et_password, System.getProperty("start.pwd", ""));
			Host.click(R.id.btn_login);
		}
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return false;
			}
		}, 5000);
		System.out.println(Host.screen());
		Host.screenshot(new File("target/screen.png"));
		System.out.println("screenshot: target/screen.png");
	}
}
