/*
 * Exercises the requirement tab as a user other than the poster. A peer posts eleven ranked
 * requirements and one in each of five other categories, and the test then checks the first page,
 * the two cached pictures of the newest row, pull-to-refresh, load-more at the end of the list,
 * the conditions each row shows, and each category in the "more" menu, including an empty one.
 * Refresh and load-more both act on the same Mainpage3 list, so the later counts depend on the
 * posts made earlier in the test.
 */
package com.ixdera;

import static com.ixdera.Releases.cached;
import static com.ixdera.Releases.cachedUri;
import static com.ixdera.Releases.conditions;
import static com.ixdera.Releases.content;
import static com.ixdera.Releases.png;
import static com.ixdera.Releases.requirement;
import static com.ixdera.Releases.scroll;
import static com.ixdera.Releases.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdera.application.PicturesCacheManager;
import com.ixdera.fragments.Mainpage3;

/** Browsing requirements (Mainpage3): categories, refresh, load more, rows with their pictures. */
@RunWith(RobolectricTestRunner.class)
public class RequirementBrowseTest {

	/** Whether requirement i asks for a server, a rank and a sex; the others ask for none. */
	static boolean asks(int i) {
		// True for 4 through 9, six of the eleven ranked requirements; rank 11, posted later,
		// falls outside and asks for nothing.
		return i > 3 && i < 10;
	}

	@Test
	public void categoriesRefreshLoadMoreAndPictures() throws Exception {
		Peer poster = Peer.login("16000000001", "pwd", "女").bind("艾欧尼亚", "SilverFox", 2);
		byte[] red = png(0xff0000);
		byte[] blue = png(0x0000ff);
		for (int i = 0; i < 11; i++) {
			// The time strings differ only in their last character, 'a' for i = 0 up to 'k' for i
			// = 10, so rank 10 is the newest and is expected in the first row.
			JSONObject element = requirement("排位开黑", "rank " + i, "20240102_12000" + (char) ('a' + i));
			// Only rank 10 carries pictures, red then blue, so only the first row should load any.
			poster.release("releaseRequire", asks(i) ? element.put("server", "黑色玫瑰").put("rank", "钻石").put("sex", "女") : element,
					i == 10 ? new byte[][] { red, blue } : new byte[0][]);
		}
		String[] others = { "匹配开黑", "无偿代练", "有偿代练", "我要收徒", "我要拜师" };
		for (int i = 0; i < others.length; i++) {
			poster.release("releaseRequire", requirement(others[i], "want " + others[i], "20240103_12000" + i));
		}
		Peer.login("16000000002", "pwd", "男").close();
		Host.startAndLogin("16000000002", "pwd");
		Host.click(R.id.rl_main_three);
		ListView list = Mainpage3.lv_content;
		// Ten rows means the first page holds ten of the eleven ranked requirements; the other
		// categories' posts are not in this list.
		assertTrue(Host.waitFor(() -> list.getCount() == 10 && list.getChildCount() > 0, 15000));
		View first = list.getChildAt(0);
		assertEquals("rank 10", ((TextView) first.findViewById(R.id.tv_requirement_content)).getText().toString());
		assertTrue(Host.visibleTexts(first).containsAll(Arrays.asList("SilverFox", "白银II", "艾欧尼亚", "无要求", "1月02日  12:00", "0条评论")));
		// Cache names are the poster id, an underscore, rank 10's time, and then _1 or _2 in the
		// order the pictures were sent.
		String one = "16000000001_20240102_12000k_1";
		String two = "16000000001_20240102_12000k_2";
		assertTrue(Host.waitFor(() -> cachedUri(one).equals(Host.uriOf(first.findViewById(R.id.iv_one)))
				&& cachedUri(two).equals(Host.uriOf(first.findViewById(R.id.iv_two))), 15000));
		assertArrayEquals(red, cached(one));
		assertArrayEquals(blue, cached(two));
		File file = new File(PicturesCacheManager.getCachedRequirePath(one));

		// pull down: the first page again, with a new requirement; the pictures come from the cache
		poster.release("releaseRequire", requirement("排位开黑", "rank 11", "20240102_12000z"));
		// Sets an old timestamp that only a fresh write would change, so the later check can show
		// the refresh reused the cached file.
		file.setLastModified(1000);
		Host.drag(list, 50, 350);
		assertTrue(Host.waitFor(() -> list.getCount() == 10 && Host.visibleTexts(list).contains("rank 11"), 15000));
		// Rank 11 is now newest and takes row 0, which pushes rank 10 and its pictures down to row
		// 1.
		assertEquals(cachedUri(one), Host.uriOf(list.getChildAt(1).findViewById(R.id.iv_one)));
		assertEquals(1000, file.lastModified());

		// pull up at the end of the list: the next page is appended
		scroll(list, 300);
		Host.drag(list, 300, 100);
		// Twelve rows are ranks 0 through 11, the page already shown plus the two that were left
		// out.
		assertTrue(Host.waitFor(() -> list.getCount() == 12, 15000));
		// rows bound again while scrolling show only their own requirement's conditions
		for (int c = 0; c < list.getChildCount(); c++) {
			String content = content(list, c);
			// "rank 7".substring(5) gives 7 and asks(7) is true, so the row must show "黑色玫瑰 钻石 女";
			// for rank 2 the server reads "无要求" and rank and sex are empty, which leaves the two
			// joining spaces.
			assertEquals(content, asks(Integer.parseInt(content.substring(5))) ? "黑色玫瑰 钻石 女" : "无要求  ", conditions(list.getChildAt(c)));
		}

		int[] ids = { R.id.tv_requirement_match, R.id.tv_requirement_no_money, R.id.tv_requirement_has_money,
				R.id.tv_requirement_shoutu, R.id.tv_requirement_baishi };
		for (int i = 0; i < ids.length; i++) {
			Host.click(R.id.tv_requirement_more);
			Host.click(ids[i]);
			String content = "want " + others[i];
			assertTrue(Host.waitFor(() -> list.getCount() == 1 && Host.visibleTexts(list).contains(content), 15000));
			assertEquals(others[i], text(R.id.tv_requirement_category));
		}
		Host.click(R.id.tv_requirement_more);
		Host.click(R.id.tv_requirement_other);
		// an empty category: its text, and no rows of the category shown before
		assertTrue(Host.waitFor(() -> Host.view(R.id.tv_no_requirement).getVisibility() == View.VISIBLE, 15000));
		assertFalse(Host.visibleTexts(Host.current.getWindow().getDecorView()).contains("want 我要拜师"));
		Host.click(R.id.tv_requirement_more);
		// Rows also contain tv_requirement_rank, so the menu entry is looked up inside
		// sv_lolrequirement to tap the category instead of a row.
		Host.click(Host.view(R.id.sv_lolrequirement).findViewById(R.id.tv_requirement_rank));
		assertTrue(Host.waitFor(() -> Host.visibleTexts(list).contains("rank 11"), 15000));
		assertEquals(View.GONE, Host.view(R.id.tv_no_requirement).getVisibility());
	}
}
