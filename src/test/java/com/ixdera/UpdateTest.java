/*
 * Runs the update flow end to end with the server's version and notice settings in place. After
 * login, the notice fragment must show the announced text. The version check must then offer
 * version 2.0, and confirming it must produce a view intent for an APK whose bytes match the
 * server's file, with the progress notification at 100%.
 */
package com.ixdera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.ixdera.fragments.NotificationFragment;
import com.ixdera.fragments.VersionCheckFragment;

/** The server announces another version: its notice shows on open, and the update downloads and installs. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	@Test
	public void announcementThenDownloadAndInstallIntent() throws Exception {
		Peer.login("14000000901", "pwd", "男").close();
		// Called before startAndLogin so the session starts with version 2.0 and this notice text
		// already set.
		Host.settings("2.0", "2.0版上线了");
		Host.startAndLogin("14000000901", "pwd");
		// The notice fragment appears asynchronously after login, so this polls for up to 5000 ms,
		// and the test fails on timeout.
		assertTrue(Host.waitFor(() -> Host.fragment("notification") != null, 5000));
		NotificationFragment notice = Host.fragment("notification");
		assertTrue(Host.visibleTexts(notice.getView()).containsAll(java.util.Arrays.asList("通知", "2.0版上线了")));

		SettingsTest.openSettingsFromMain();
		Host.click(R.id.rl_checkVersion);
		VersionCheckFragment check = Host.fragment("check'");
		assertEquals("有新版本2.0,点击确定下载最新版本", ((TextView) check.getView().findViewById(R.id.tv_content)).getText().toString());
		Host.click(check.getView().findViewById(R.id.btn_confirm));
		// The download runs in the background, so this waits up to 15 s for the first intent that
		// the app hands outside itself.
		assertTrue(Host.waitFor(() -> !Host.external.isEmpty(), 15000));
		Intent install = Host.external.get(0);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The file at the intent's URI path must equal the server's APK byte for byte, so a
		// partial or altered download fails here.
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/app-update.apk").toPath()), Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The progress notification with id 8 must have reached its final 100% title.
		assertEquals("当前进度:100%", shadowOf(nm).getNotification(8).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}
}
