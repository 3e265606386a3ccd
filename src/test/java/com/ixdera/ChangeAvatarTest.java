/*
 * Drives the avatar change on the Me page, with the host answering the intents the app sends to
 * the gallery, camera and crop apps. The gallery test saves a small picture, then checks the Me
 * page, the cache file and the server copy byte for byte, and the thumbnail flag another user
 * sees. The camera test answers the crop step with a larger picture and checks that the preview
 * uses the app's image URI and that the file ends at no more than 30 KB.
 */
package com.ixdera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.ixdera.activity.ChangeThumbnailActivity;
import com.ixdera.activity.WinMainActivity;
import com.ixdera.application.AppManager;
import com.ixdera.fragments.LoadingFragment;
import com.ixdera.fragments.MainPage4;

/** Changing the avatar on the Me page (the host plays the gallery, camera and crop apps). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChangeAvatarTest {

	/**
	 * Binds a profile to the account through a peer, logs the app in and opens the change-avatar
	 * screen. It then taps the avatar, which brings up the source chooser tagged select.
	 */
	private static ChangeThumbnailActivity openChangeAvatar(String id) throws Exception {
		Peer.login(id, "pwd", "男").bind("艾欧尼亚", "SilverFox", 2).close();
		Host.startAndLogin(id, "pwd");
		Host.click(R.id.rl_main_four);
		Host.click(R.id.rl_change_thumbnail);
		assertTrue(Host.waitForActivity(ChangeThumbnailActivity.class, 15000));
		Host.click(R.id.iv_thumbnail);
		return (ChangeThumbnailActivity) Host.current;
	}

	/** Answers the last intent the app started for another app. */
	private static Intent answer(Intent data) throws Exception {
		// Host.external records the intents started for other apps; the newest one is the request
		// waiting for an answer.
		Intent asked = Host.external.get(Host.external.size() - 1);
		// receiveResult delivers RESULT_OK and data to the activity as if the other app had
		// finished, and idle lets the resulting work run.
		shadowOf(Host.current).receiveResult(asked, Activity.RESULT_OK, data);
		Host.idle();
		return asked;
	}

	@Test
	public void galleryPictureIsUploadedAndShownOnMePage() throws Exception {
		String id = "17000000001";
		openChangeAvatar(id);
		// Before any change, the view shows the bound profile's avatar.
		assertEquals("http://lolbox.duowan.com/img/profile-silverfox.png", Avatars.uri(Host.view(R.id.iv_thumbnail)));
		Host.click(Host.fragment("select").getView().findViewById(R.id.tv_photo));
		File picked = Avatars.picture(new File(Host.app().getFilesDir(), "DCIM/picked.jpg"), 60, 40);
		// A picture under 30 KB is what the byte-for-byte cache comparison below relies on.
		assertTrue(picked.length() < 30 * 1024);
		// The answer carries the picked file's URI as data, and the returned request must have
		// been GET_CONTENT.
		assertEquals(Intent.ACTION_GET_CONTENT, answer(new Intent().setData(Uri.fromFile(picked))).getAction());
		// The preview switches to AppManager.imageUri rather than to the picked file's own URI.
		assertTrue(Host.waitFor(() -> AppManager.imageUri.toString().equals(Avatars.uri(Host.view(R.id.iv_thumbnail))), 15000));

		Host.click(R.id.btn_save);
		// Upload success is read from the uploading dialog's text, and the screen dump serves as
		// the failure message.
		assertTrue(Host.screen(), Host.waitFor(() -> {
			LoadingFragment loading = Host.fragment("uploading");
			return loading != null && loading.tv_text.getText().toString().equals("上传成功");
		}, 15000));
		assertTrue(Host.waitFor(() -> Host.current instanceof WinMainActivity, 5000));
		// Back on the main window, the Me page avatar points at this user's cache file.
		assertEquals(Avatars.cached(id), Avatars.uri(MainPage4.iv_game_thumbnail));
		byte[] bytes = Files.readAllBytes(picked.toPath());
		assertArrayEquals(bytes, Files.readAllBytes(Avatars.cacheFile(id).toPath()));

		Peer other = Peer.login("17000000002", "pwd", "女");
		// A second user downloads the avatar, and the bytes, read as ISO-8859-1 text, must equal
		// the picked file.
		assertTrue(Host.waitFor(() -> Avatars.download(other, id).equals(new String(bytes, "ISO-8859-1")), 15000));
		JSONObject info = other.call(new JSONObject().put("type", "getPrimaryInfo").put("u_id", other.id).put("user_ids", new JSONArray().put(id)));
		// The server reports the thumbnail flag as true for the changed user.
		assertEquals("true", info.getJSONObject(id).getString("thumbnail"));
	}

	@Test
	public void cameraPhotoIsCroppedAndCompressedForThePreview() throws Exception {
		openChangeAvatar("17000000003");
		Host.click(Host.fragment("select").getView().findViewById(R.id.tv_camera));
		Intent camera = Host.external.get(Host.external.size() - 1);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// the camera writes the file behind its output (the media provider's URI for the app's file)
		assertTrue(camera.hasExtra(MediaStore.EXTRA_OUTPUT));
		// The host plays the camera by writing an 800x600 photo to the app's image path before it
		// answers.
		File photo = Avatars.picture(new File(AppManager.imagePath), 800, 600);
		// The camera answers with no data, so the app must read the photo from its own file.
		answer(null);
		Intent crop = Host.external.get(Host.external.size() - 1);
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop request targets the same imageUri the camera wrote to.
		assertEquals(AppManager.imageUri, crop.getData());
		// Overwriting the file with a 500x500 picture plays the crop app, and its size of over 30
		// KB makes the size check below meaningful.
		Avatars.picture(photo, 500, 500);
		assertTrue(photo.length() > 30 * 1024);
		answer(new Intent());
		assertTrue(Host.waitFor(() -> AppManager.imageUri.toString().equals(Avatars.uri(Host.view(R.id.iv_thumbnail))), 15000));
		// After the crop answer, the preview file is at most 30 KB.
		assertTrue(new File(AppManager.imagePath).length() <= 30 * 1024);
		// Once the picture is chosen, the select dialog is gone or no longer added.
		assertTrue(Host.fragment("select") == null || !Host.fragment("select").isAdded());
	}
}
