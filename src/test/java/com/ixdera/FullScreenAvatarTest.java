/*
 * Checks the full-screen avatar screen for two players. For one with an uploaded 48x36 picture,
 * the zoom view holds a bitmap of that size and the thumbnail layout is hidden. For one without an
 * upload, that layout shows and the drawee gets the game's profile image address. Native graphics
 * mode makes bitmaps and drawing real. assertDragAfterPinchFollowsTheFinger feeds pointer events
 * built by touch and reads the zoom view's private movedX field. The row and shows helpers come
 * from SeeAvatarTest.
 */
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
import android.graphics.Canvas;
import android.view.MotionEvent;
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
		// Waits until the list row shows the cached upload, so the tap below opens a screen for a
		// player whose picture has already been fetched.
		assertTrue(Host.waitFor(() -> SeeAvatarTest.shows(SeeAvatarTest.row(players, "黄金小炮", R.id.iv_thumbnail), Avatars.cached("17000000020")), 15000));

		Host.click(SeeAvatarTest.row(players, "黄金小炮", R.id.iv_thumbnail));
		assertTrue(Host.waitForActivity(ShowUserOnePicActivity.class, 15000));
		// sourceBitmap is private and read by reflection; a size of 48x36 ties it to the uploaded
		// picture rather than the game icon.
		Bitmap shown = ReflectionHelpers.getField(Host.view(R.id.zv_show_one_pic), "sourceBitmap");
		assertEquals(48, shown.getWidth());
		assertEquals(36, shown.getHeight());
		assertEquals(View.GONE, Host.view(R.id.rl_thumbnail).getVisibility());
		assertDragAfterPinchFollowsTheFinger(Host.view(R.id.zv_show_one_pic));

		Activity first = Host.current;
		first.finish(); // back to the list
		Host.click(SeeAvatarTest.row(players, "SilverFox", R.id.iv_thumbnail));
		// The finished first screen can still be current until waitFor pops it, so the test waits
		// for a different ShowUserOnePicActivity instance.
		assertTrue(Host.waitFor(() -> Host.current != first && Host.current instanceof ShowUserOnePicActivity, 15000));
		assertEquals(View.VISIBLE, Host.view(R.id.rl_thumbnail).getVisibility());
		assertEquals("http://lolbox.duowan.com/img/profile-silverfox.png", Avatars.uri(Host.view(R.id.iv_game_thumbnail)));
	}

	/** Pinch out, lift one finger, drag the other 10 px: the picture moves 10 px. */
	static void assertDragAfterPinchFollowsTheFinger(View zoom) {
		// The view is drawn once on a 480x800 surface before any gesture arrives.
		zoom.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		touch(zoom, MotionEvent.ACTION_DOWN, 100, 300);
		// Pointer index 1 is shifted into the action bits, so this is the second finger going down
		// 100 px to the right of the first.
		touch(zoom, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 300, 200, 300);
		// Both fingers move outward to 50 and 250, doubling their 100 px distance to 200: a pinch
		// out.
		touch(zoom, MotionEvent.ACTION_MOVE, 50, 300, 250, 300);
		// With no index bits the action lifts pointer index 0, leaving the finger at x 250.
		touch(zoom, MotionEvent.ACTION_POINTER_UP, 50, 300, 250, 300);
		// The remaining finger moves from 250 to 260, so movedX must be exactly 10.
		touch(zoom, MotionEvent.ACTION_MOVE, 260, 300);
		assertEquals(10f, (float) ReflectionHelpers.getField(zoom, "movedX"), 0.01f);
	}

	/** A touch event with one pointer per x, y pair. */
	private static void touch(View view, int action, float... xy) {
		// Values come in x, y pairs; an odd trailing value is dropped by the integer division.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
		}
		// Down and event times are 0, meta and button states 0, precision 1 on both axes, and
		// device, edge, source and flags 0.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
	}
}
