package com.ixdera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import IMClient.core.ByteBufferManager;
import IMClient.udp.core.UdpClient;

import com.ixdera.fragments.PictureSelectFragment;

/** Chat pictures: picked from the gallery or taken by the camera, sent, received online and offline. */
@RunWith(RobolectricTestRunner.class)
public class ChatPictureTest {

	@Test
	public void picturesFromGalleryAndCameraGoOutAndComeInOnlineAndOffline() throws Exception {
		String a = "15000000301", b = "15000000302";
		Peer pb = Chats.friends(a, "黄金小炮", b, "SilverFox");
		byte[] away1 = Chats.png(0x102030), away2 = Chats.png(0x405060), picked = Chats.png(0x708090), photo = Chats.png(0xa0b0c0), online = Chats.png(0xd0e0f0), later = Chats.png(0x0f0e0d);
		// while the user is away: a text, a picture, a text, a picture
		Chats.say(pb, a, "看图", "04月01日 10时00分01秒");
		Chats.showPicture(pb, a, away1, "04月01日 10时00分02秒");
		Chats.say(pb, a, "再看", "04月01日 10时00分03秒");
		Chats.showPicture(pb, a, away2, "04月01日 10时00分04秒");
		Chats.settle(pb);
		ListView chat = Chats.loginAndOpenRecentChat(a);
		assertEquals(4, chat.getCount());
		assertEquals("看图", bubble(chat, 0, false).getText().toString());
		assertArrayEquals(away1, Chats.pictureOf(bubble(chat, 1, false)));
		assertEquals("再看", bubble(chat, 2, false).getText().toString());
		assertArrayEquals(away2, Chats.pictureOf(bubble(chat, 3, false)));

		// the gallery: the host answers the pick with a file
		File pickedFile = new File(Host.app().getFilesDir(), "picked.png");
		Files.write(pickedFile.toPath(), picked);
		Intent pick = choose(R.id.tv_photo);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(Host.current).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pickedFile)));
		assertArrayEquals(picked, pb.await("sendChatPic").getString("bytes").getBytes(StandardCharsets.ISO_8859_1));
		assertTrue(Host.waitFor(() -> chat.getCount() == 5, 5000));
		assertArrayEquals(picked, Chats.pictureOf(bubble(chat, 4, true)));

		// the camera: the host writes the photo where the app asked for it
		Intent take = choose(R.id.tv_camera);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.getAction());
		Files.write(new File(((Uri) take.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), photo);
		shadowOf(Host.current).receiveResult(take, Activity.RESULT_OK, null);
		assertArrayEquals(photo, pb.await("sendChatPic").getString("bytes").getBytes(StandardCharsets.ISO_8859_1));
		assertTrue(Host.waitFor(() -> chat.getCount() == 6, 5000));
		assertArrayEquals(photo, Chats.pictureOf(bubble(chat, 5, true)));

		// a picture pushed while the chat is open
		Chats.showPicture(pb, a, online, "04月01日 11时00分00秒");
		assertTrue(Host.waitFor(() -> chat.getCount() == 7, 15000));
		assertArrayEquals(online, Chats.pictureOf(bubble(chat, 6, false)));
		assertEquals(7, Chats.history(b).size());

		// the friend leaves: the server answers the hole request with noAddress and keeps the picture
		Chats.leave(pb);
		Files.write(pickedFile.toPath(), later);
		shadowOf(Host.current).receiveResult(choose(R.id.tv_photo), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pickedFile)));
		assertTrue(Host.waitFor(() -> Boolean.FALSE.equals(UdpClient.online.get(b)), 15000));
		Peer back = Peer.login(b, "pwd", "女");
		JSONObject offline = back.call(new JSONObject().put("type", "getOfflineMsg").put("u_id", b));
		String bytes = offline.getString("hasPic").equals("true") ? offline.getString("bytes") : back.await("sendChatPic").getString("bytes");
		assertArrayEquals(later, bytes.getBytes(StandardCharsets.ISO_8859_1));
		// every 2 MiB buffer went back to the pool once, so no two takers can share one
		Object[] pool = ByteBufferManager.byteBufferQueue_twoM.toArray();
		assertEquals(pool.length, Arrays.stream(pool).map(System::identityHashCode).distinct().count());
	}

	/** Opens "more", then "send picture", then the given way; returns the intent the app started for another app. */
	private static Intent choose(int way) throws Exception {
		Host.external.clear();
		if (Host.view(R.id.ll_extras).getVisibility() != android.view.View.VISIBLE) {
			Host.click(R.id.rl_plus);
		}
		Host.click(R.id.ll_openGalary);
		PictureSelectFragment select = Host.fragment("select");
		assertEquals("发送图片", Host.visibleTexts(select.getView()).get(0));
		Host.click(select.getView().findViewById(way));
		assertTrue(Host.waitFor(() -> Host.external.size() == 1, 5000));
		return Host.external.get(0);
	}

	private static TextView bubble(ListView chat, int position, boolean mine) {
		return chat.getAdapter().getView(position, null, chat).findViewById(mine ? R.id.tv_r_content : R.id.tv_l_content);
	}
}
