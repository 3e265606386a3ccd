/*
 * Sets up a poster with a bound profile, one requirement and one comment, then logs the app in as
 * an unbound user. Publishing a requirement, commenting, replying and publishing an exchange must
 * each show the same bind prompt toast and go no further.
 */
package com.ixdera;

import static com.ixdera.Releases.comment;
import static com.ixdera.Releases.commentOn;
import static com.ixdera.Releases.comments;
import static com.ixdera.Releases.lastToast;
import static com.ixdera.Releases.open;
import static com.ixdera.Releases.requirement;
import static com.ixdera.Releases.row;
import static com.ixdera.Releases.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ixdera.activity.ExchangeActivity;
import com.ixdera.activity.RequirementCommentActivity;
import com.ixdera.activity.WinMainActivity;
import com.ixdera.fragments.Mainpage3;

/** Publishing, commenting and replying need a bound game profile: an unbound user is asked to bind. */
@RunWith(RobolectricTestRunner.class)
public class BoundOnlyTest {

	@Test
	public void unboundUserIsAskedToBindFirst() throws Exception {
		Peer poster = Peer.login("16000000051", "pwd", "女").bind("艾欧尼亚", "SilverFox", 2);
		poster.release("releaseRequire", requirement("排位开黑", "anyone?", "20240108_120000"));
		// The target id joins the poster's account with the timestamp passed to requirement above.
		commentOn(poster, "submitComment", "16000000051_20240108_120000", comment("16000000051", "SilverFox", "艾欧尼亚", "still looking", "1月08日 12:05"));
		// The second account never binds a profile.
		Peer.login("16000000052", "pwd", "男").close();
		Host.startAndLogin("16000000052", "pwd");
		Host.click(R.id.rl_main_three);
		Host.click(R.id.tv_release_requirement);
		assertEquals("请先绑定召唤师资料", lastToast());
		// Staying on the main window shows that the release screen never opened.
		assertTrue(Host.current instanceof WinMainActivity);

		open(Mainpage3.lv_content, "anyone?");
		assertTrue(Host.waitForActivity(RequirementCommentActivity.class, 5000));
		Host.type(R.id.et_content, "me");
		Host.click(R.id.btn_send);
		assertEquals("请先绑定召唤师资料", lastToast());
		// The existing comment must load before its reply button can be clicked.
		assertTrue(Host.waitFor(() -> comments().contains("still looking"), 15000));
		Host.click(row(Host.view(R.id.lv_comments), "still looking").findViewById(R.id.tv_answer));
		assertEquals("请先绑定召唤师资料", lastToast());
		// The absence of an editExtra fragment shows that the reply editor never appeared.
		assertNull(Host.fragment("editExtra"));
		// The count stays at one, so the refused comment was not posted.
		assertEquals("1条评论", text(R.id.tv_commentCount));
		Host.current.finish();

		// After the comment screen finishes, idling lets the main window come back before the Me
		// tab is clicked.
		Host.idle();
		Host.click(R.id.rl_main_four);
		Host.click(R.id.rl_exchange);
		assertTrue(Host.waitForActivity(ExchangeActivity.class, 5000));
		Host.click(R.id.tv_release_exchange);
		assertEquals("请先绑定召唤师资料", lastToast());
		// Staying on the exchange screen shows that the release form was not opened.
		assertTrue(Host.current instanceof ExchangeActivity);
	}
}
