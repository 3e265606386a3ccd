package com.ixdera;

import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONObject;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.ixdera.application.PicturesCacheManager;

/** Helpers for the requirement and exchange tests: pictures, elements, lists. */
public class Releases {

	/** A small PNG of one colour. */
	public static byte[] png(int rgb) throws Exception {
		BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** A requirement element without conditions, as ReleaseRequirementActivity builds it. */
	public static JSONObject requirement(String type, String content, String time) throws Exception {
		return new JSONObject().put("type", type).put("server", "无要求").put("rank", "无要求").put("sex", "无要求")
				.put("extraRequire", "无任何要求").put("content", content).put("time", time);
	}

	/** An exchange element, as ReleaseExchangeActivity builds it. */
	public static JSONObject exchange(String content, String time) throws Exception {
		return new JSONObject().put("type", "经验交流").put("content", content).put("time", time);
	}

	/** The URI of a requirement/exchange picture in the app's cache. */
	public static String cachedUri(String name) {
		return Uri.fromFile(new File(PicturesCacheManager.getCachedRequirePath(name))).toString();
	}

	public static byte[] cached(String name) throws Exception {
		return Files.readAllBytes(new File(PicturesCacheManager.getCachedRequirePath(name)).toPath());
	}

	/** Scrolls the list as a finger would, step by step, until it cannot go further. */
	public static void scroll(ListView list, int step) throws Exception {
		while (list.canScrollList(step)) {
			list.scrollListBy(step);
			Host.waitFor(() -> !list.isLayoutRequested(), 1000);
		}
	}

	/** Answers the gallery the app opened last with a picture file, as the host's gallery would. */
	public static void pick(byte[] picture, String name) throws Exception {
		Intent gallery = Host.external.remove(Host.external.size() - 1);
		File file = new File(Host.app().getCacheDir(), name);
		Files.write(file.toPath(), picture);
		shadowOf(Host.current).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		Host.idle();
	}
}
