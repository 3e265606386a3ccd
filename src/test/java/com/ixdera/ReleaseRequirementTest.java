/*
 * Publishes a requirement as a bound user from the requirements tab and checks each step: the
 * instructions dialog, the empty-content and missing-type checks, the five option pickers, four
 * pictures and the success message. A second account then reads the stored element from the server
 * and compares the downloaded picture bytes with the files the app cached. Finally the category
 * list is opened to check that the row shows the texts and the cached pictures.
 */
package com.ixdera;

import static com.ixdera.Releases.addPicture;
import static com.ixdera.Releases.assertShownAlone;
import static com.ixdera.Releases.cached;
import static com.ixdera.Releases.cachedUri;
import static com.ixdera.Releases.edit;
import static com.ixdera.Releases.lastToast;
import static com.ixdera.Releases.png;
import static com.ixdera.Releases.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdera.activity.ReleaseRequirementActivity;
import com.ixdera.activity.WinMainActivity;
import com.ixdera.fragments.LoadingFragment;
import com.ixdera.fragments.Mainpage3;

/** Publishing a requirement (ReleaseRequirementActivity) from the requirements tab. */
@RunWith(RobolectricTestRunner.class)
public class ReleaseRequirementTest {

	/** The option with this text in one of the screen's option lists. */
	static View option(int list, String text) {
		ArrayList<View> found = new ArrayList<View>();
		Host.view(list).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// found.get(0) throws IndexOutOfBoundsException when no option has this text, so the test
		// fails right here.
		return found.get(0);
	}

	@Test
	public void boundUserPublishesWithFourPicturesAndSeesItListed() throws Exception {
		// The account is bound with score 3, which the list row later shows as 黄金I.
		Peer.login("16000000012", "pwd", "女").bind("艾欧尼亚", "黄金小炮", 3).close();
		Host.startAndLogin("16000000012", "pwd");
		Host.click(R.id.rl_main_three);
		Host.click(R.id.tv_release_requirement);
		assertTrue(Host.waitForActivity(ReleaseRequirementActivity.class, 5000));

		Host.click(R.id.tv_instruction);
		assertEquals("发布说明", ((TextView) Host.fragment("instruction").getView().findViewById(R.id.tv_title)).getText().toString());
		Host.click(Host.fragment("instruction").getView().findViewById(R.id.tv_close));
		// Closing the dialog removes the fragment tagged instruction.
		assertNull(Host.fragment("instruction"));

		Host.click(R.id.btn_release);
		// Content is checked first: an empty content is refused before the type is looked at.
		assertEquals("内容不能为空", lastToast());
		Host.type(R.id.et_content, "晚上一起上分");
		Host.click(R.id.btn_release);
		// With content typed, the missing type is reported next.
		assertEquals("您还未设置需求类型", lastToast());

		Host.click(R.id.tv_requirement_type);
		Host.click(option(R.id.sv_loltype, "排位开黑"));
		Host.click(R.id.tv_requirement_server);
		Host.click(option(R.id.sv_lolserver, "艾欧尼亚"));
		Host.click(R.id.tv_requirement_rank);
		Host.click(option(R.id.sv_lolrank, "黄金"));
		Host.click(R.id.tv_requirement_sex);
		Host.click(option(R.id.sv_lolsex, "女"));
		Host.click(R.id.tv_requirement_extra);
		// The extra condition is typed into an editor opened by the tap, not picked from a list.
		edit("会玩辅助");
		assertEquals(Arrays.asList("排位开黑", "艾欧尼亚", "黄金", "女", "会玩辅助"), Arrays.asList(text(R.id.tv_requirement_type),
				text(R.id.tv_requirement_server), text(R.id.tv_requirement_rank), text(R.id.tv_requirement_sex), text(R.id.tv_requirement_extra)));

		int[] slots = { R.id.iv_pic_one, R.id.iv_pic_two, R.id.iv_pic_three, R.id.iv_pic_four };
		ReleaseRequirementActivity release = (ReleaseRequirementActivity) Host.current;
		for (int i = 0; i < 4; i++) {
			// Each slot gets a PNG of its own colour, 0x102030 times 1 to 4; the third, for
			// example, is 0x306090.
			addPicture(slots[i], png(0x102030 * (i + 1)));
			String field = "bitmap_" + (i + 1);
			// The picture loads later into the activity's field bitmap_N, read by name through
			// reflection.
			assertTrue(Host.waitFor(() -> ReflectionHelpers.getField(release, field) != null, 15000));
		}
		// With four pictures added, the fourth slot's layout is visible.
		assertEquals(View.VISIBLE, Host.view(R.id.ll_pic_four).getVisibility());
		assertShownAlone(R.id.iv_pic_two, release.bitmap_2);

		Host.click(R.id.btn_release);
		LoadingFragment loading = Host.fragment("release");
		// The loading fragment tagged release must read 发布成功 before the app goes back to the main
		// window.
		assertTrue(Host.waitFor(() -> loading.tv_text.getText().toString().equals("发布成功"), 15000));
		assertTrue(Host.waitForActivity(WinMainActivity.class, 5000));

		// what the server keeps: the element and the four pictures the app cached when it sent them
		Peer other = Peer.login("16000000013", "pwd", "男");
		// A second account lists the 排位开黑 category from offset 0 and takes the first element, the
		// one just published.
		JSONObject element = new JSONArray(other.call(new JSONObject().put("type", "getRequirement").put("what", "排位开黑").put("offset", 0))
				.getString("value")).getJSONObject(0);
		assertEquals("晚上一起上分", element.getString("content"));
		JSONArray names = element.getJSONArray("fileName");
		// All four pictures were stored under the element's file names.
		assertEquals(4, names.length());
		String sent = "";
		for (int i = 0; i < 4; i++) {
			// Joins the four cached files as ISO-8859-1 text, the encoding Peer.read uses for
			// bytes after a frame, so the strings compare byte for byte.
			sent += new String(cached(names.getString(i)), "ISO-8859-1");
		}
		// Downloading with the element's names and sizes must return exactly the cached bytes, in
		// the same order.
		assertEquals(sent, other.call(new JSONObject().put("type", "downloadRequirePic").put("u_id", "16000000012").put("fileName", names)
				.put("fileSizes", element.getJSONArray("fileSizes"))).getString("bytes"));

		// listed in its category with its texts and pictures
		Host.click(R.id.tv_requirement_more);
		Host.click(Host.view(R.id.sv_lolrequirement).findViewById(R.id.tv_requirement_rank));
		ListView list = Mainpage3.lv_content;
		// Exactly one row in this category: the requirement just published.
		assertTrue(Host.waitFor(() -> list.getChildCount() == 1, 15000));
		View row = list.getChildAt(0);
		// The row must show the game name, the rank text for score 3, the content and each chosen
		// condition.
		assertTrue(Host.visibleTexts(row).toString(), Host.visibleTexts(row).containsAll(Arrays.asList("黄金小炮", "黄金I", "晚上一起上分", "艾欧尼亚", "黄金", "女", "会玩辅助")));
		int[] views = { R.id.iv_one, R.id.iv_two, R.id.iv_three, R.id.iv_four };
		// Each of the four image views must point at the cache entry of the matching file name, in
		// order.
		for (int i = 0; i < 4; i++) {
			assertEquals(cachedUri(names.getString(i)), Host.uriOf(row.findViewById(views[i])));
		}
	}
}
