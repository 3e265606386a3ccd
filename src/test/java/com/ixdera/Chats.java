package com.ixdera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdera.activity.ChatActivity;
import com.ixdera.application.PicturesCacheManager;
import com.ixdera.fragments.MainPage2;

/** What the chat tests share: two users made friends, the other user's frames, the app's chat history. */
public class Chats {

	/**
	 * Registers both users with a game profile and makes them friends as the client does (invite,
	 * accept); the first then leaves as the app does on exit. Returns the second, still logged in.
	 */
	public static Peer friends(String a, String aGame, String b, String bGame) throws Exception {
		Peer pa = Peer.login(a, "pwd", "男").bind("艾欧尼亚", aGame, 2);
		Peer pb = Peer.login(b, "pwd", "女").bind("艾欧尼亚", bGame, 2);
		pb.send(new JSONObject().put("type", "sendInvite").put("u_id", b).put("to", a));
		pa.send(new JSONObject().put("type", "sendAddFriend").put("u_id", a).put("friends", new JSONArray().put(b).toString()).put("to", b));
		pb.await("sendAddFriend");
		leave(pa);
		return pb;
	}

	/** The user leaves as the app does on exit ("close"); returns once the server has taken it. */
	public static void leave(Peer p) throws Exception {
		p.send(new JSONObject().put("type", "close").put("u_id", p.id));
		settle(p);
		p.close();
	}

	/** Returns once the server has handled everything the peer sent (it answers in order). */
	public static void settle(Peer p) throws Exception {
		p.call(new JSONObject().put("type", "getRequirement").put("what", "排位开黑").put("offset", 0));
	}

	/** A text message from peer to the user, as the app sends it over TCP. */
	public static void say(Peer from, String to, String msg, String time) throws Exception {
		from.send(new JSONObject().put("type", "sendMessage").put("u_id", from.id).put("to", to).put("msg", msg).put("time", time));
	}

	/** A picture from peer to the user, as the app sends it over TCP. */
	public static void showPicture(Peer from, String to, byte[] bytes, String time) throws Exception {
		from.send(new JSONObject().put("type", "sendChatPic").put("u_id", from.id).put("to", to).put("s", String.valueOf(bytes.length)).put("time", time), bytes);
	}

	/** A small PNG picture of one colour. */
	public static byte[] png(int rgb) throws Exception {
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 40; x++) {
			for (int y = 0; y < 30; y++) {
				image.setRGB(x, y, rgb + x * y);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** The bytes of the picture a chat bubble shows ("---path---"). */
	public static byte[] pictureOf(TextView bubble) throws Exception {
		String text = bubble.getText().toString();
		assertEquals(1, ((Spanned) bubble.getText()).getSpans(0, text.length(), ImageSpan.class).length);
		return Files.readAllBytes(new File(text.substring(3, text.length() - 3)).toPath());
	}

	/** The "msg" of every record of the app's chat history file with this user. */
	public static List<String> history(String id) throws Exception {
		List<String> msgs = new ArrayList<String>();
		if (!new File(PicturesCacheManager.getChatMsgPath(id)).exists()) {
			return msgs;
		}
		RandomAccessFile file = new RandomAccessFile(PicturesCacheManager.getChatMsgPath(id), "r");
		byte[] record = new byte[1024];
		for (long i = 0; i < file.length() / 1024; i++) {
			file.readFully(record);
			msgs.add(new JSONObject(new String(record, "UTF-8")).getString("msg"));
		}
		file.close();
		return msgs;
	}

	/** Logs in as id, opens its one recent chat from the messages page and returns the chat's list. */
	public static ListView loginAndOpenRecentChat(String id) throws Exception {
		Host.startAndLogin(id, "pwd");
		Host.click(R.id.rl_main_two);
		Host.click(R.id.tv_message);
		ListView recent = MainPage2.lv_chatMessage;
		assertTrue(Host.waitFor(() -> recent.getChildCount() == 1, 15000));
		Host.click(recent.getChildAt(0).findViewById(R.id.rl_info));
		assertTrue(Host.waitForActivity(ChatActivity.class, 5000));
		return Host.view(R.id.lv_content);
	}

	/** Texts of the rows a list shows. */
	public static List<String> texts(ListView list) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			texts.addAll(Host.visibleTexts(list.getChildAt(i)));
		}
		return texts;
	}

	/** Drags a finger down the list: it scrolls to its first row, then pulls the header down. */
	public static void pullDown(ListView list) throws Exception {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 60; y <= 1200; y += 50) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, 100, 1200, 0));
		Host.idle();
	}
}
