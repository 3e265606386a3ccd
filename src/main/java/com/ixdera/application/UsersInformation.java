/*
 * Holds shared, static per-user state for the client: cached profile JSON by id, chat message
 * lists, unread message counts and a JSON array of users. It also offers a thumbnail check that
 * relies on PicturesCacheManager's path scheme.
 */
package com.ixdera.application;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UsersInformation {
	public static final int NO_PIC = 0;
	public static final int HAS_CACHE = 1;
	public static final int HAS_LRC_CACHE = 2;

	/**好友的id和info的map,看用户某个资料时*/
	public static Map<String, JSONObject> user_infos = new HashMap<String, JSONObject>();
	/**各用户的聊天记录*/
	public static Map<String, List<JSONObject>> user_chat_msg = new HashMap<String, List<JSONObject>>();
	/**和某用户聊天，但是没有看到的消息*/
	public static Map<String, Integer> no_see_msg_count = new HashMap<String, Integer>();
	/**缓存数目范围*/
	private static int maxThumbnail = 20;
	private static int maxPicture = 3;
	public static JSONArray helloUsers = new JSONArray();

	/**
	 * 判断某个id的用户的缩略图缓存是否存在
	 * */
	public static boolean thumbnailExist(String user_id) {
		// Checks only that the file exists; the image is neither decoded nor validated.
		File f = new File(PicturesCacheManager.getCachedThumbnailPath(user_id));
		if (f.exists())
			return true;
		else
			return false;
	}

	public static void noSeeMsgCountPlus(String user_id) {
		// A missing entry starts at 1, and an existing count grows by one; for example, two calls
		// for a new id leave the count at 2.
		Integer count = no_see_msg_count.get(user_id);
		if (count == null) {
			count = new Integer(1);
		} else
			count++;
		no_see_msg_count.put(user_id, count);
	}
}
