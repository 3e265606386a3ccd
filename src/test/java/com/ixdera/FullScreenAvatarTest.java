package com.ixdera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;

import com.ixdera.activity.ShowUserOnePicActivity;

/** The avatar full screen, opened from a player's avatar in the home list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FullScreenAvatarTest {

	@Test
	public void showsTheUploadedAvatarOrElseTheGameIcon() throws Exception {
		Peer a = Peer.login("17000000020", "pwd", "女").bind("艾欧尼亚", "黄金小炮", 2);
		File picture = Avatars.picture(new File(Host.app().getFilesDir(), "a.jpg"), 48, 36);
		Avatars.upload(a, Files.readAllBytes(picture.toPath()));
		a.close();
		Peer.login("17000000021", "pwd", "男").bind("艾欧尼亚", "SilverFox", 2).close();
		Host.startAndLogin("17000000021", "pwd");
		ListView players = Host.view(R.id.lv_content);
		assertTrue(Host.waitFor(() -> SeeAvatarTest.shows(SeeAvatarTest.row(players, "黄金小炮", R.id.iv_thumbnail), Avatars.cached("17000000020")), 15000));

		Host.click(SeeAvatarTest.row(players, "黄金小炮", R.id.iv_thumbnail));
		assertTrue(Host.waitForActivity(ShowUserOnePicActivity.class, 15000));
		Bitmap shown = ReflectionHelpers.getField(Host.view(R.id.zv_show_one_pic), "sourceBitmap");
		assertEquals(48, shown.getWidth());
		assertEquals(36, shown.getHeight());
		assertEquals(View.GONE, Host.view(R.id.rl_thumbnail).getVisibility());

		Activity first = Host.current;
		first.finish(); // back to the list
		Host.click(SeeAvatarTest.row(players, "SilverFox", R.id.iv_thumbnail));
		assertTrue(Host.waitFor(() -> Host.current != first && Host.current instanceof ShowUserOnePicActivity, 15000));
		assertEquals(View.VISIBLE, Host.view(R.id.rl_thumbnail).getVisibility());
		assertEquals("http://lolbox.duowan.com/img/profile-silverfox.png", Avatars.uri(Host.view(R.id.iv_game_thumbnail)));
	}
}
