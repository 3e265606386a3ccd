package com.ixdera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.ListView;

import com.ixdera.activity.ShowOnePicActivity;
import com.ixdera.application.PicturesCacheManager;

/** Helpers for the requirement and exchange tests: pictures, elements, lists. */
public class Releases {

	/** The text of the toast shown last. */
	public static String lastToast() {
		return Host.toasts().get(Host.toasts().size() - 1);
	}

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

	/** Taps a picture slot, chooses the gallery and answers it with a picture file, as the host's gallery would. */
	public static void addPicture(int slot, byte[] picture) throws Exception {
		Host.click(slot);
		Host.click(Host.fragment("select").getView().findViewById(R.id.tv_photo));
		Intent gallery = Host.external.remove(Host.external.size() - 1);
		File file = File.createTempFile("picked", ".png", Host.app().getCacheDir());
		Files.write(file.toPath(), picture);
		shadowOf(Host.current).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		Host.idle();
	}

	/** Taps a picked picture: that one shows alone, and back leads to the publish screen with no picker open. */
	public static void assertShownAlone(int slot, Bitmap picture) throws Exception {
		Activity release = Host.current;
		Host.click(slot);
		assertTrue(Host.current instanceof ShowOnePicActivity);
		assertEquals(picture, ShowOnePicActivity.bitmap);
		Host.back();
		assertTrue(Host.current == release && Host.fragment("select") == null);
	}

	/** Types into the open edit dialog (EditFragment) and confirms. */
	public static void edit(String text) throws Exception {
		View dialog = Host.fragment("editExtra").getView();
		((TextView) dialog.findViewById(R.id.et_edit)).setText(text);
		Host.click(dialog.findViewById(R.id.btn_confirm));
	}

	/** Sends a comment (submitComment / submitExComment) on the item with this key, as a peer. */
	public static void commentOn(Peer peer, String type, String key, JSONObject comment) throws Exception {
		peer.send(new JSONObject().put("type", type).put("to", key.substring(0, key.indexOf('_'))).put("key", key).put("value", comment));
	}

	/** The text a TextView of the current screen shows. */
	public static String text(int id) {
		return ((TextView) Host.view(id)).getText().toString();
	}

	/** Leaves the current screen for the one under it. */
	public static void back() throws Exception {
		Host.current.finish();
		Host.idle();
	}

	/** A comment as the comment pages build it. */
	public static JSONObject comment(String id, String gameId, String server, String text, String time) throws Exception {
		return new JSONObject().put("u_id", id).put("gameId", gameId).put("server", server).put("u_sex", "男")
				.put("thumbnail", "false").put("time", time).put("value", text);
	}

	/** The row on screen showing this text, scrolling the list down to it. */
	public static View row(ListView list, String text) throws Exception {
		Host.waitFor(() -> list.getChildCount() > 0, 15000);
		do {
			for (int i = 0; i < list.getChildCount(); i++) {
				if (Host.visibleTexts(list.getChildAt(i)).contains(text)) {
					return list.getChildAt(i);
				}
			}
			list.scrollListBy(50);
			Host.waitFor(() -> !list.isLayoutRequested(), 1000);
		} while (list.canScrollList(1) || list.getLastVisiblePosition() < list.getCount() - 1);
		throw new AssertionError("no row shows " + text);
	}

	/** The content text of a row on screen. */
	public static String content(ListView list, int row) {
		return ((TextView) list.getChildAt(row).findViewById(R.id.tv_requirement_content)).getText().toString();
	}

	/** The server, rank and sex a requirement row shows. */
	public static String conditions(View row) {
		return ((TextView) row.findViewById(R.id.tv_requirement_server)).getText() + " " + ((TextView) row.findViewById(R.id.tv_requirement_rank)).getText()
				+ " " + ((TextView) row.findViewById(R.id.tv_requirement_sex)).getText();
	}

	/** Taps the requirement or exchange whose row shows this text. */
	public static void open(ListView list, String text) throws Exception {
		Host.click(row(list, text).findViewById(R.id.ll_require_root));
	}

	/** The texts of every row of a comment page, in order, as its list's adapter shows them. */
	public static List<String> comments() {
		ListView list = Host.view(R.id.lv_comments);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			texts.addAll(Host.visibleTexts(list.getAdapter().getView(i, null, list)));
		}
		return texts;
	}
}
