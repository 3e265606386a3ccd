/*
 * Covers the my-releases screen for a user whose requirements and exchanges a peer published
 * before the app started, so none of their pictures are cached. Both lists must show the user's
 * own items newest first. A picture must be downloaded into the cache and shown in its row, and a
 * picture for an unlisted key must change nothing. An exchange must open its comment page, and
 * deleting a row must remove it on screen and on the server, which is read back through mine from
 * a second account.
 */
package com.ixdera;

import static com.ixdera.Releases.back;
import static com.ixdera.Releases.cached;
import static com.ixdera.Releases.cachedUri;
import static com.ixdera.Releases.comment;
import static com.ixdera.Releases.commentOn;
import static com.ixdera.Releases.conditions;
import static com.ixdera.Releases.content;
import static com.ixdera.Releases.comments;
import static com.ixdera.Releases.exchange;
import static com.ixdera.Releases.open;
import static com.ixdera.Releases.png;
import static com.ixdera.Releases.requirement;
import static com.ixdera.Releases.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.view.View;
import android.widget.ListView;

import com.ixdera.activity.ExchangeCommentActivity;
import com.ixdera.activity.MyExchangeActivity;
import com.ixdera.activity.MyReleaseActivity;
import com.ixdera.activity.MyRequirementActivity;

/** My releases (Me → MyReleaseActivity): my requirements and my exchanges, listed and deleted. */
@RunWith(RobolectricTestRunner.class)
public class MyReleaseTest {

	/**
	 * Sends a request of this type for the first account over the given peer's connection and
	 * returns the reply's result string, which callers search for content texts.
	 */
	static String mine(Peer peer, String type) throws Exception {
		return peer.call(new JSONObject().put("type", type).put("u_id", "16000000041")).getString("result");
	}

	@Test
	public void myRequirementsAndExchangesListedOpenedAndDeleted() throws Exception {
		// published earlier, from another device: nothing of them is cached here
		Peer me = Peer.login("16000000041", "pwd", "男").bind("艾欧尼亚", "黄金小炮", 3);
		byte[] red = png(0xff0000);
		byte[] blue = png(0x0000ff);
		// Only the older requirement and the older exchange carry a picture.
		me.release("releaseRequire", requirement("匹配开黑", "old requirement", "20240107_090000"), red);
		// The newer requirement sets server, rank and sex, so its condition text differs from the
		// older one's.
		me.release("releaseRequire", requirement("其他", "new requirement", "20240107_100000").put("server", "黑色玫瑰").put("rank", "钻石").put("sex", "女"));
		me.release("releaseExchange", exchange("old exchange", "20240107_091500"), blue);
		me.release("releaseExchange", exchange("new exchange", "20240107_101500"));
		me.close();
		Peer other = Peer.login("16000000042", "pwd", "女").bind("祖安", "DiamondMid", 5);
		// A requirement of another account, which must not appear in this user's list.
		other.release("releaseRequire", requirement("匹配开黑", "not mine", "20240107_110000"));
		// A comment on the older exchange, addressed by its release key, for the comment page
		// opened later.
		commentOn(other, "submitExComment", "16000000041_20240107_091500", comment("16000000042", "DiamondMid", "祖安", "nice exchange", "1月07日 09:30"));
		Host.startAndLogin("16000000041", "pwd");
		Host.click(R.id.rl_main_four);
		Host.click(R.id.rl_my_release);
		assertTrue(Host.waitForActivity(MyReleaseActivity.class, 5000));

		Host.click(R.id.rl_my_requirement);
		assertTrue(Host.waitForActivity(MyRequirementActivity.class, 5000));
		ListView list = Host.view(R.id.lv_content);
		// Two rows: the other account's requirement is left out.
		assertTrue(Host.waitFor(() -> list.getChildCount() == 2, 15000));
		// Newest first: the later time string comes first.
		assertEquals(Arrays.asList("new requirement", "old requirement"), Arrays.asList(content(list, 0), content(list, 1)));
		assertFalse(Host.visibleTexts(list).contains("not mine"));
		View old = row(list, "old requirement");
		assertTrue(Host.visibleTexts(old).containsAll(Arrays.asList("匹配开黑", "黄金小炮", "艾欧尼亚")));
		// The older requirement's release key followed by _1, as Peer.release names the first
		// picture.
		String picture = "16000000041_20240107_090000_1";
		// Waits until the row's image points at the cache entry for this name; the cached bytes
		// must then equal the red PNG that was sent.
		assertTrue(Host.waitFor(() -> cachedUri(picture).equals(Host.uriOf(old.findViewById(R.id.iv_one))), 15000));
		assertArrayEquals(red, cached(picture));
		// Deletes the newer requirement through its row's delete button.
		Host.click(row(list, "new requirement").findViewById(R.id.tv_delete_requirement));
		assertTrue(Host.waitFor(() -> list.getChildCount() == 1, 5000));
		// a picture that arrives for a row not shown changes nothing
		((MyRequirementActivity) Host.current).showPicture("16000000041_20240107_095959_1");
		Host.idle();
		// the row left shows only its own conditions
		assertEquals("old requirement", content(list, 0));
		// The remaining row may reuse a view that showed the newer requirement's server, rank and
		// sex; it must now show only the older one's text, two trailing spaces included.
		assertEquals("无要求  ", conditions(list.getChildAt(0)));
		// The delete reaches the server later, so the server list is polled until the newer
		// requirement is gone, and the older one must still be there.
		assertTrue(Host.waitFor(() -> !mine(other, "getMyRequirement").contains("new requirement"), 5000));
		assertTrue(mine(other, "getMyRequirement").contains("old requirement"));

		// Back on MyReleaseActivity, the exchanges entry is opened next.
		back();
		Host.click(R.id.rl_my_exchange);
		assertTrue(Host.waitForActivity(MyExchangeActivity.class, 5000));
		ListView exchanges = Host.view(R.id.lv_content);
		assertTrue(Host.waitFor(() -> exchanges.getChildCount() == 2, 15000));
		// Exchanges are ordered like requirements, the later time first.
		assertEquals(Arrays.asList("new exchange", "old exchange"), Arrays.asList(content(exchanges, 0), content(exchanges, 1)));
		View oldExchange = row(exchanges, "old exchange");
		String exchangePicture = "16000000041_20240107_091500_1";
		// The blue PNG must be downloaded and shown for the older exchange, just as the red one
		// was for the requirement.
		assertTrue(Host.waitFor(() -> cachedUri(exchangePicture).equals(Host.uriOf(oldExchange.findViewById(R.id.iv_one))), 15000));
		assertArrayEquals(blue, cached(exchangePicture));
		((MyExchangeActivity) Host.current).showPicture("16000000041_20240107_095959_1");
		Host.idle();

		// opening one shows its exchange page with its comments
		open(exchanges, "old exchange");
		assertTrue(Host.waitForActivity(ExchangeCommentActivity.class, 5000));
		assertTrue(Host.waitFor(() -> comments().contains("nice exchange"), 15000));
		back();

		// Exchange rows use the same delete button id as requirement rows.
		Host.click(row(exchanges, "new exchange").findViewById(R.id.tv_delete_requirement));
		assertTrue(Host.waitFor(() -> exchanges.getChildCount() == 1, 5000));
		assertEquals("old exchange", content(exchanges, 0));
		// The server must drop only the deleted exchange.
		assertTrue(Host.waitFor(() -> !mine(other, "getMyEx").contains("new exchange"), 5000));
		assertTrue(mine(other, "getMyEx").contains("old exchange"));
	}
}
