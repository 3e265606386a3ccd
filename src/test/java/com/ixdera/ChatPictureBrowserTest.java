/*
 * Drives a chat holding three pictures and one text through the app to check the picture browser.
 * The other user's frames are sent first, then the app logs in and opens the chat, and a tapped
 * picture bubble must open ChatPictureBrowserActivity on the matching page. The helpers page and
 * shown read the browser's "views" list and each zoom view's "sourceBitmap" field by reflection,
 * so they work only while Host.current is the browser.
 */
package com.ixdera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdera.activity.ChatActivity;
import com.ixdera.activity.ChatPictureBrowserActivity;

/** The conversation's pictures in the browser, each with its "i/n" counter. */
@RunWith(RobolectricTestRunner.class)
public class ChatPictureBrowserTest {

	@Test
	public void tappedPictureOpensAmongAllPicturesOfTheConversation() throws Exception {
		String a = "15000000401", b = "15000000402";
		Peer pb = Chats.friends(a, "黄金小炮", b, "SilverFox");
		Chats.showPicture(pb, a, Chats.png(0x112233), "06月01日 10时00分01秒");
		Chats.say(pb, a, "中间一句", "06月01日 10时00分02秒");
		Chats.showPicture(pb, a, Chats.png(0x445566), "06月01日 10时00分03秒");
		Chats.showPicture(pb, a, Chats.png(0x778899), "06月01日 10时00分04秒");
		// Waiting here means the server has stored all four messages before the app logs in and
		// fetches them.
		Chats.settle(pb);
		ListView chat = Chats.loginAndOpenRecentChat(a);
		// The rows are picture, text, picture, picture at positions 0 to 3.
		assertEquals(4, chat.getCount());
		// a text bubble opens nothing; the second picture opens the browser at 2/3
		Host.click(chat.getAdapter().getView(1, null, chat).findViewById(R.id.tv_l_content));
		assertTrue(Host.current instanceof ChatActivity);
		// Row 2 is the second of three pictures, so the browser must open at item 1 with the
		// counter "2/3".
		Host.click(chat.getAdapter().getView(2, null, chat).findViewById(R.id.tv_l_content));
		assertTrue(Host.waitForActivity(ChatPictureBrowserActivity.class, 5000));
		ViewPager pages = Host.view(R.id.vp_pics);
		assertEquals(3, pages.getAdapter().getCount());
		assertEquals(1, pages.getCurrentItem());
		assertTrue(Host.waitFor(() -> shown(1) != null, 5000));
		// The 40 matches the width of the image Chats.png draws.
		assertEquals(40, shown(1).getWidth());
		for (int i = 0; i < 3; i++) {
			// Page i must read (i+1)/3, for example "1/3" for page 0, and all three pages must
			// already be in the list.
			assertEquals((i + 1) + "/3", ((TextView) page(i).findViewById(R.id.tv_show_current_pic)).getText().toString());
		}
		// swiping on shows the next picture
		pages.setCurrentItem(2);
		assertTrue(Host.waitFor(() -> shown(2) != null, 5000));
		// The loading row hides once the page's bitmap is set.
		assertEquals(View.GONE, page(2).findViewById(R.id.ll_loading).getVisibility());
		FullScreenAvatarTest.assertDragAfterPinchFollowsTheFinger(page(2).findViewById(R.id.zv_pic));
	}

	private static View page(int i) {
		return ReflectionHelpers.<java.util.List<View>>getField(Host.current, "views").get(i);
	}

	private static Bitmap shown(int i) {
		return ReflectionHelpers.getField(page(i).findViewById(R.id.zv_pic), "sourceBitmap");
	}
}
