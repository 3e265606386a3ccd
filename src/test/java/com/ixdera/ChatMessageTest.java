/*
 * Makes two users friends and has the friend send four messages while the user is away. After
 * login it checks the recent list, the unread markers, the history and the chat screen. The user
 * then types text, adds every panel emoji, deletes the last one and sends. A reply pushed while
 * the chat is closed must raise a notification, show the unread markers and extend the history.
 */
package com.ixdera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.app.Notification;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdera.activity.ChatActivity;
import com.ixdera.chatMessage.MessageManager;
import com.ixdera.fragments.GenealFragEmoji;
import com.ixdera.fragments.MainPage2;

/** Text and emoji messages: sent to an online friend, received pushed and offline, kept in the history. */
@RunWith(RobolectricTestRunner.class)
public class ChatMessageTest {

	@Test
	public void textAndEmojisGoBothWaysOnlineAndOffline() throws Exception {
		String a = "15000000201", b = "15000000202";
		// Chats.friends returns the peer for b, which is used below to send messages and await the
		// app's messages.
		Peer pb = Chats.friends(a, "黄金小炮", b, "SilverFox");
		// while the user is away
		for (int i = 1; i <= 3; i++) {
			// Three away messages, numbered by the loop, with send times one second apart.
			Chats.say(pb, a, "away" + i, "03月01日 10时00分0" + i + "秒");
		}
		// markers around words are text, not an emoticon
		Chats.say(pb, a, "看---这里---吧", "03月01日 10时00分04秒");
		// Chats.settle runs before the app logs in.
		Chats.settle(pb);
		Activity main = Host.startAndLogin(a, "pwd");
		Host.click(R.id.rl_main_two);
		Host.click(R.id.tv_message);
		ListView recent = MainPage2.lv_chatMessage;
		// All four messages come from one friend, so the recent list has exactly one row.
		assertTrue(Host.waitFor(() -> recent.getChildCount() == 1 && Host.visibleTexts(recent.getChildAt(0)).contains("SilverFox"), 15000));
		// Both the row's circle and the main window's red dot must show unread messages.
		assertEquals(View.VISIBLE, recent.getChildAt(0).findViewById(R.id.iv_circle).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.iv_red_dot).getVisibility());
		assertEquals(Arrays.asList("away1", "away2", "away3", "看---这里---吧"), Chats.history(b));
		Host.click(recent.getChildAt(0).findViewById(R.id.rl_info));
		assertTrue(Host.waitForActivity(ChatActivity.class, 5000));
		ListView chat = Host.view(R.id.lv_content);
		// The check on screen covers only the messages from away2 onward.
		assertTrue(Host.waitFor(() -> Chats.texts(chat).containsAll(Arrays.asList("away2", "away3", "看---这里---吧")), 5000));

		// text, then every emoji the panel offers, then delete takes the last emoji off whole
		Host.type(R.id.et_content, "你好");
		Host.click(R.id.rl_emoji);
		assertEquals(View.VISIBLE, Host.view(R.id.ll_emoji).getVisibility());
		GenealFragEmoji panel = (GenealFragEmoji) ((FragmentActivity) Host.current).getSupportFragmentManager().getFragments().get(0);
		StringBuilder expected = new StringBuilder("你好");
		int k = 0;
		for (GridView grid : panel.gridViews) {
			for (int i = 0; i < grid.getAdapter().getCount(); i++) {
				grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
				// Each emoji adds its mipmap id between --- markers, and k counts up to match the
				// numbered emoji_smiley fields.
				expected.append("---").append(R.mipmap.class.getField("emoji_smiley_" + ++k).getInt(null)).append("---");
			}
		}
		// The panel's grids offer 45 emojis in total.
		assertEquals(45, k);
		Host.click(panel.getView().findViewById(R.id.rl_del_emoticon));
		// Searching for --- from four characters before the end skips the closing marker, so the
		// cut drops the last ---id--- whole: 你好---7------8--- becomes 你好---7---.
		String sent = expected.substring(0, expected.lastIndexOf("---", expected.length() - 4));
		TextView input = Host.view(R.id.et_content);
		assertEquals(sent, input.getText().toString());
		// Of the 45 emojis, 44 remain after the delete, and each is rendered as an ImageSpan.
		assertEquals(44, ((Spanned) input.getText()).getSpans(0, sent.length(), ImageSpan.class).length);
		Host.click(R.id.btn_send);
		assertEquals("", input.getText().toString());
		// The friend receives the marker text, not images.
		assertEquals(sent, pb.await("sendMessage").getString("msg"));
		// Four received messages plus the one sent make five rows, and row 4 is the user's own
		// bubble.
		assertTrue(Host.waitFor(() -> chat.getCount() == 5, 5000));
		TextView bubble = chat.getAdapter().getView(4, null, chat).findViewById(R.id.tv_r_content);
		assertEquals(sent, bubble.getText().toString());
		assertEquals(44, ((Spanned) bubble.getText()).getSpans(0, sent.length(), ImageSpan.class).length);
		Host.type(R.id.et_content, "看---这里---吧");
		// When plain text ends the input, delete removes only its last character and does not
		// treat ---这里--- as an emoji.
		Host.click(panel.getView().findViewById(R.id.rl_del_emoticon));
		assertEquals("看---这里---", input.getText().toString());
		// Two back presses must return to the main activity, which is checked next.
		Host.back();
		Host.back();
		assertTrue(Host.current == main);

		// a reply pushed while the chat is closed: the list, its count, the red dot and a notification
		Chats.say(pb, a, "好的", "03月01日 11时00分00秒");
		// The friend's reply must raise notification 1, whose text names the sender.
		assertTrue(Host.waitFor(() -> shadowOf(MessageManager.nManager).getNotification(1) != null, 15000));
		assertEquals("SilverFox 发来信息", shadowOf(MessageManager.nManager).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue(Host.waitFor(() -> recent.getChildAt(0).findViewById(R.id.iv_circle).getVisibility() == View.VISIBLE, 5000));
		assertEquals(View.VISIBLE, main.findViewById(R.id.iv_red_dot).getVisibility());
		// The history keeps everything in order: the away messages, the sent emoji text and the
		// reply.
		assertTrue(Host.waitFor(() -> Chats.history(b).equals(Arrays.asList("away1", "away2", "away3", "看---这里---吧", sent, "好的")), 5000));
	}
}
