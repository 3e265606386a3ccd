/*
 * Drives a requirement's page as a third user while two peers play poster and commenter. It checks
 * the empty state and a first comment on one requirement, then the header, pictures and
 * newest-first comments of another, followed by a reply, full-screen viewing and the links to
 * profiles and chat. Server-side results are read back through a peer's call, and ordering is read
 * from the comment list's adapter rather than only the visible rows.
 */
package com.ixdera;

import static com.ixdera.Releases.back;
import static com.ixdera.Releases.cachedUri;
import static com.ixdera.Releases.comment;
import static com.ixdera.Releases.commentOn;
import static com.ixdera.Releases.comments;
import static com.ixdera.Releases.edit;
import static com.ixdera.Releases.lastToast;
import static com.ixdera.Releases.open;
import static com.ixdera.Releases.png;
import static com.ixdera.Releases.requirement;
import static com.ixdera.Releases.row;
import static com.ixdera.Releases.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.view.View;
import android.widget.ListView;

import com.ixdera.activity.ChatActivity;
import com.ixdera.activity.MoreInfoActivity;
import com.ixdera.activity.RequirementCommentActivity;
import com.ixdera.activity.ShowOnePicActivity;
import com.ixdera.fragments.Mainpage3;

/** A requirement's page (RequirementCommentActivity): header, pictures, comments, replies, chat, profiles. */
@RunWith(RobolectricTestRunner.class)
public class RequirementCommentTest {

	@Test
	public void pageWithPicturesCommentsRepliesChatAndProfiles() throws Exception {
		Peer poster = Peer.login("16000000021", "pwd", "女").bind("艾欧尼亚", "SilverFox", 2);
		// This requirement gets no comments from the peers, so its page opens in the empty state.
		poster.release("releaseRequire", requirement("排位开黑", "quiet one", "20240105_093000"));
		// release returns the element as sent, and its fileName array gives the cache names the
		// page should show.
		JSONObject element = poster.release("releaseRequire", requirement("排位开黑", "need a jungler", "20240105_101500"), png(0xff0000), png(0x00ff00));
		Peer commenter = Peer.login("16000000023", "pwd", "男").bind("祖安", "DiamondMid", 5);
		// An item's key is the poster id, an underscore and the time the element carries;
		// commentOn takes the recipient from the part before the underscore.
		String key = "16000000021_20240105_101500";
		commentOn(commenter, "submitComment", key, comment("16000000023", "DiamondMid", "祖安", "first!", "1月05日 10:20"));
		// Sent after "first!", so a newest-first list must show it above that one.
		commentOn(commenter, "submitComment", key, comment("16000000023", "DiamondMid", "祖安", "me too", "1月05日 10:30"));
		Peer.login("16000000022", "pwd", "男").bind("艾欧尼亚", "黄金小炮", 3).close();
		Host.startAndLogin("16000000022", "pwd");
		Host.click(R.id.rl_main_three);

		// no comments yet: the text says so; a comment of mine then shows first
		open(Mainpage3.lv_content, "quiet one");
		assertTrue(Host.waitForActivity(RequirementCommentActivity.class, 5000));
		assertTrue(Host.waitFor(() -> Host.view(R.id.tv_no_comment).getVisibility() == View.VISIBLE, 15000));
		assertEquals(View.GONE, Host.view(R.id.lv_comments).getVisibility());
		// With the field empty, sending is refused and only a toast appears.
		Host.click(R.id.btn_send);
		assertEquals("发表的内容不能为空", lastToast());
		Host.type(R.id.et_content, "count me in");
		Host.click(R.id.btn_send);
		assertEquals("发表成功", lastToast());
		assertEquals("1条评论", text(R.id.tv_commentCount));
		assertTrue(Host.waitFor(() -> comments().contains("count me in"), 15000));
		assertEquals(View.GONE, Host.view(R.id.tv_no_comment).getVisibility());
		// The commenter peer reads the quiet requirement's comments back from the server to show
		// the stored value carries this user's game id.
		JSONObject stored = commenter.call(new JSONObject().put("type", "getComment").put("member", "16000000021_20240105_093000"))
				.getJSONArray("result").getJSONObject(0);
		assertEquals("count me in 黄金小炮", stored.get("value") + " " + stored.get("gameId"));

		// the other one: header, pictures, comments newest first
		Host.current.finish();
		open(Mainpage3.lv_content, "need a jungler");
		assertTrue(Host.waitForActivity(RequirementCommentActivity.class, 5000));
		List<String> header = Host.visibleTexts(Host.view(R.id.ll_pic_all).getRootView());
		assertTrue(header.toString(), header.containsAll(Arrays.asList("SilverFox", "白银II", "艾欧尼亚", "need a jungler", "1月05日  10:15")));
		assertEquals(cachedUri(element.getJSONArray("fileName").getString(0)), Host.uriOf(Host.view(R.id.iv_one)));
		assertEquals(cachedUri(element.getJSONArray("fileName").getString(1)), Host.uriOf(Host.view(R.id.iv_two)));
		assertTrue(Host.waitFor(() -> comments().containsAll(Arrays.asList("me too", "first!")), 15000));
		// Newest first: "me too" was sent after "first!".
		assertTrue(comments().indexOf("me too") < comments().indexOf("first!"));
		assertEquals("2条评论", text(R.id.tv_commentCount));

		// reply to "first!": its check, then the reply on top with what it answers
		Host.click(row(Host.view(R.id.lv_comments), "first!").findViewById(R.id.tv_answer));
		// An empty reply is rejected with its own toast, and the edit dialog's confirm is tried
		// again below.
		edit("");
		assertEquals("内容不能为空", lastToast());
		edit("welcome");
		assertEquals("发表成功", lastToast());
		assertEquals("3条评论", text(R.id.tv_commentCount));
		assertTrue(Host.waitFor(() -> comments().contains("welcome"), 15000));
		ListView lv = Host.view(R.id.lv_comments);
		// Builds the adapter's first row directly, since the top entry may not be laid out on
		// screen.
		List<String> top = Host.visibleTexts(lv.getAdapter().getView(0, null, lv));
		assertTrue(top.toString(), top.containsAll(Arrays.asList("黄金小炮", "welcome", "DiamondMid :", "first!")));
		List<String> texts = comments();
		assertTrue(texts.indexOf("welcome") < texts.indexOf("me too"));
		// "first!" now appears twice, once quoted in the reply and once in its own row, so
		// lastIndexOf picks its own row.
		assertTrue(texts.toString(), texts.indexOf("me too") < texts.lastIndexOf("first!"));

		// a picture full screen
		Host.click(R.id.iv_one);
		assertTrue(Host.waitForActivity(ShowOnePicActivity.class, 5000));
		// A width of 8 matches the 8x8 PNGs that png builds.
		assertEquals(8, ShowOnePicActivity.bitmap.getWidth()); // the cached picture, decoded
		back();

		// profiles from the avatars, chat with the poster
		Host.click(row(Host.view(R.id.lv_comments), "me too").findViewById(R.id.iv_thumbnail));
		assertTrue(Host.waitForActivity(MoreInfoActivity.class, 5000));
		assertEquals("16000000023", Host.current.getIntent().getStringExtra("u_id"));
		back();
		Host.click(R.id.iv_thumbnail);
		assertTrue(Host.waitForActivity(MoreInfoActivity.class, 5000));
		assertEquals("16000000021", Host.current.getIntent().getStringExtra("u_id"));
		back();
		Host.click(R.id.tv_person_chat);
		assertTrue(Host.waitForActivity(ChatActivity.class, 5000));
		assertEquals("16000000021", ChatActivity.user_id);
	}
}
