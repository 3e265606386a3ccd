/*
 * Drives the exchange list through the app against exchanges and comments that other users put on
 * the server through Peer calls. NAME_ASCENDING makes anEmptyListStopsLoading run before
 * browsePublishAndComment, which releases exchanges. The browse test then checks, in order,
 * paging, pull-to-refresh and load-more, publishing with two pictures, and an exchange's page with
 * its comments and a reply. The Releases helpers build payloads, read cached pictures and read
 * on-screen texts.
 */
package com.ixdera;

import static com.ixdera.Releases.addPicture;
import static com.ixdera.Releases.assertShownAlone;
import static com.ixdera.Releases.cached;
import static com.ixdera.Releases.cachedUri;
import static com.ixdera.Releases.comment;
import static com.ixdera.Releases.commentOn;
import static com.ixdera.Releases.comments;
import static com.ixdera.Releases.edit;
import static com.ixdera.Releases.exchange;
import static com.ixdera.Releases.lastToast;
import static com.ixdera.Releases.open;
import static com.ixdera.Releases.png;
import static com.ixdera.Releases.row;
import static com.ixdera.Releases.scroll;
import static com.ixdera.Releases.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import android.view.View;
import android.widget.ListView;

import com.ixdera.activity.ExchangeActivity;
import com.ixdera.activity.ExchangeCommentActivity;
import com.ixdera.activity.ReleaseExchangeActivity;
import com.ixdera.fragments.LoadingFragment;

/** Exchanges (Me → ExchangeActivity): browse, refresh, load more, publish with pictures, an exchange's page. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExchangeTest {

	@Test
	public void anEmptyListStopsLoading() throws Exception {
		Peer.login("16000000034", "pwd", "男").close();
		Host.startAndLogin("16000000034", "pwd");
		Host.click(R.id.rl_main_four);
		Host.click(R.id.rl_exchange);
		assertTrue(Host.waitForActivity(ExchangeActivity.class, 5000));
		// The loading row must hide even when the server returns no exchanges.
		assertTrue(Host.waitFor(() -> Host.view(R.id.ll_loading).getVisibility() == View.GONE, 15000));
	}

	@Test
	public void browsePublishAndComment() throws Exception {
		Peer poster = Peer.login("16000000031", "pwd", "女").bind("艾欧尼亚", "SilverFox", 2);
		byte[] red = png(0xff0000);
		// Eleven exchanges get time suffixes "08000a" to "08000k"; only the last (i == 10, suffix
		// 'k') carries a picture.
		for (int i = 0; i < 11; i++) {
			poster.release("releaseExchange", exchange("tip " + i, "20240106_08000" + (char) ('a' + i)), i == 10 ? new byte[][] { red } : new byte[0][]);
		}
		Peer commenter = Peer.login("16000000033", "pwd", "男").bind("祖安", "DiamondMid", 5);
		// The comment goes to the newest exchange, which is why its row shows "1条评论".
		commentOn(commenter, "submitExComment", "16000000031_20240106_08000k", comment("16000000033", "DiamondMid", "祖安", "useful", "1月06日 08:10"));
		Peer.login("16000000032", "pwd", "男").bind("艾欧尼亚", "黄金小炮", 3).close();
		Host.startAndLogin("16000000032", "pwd");
		Host.click(R.id.rl_main_four);
		Host.click(R.id.rl_exchange);
		assertTrue(Host.waitForActivity(ExchangeActivity.class, 5000));
		ListView list = Host.view(R.id.lv_content);
		// A page holds 10 of the 11 exchanges, newest first, so the first row is "tip 10".
		assertTrue(Host.waitFor(() -> list.getCount() == 10 && list.getChildCount() > 0, 15000));
		View first = list.getChildAt(0);
		assertTrue(Host.visibleTexts(first).containsAll(Arrays.asList("SilverFox", "白银II", "艾欧尼亚", "tip 10", "1条评论")));
		// A picture's name is the exchange key followed by "_1" for its first picture.
		String picture = "16000000031_20240106_08000k_1";
		assertTrue(Host.waitFor(() -> cachedUri(picture).equals(Host.uriOf(first.findViewById(R.id.iv_one))), 15000));
		assertArrayEquals(red, cached(picture));
		// a picture that arrives for a row not shown changes nothing
		((ExchangeActivity) Host.current).showPicture("16000000031_20240106_08000a_1");
		Host.idle();

		// pull down: a new one on top; pull up at the end: the next page
		poster.release("releaseExchange", exchange("tip 11", "20240106_08000z"));
		// Dragging down from y 50 to 350 refreshes; the count stays 10 because the first page is
		// reloaded with "tip 11" on top.
		Host.drag(list, 50, 350);
		assertTrue(Host.waitFor(() -> list.getCount() == 10 && Host.visibleTexts(list).contains("tip 11"), 15000));
		scroll(list, 300);
		// Dragging up at the end loads the next page: 12 exchanges exist, so the count becomes 12.
		Host.drag(list, 300, 100);
		assertTrue(Host.waitFor(() -> list.getCount() == 12, 15000));

		// publish one with two pictures
		Host.click(R.id.tv_release_exchange);
		assertTrue(Host.waitForActivity(ReleaseExchangeActivity.class, 5000));
		Host.click(R.id.btn_release);
		// An empty content field is refused with a toast before anything is sent.
		assertEquals("内容不能为空", lastToast());
		Host.type(R.id.et_content, "my route");
		ReleaseExchangeActivity release = (ReleaseExchangeActivity) Host.current;
		addPicture(R.id.iv_pic_one, png(0x112233));
		// The picked picture is decoded in the background, so the test waits for the bitmap field.
		assertTrue(Host.waitFor(() -> release.bitmap_1 != null, 15000));
		addPicture(R.id.iv_pic_two, png(0x445566));
		assertTrue(Host.waitFor(() -> release.bitmap_2 != null, 15000));
		assertShownAlone(R.id.iv_pic_one, release.bitmap_1);
		Host.click(R.id.btn_release);
		LoadingFragment loading = Host.fragment("release");
		assertTrue(Host.waitFor(() -> loading.tv_text.getText().toString().equals("发布成功"), 15000));
		assertTrue(Host.waitForActivity(ExchangeActivity.class, 5000));
		// The list must be back at its top before the pull-down refresh.
		scroll(list, -300);
		Host.drag(list, 50, 350);
		assertTrue(Host.waitFor(() -> Host.visibleTexts(list).contains("my route"), 15000));
		// Offset 0 of the server's list starts with the newest exchange, which is the one just
		// published.
		JSONObject mine = new JSONArray(commenter.call(new JSONObject().put("type", "getExchange").put("what", "经验交流").put("offset", 0))
				.getString("value")).getJSONObject(0);
		assertEquals("my route", mine.getString("content"));
		JSONArray names = mine.getJSONArray("fileName");
		// The row shows the two stored pictures in the order of "fileName".
		assertEquals(cachedUri(names.getString(0)), Host.uriOf(list.getChildAt(0).findViewById(R.id.iv_one)));
		assertEquals(cachedUri(names.getString(1)), Host.uriOf(list.getChildAt(0).findViewById(R.id.iv_two)));

		// an exchange's page: header, its comment, a comment and a reply of mine
		open(list, "tip 10");
		assertTrue(Host.waitForActivity(ExchangeCommentActivity.class, 5000));
		assertTrue(Host.visibleTexts(Host.view(R.id.tv_requirement_content).getRootView()).containsAll(Arrays.asList("SilverFox", "tip 10", "1月06日  08:00")));
		assertEquals(cachedUri(picture), Host.uriOf(Host.view(R.id.iv_one)));
		assertTrue(Host.waitFor(() -> comments().contains("useful"), 15000));
		Host.click(R.id.btn_send);
		assertEquals("发表的内容不能为空", lastToast());
		Host.type(R.id.et_content, "thanks");
		Host.click(R.id.btn_send);
		assertEquals("发表成功", lastToast());
		Host.click(row(Host.view(R.id.lv_comments), "useful").findViewById(R.id.tv_answer));
		edit("agreed");
		assertEquals("发表成功", lastToast());
		// The count covers the existing comment, "thanks" and the reply "agreed".
		assertEquals("3条评论", text(R.id.tv_commentCount));
		assertTrue(Host.waitFor(() -> comments().containsAll(Arrays.asList("agreed", "thanks")), 15000));
		List<String> texts = comments();
		// Newest comments come first: "agreed", then "thanks", then "useful".
		assertTrue(texts.toString(), texts.indexOf("agreed") < texts.indexOf("thanks") && texts.indexOf("thanks") < texts.lastIndexOf("useful"));
		// In the server's comment list, index 2 holds the reply, which names the comment it
		// answers and that comment's author.
		JSONObject reply = commenter.call(new JSONObject().put("type", "getExComment").put("member", "16000000031_20240106_08000k"))
				.getJSONArray("result").getJSONObject(2);
		assertEquals("agreed DiamondMid useful", reply.get("value") + " " + reply.get("to") + " " + reply.get("answeredText"));
	}
}
