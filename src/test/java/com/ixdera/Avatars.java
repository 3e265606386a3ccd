package com.ixdera;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ixdera.application.PicturesCacheManager;

/** Avatar helpers shared by the avatar tests. */
public class Avatars {

	/** The URI a drawee view was last given (Fresco cannot decode on the JVM, so no pixels). */
	public static String uri(View view) {
		String controller = String.valueOf(((SimpleDraweeView) view).getController());
		int i = controller.indexOf("uri=");
		return i < 0 ? null : controller.substring(i + 4, controller.indexOf(',', i));
	}

	/** The URI of a user's avatar in the app's cache. */
	public static String cached(String userId) {
		return Uri.fromFile(cacheFile(userId)).toString();
	}

	public static File cacheFile(String userId) {
		return new File(PicturesCacheManager.getCachedThumbnailPath(userId));
	}

	/** A JPEG picture of the given size, as a gallery or camera app would leave it. */
	public static File picture(File file, int width, int height) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		java.util.Random random = new java.util.Random(width);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				bitmap.setPixel(x, y, 0xff000000 | (x * 255 / width) << 16 | (y * 255 / height) << 8 | random.nextInt(64));
			}
		}
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
		return file;
	}

	/** A peer uploads an avatar and sets its thumbnail flag, as the app does. */
	public static void upload(Peer peer, byte[] avatar) throws Exception {
		peer.send(new JSONObject().put("type", "fileTransfer").put("fileTransferType", "upload").put("u_id", peer.id)
				.put("s", String.valueOf(avatar.length)), avatar);
		peer.send(new JSONObject().put("type", "setUserData").put("u_id", peer.id).put("thumbnail", "true"));
	}

	/** The avatar bytes the server gives a peer for a user (ISO-8859-1 text). */
	public static String download(Peer peer, String userId) throws Exception {
		JSONObject reply = peer.call(new JSONObject().put("type", "fileTransfer").put("fileTransferType", "download")
				.put("u_id", peer.id).put("user_ids", new JSONArray().put(userId)));
		return reply.optString("bytes");
	}
}
