/*
 * Keeps the in-memory chat state in step with incoming messages and the chat list, and adds
 * helpers for pictures, notifications and avatars. Each message is stored under the conversation
 * partner's id in UsersInformation.user_chat_msg. MainPage2.chat_user_ids is rebuilt with the most
 * recently active user moved to index 0, and the list view is then told to refresh. The picture
 * and avatar helpers locate files by a Base64 form of the user id, and they hand data to other
 * screens through static fields.
 */
package com.ixdera.Util;

import IMClient.UserHandler.Handler;
import IMClient.core.UserData;
import IMClient.managers.FileManager;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.SpannableString;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ixdera.R;
import com.ixdera.activity.APPEntryActivity;
import com.ixdera.activity.ShowOnePicActivity;
import com.ixdera.application.PicturesCacheManager;
import com.ixdera.application.UsersInformation;
import com.ixdera.chatMessage.MessageManager;
import com.ixdera.fragments.GenealFragEmoji;
import com.ixdera.fragments.MainPage2;

import java.io.File;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sun.misc.BASE64Encoder;

public class GenericUtil {

	/**
	 * Linear scan that stops at the first element equal to user_id, so duplicates in the array do
	 * not change the result.
	 */
	public static boolean isExist(JSONArray user_ids, String user_id)
			throws JSONException {
		boolean isExist = false;
		for (int i = 0; i < user_ids.length(); i++) {
			String id = user_ids.getString(i);
			if (id.equals(user_id)) {
				isExist = true;
				break;
			}
		}
		return isExist;
	}

	/**
	 * Same scan as the JSONArray overload, but over a List; an empty list gives false.
	 */
	public static boolean isExist(List<String> user_ids, String user_id)
			throws JSONException {
		boolean isExist = false;
		for (int i = 0; i < user_ids.size(); i++) {
			String id = user_ids.get(i);
			if (id.equals(user_id)) {
				isExist = true;
				break;
			}
		}
		return isExist;
	}

	/**
	 * The map key is the other party in the conversation. For an outgoing message that is the "to"
	 * field; for an incoming one it is the sender's "u_id".
	 */
	public static void addJsonObjectToUserMsg(Context context,
			JSONObject message, String position) throws JSONException {
		String user_id = null;
		String from = message.getString("u_id");
		if (message.getString("u_id").equals(UserData.user_id)) {// 当消息的发送者是客户端的用户时，将消息发至"to"用户上
			user_id = message.getString("to");
			from = UserData.user_id;
		} else {
			user_id = message.getString("u_id");
		}
		String msg = message.getString("msg");
		String time = message.getString("time");
		// A user with no stored history gets a fresh list, which the final put stores in the map.
		List<JSONObject> jsonObjects = UsersInformation.user_chat_msg
				.get(user_id);
		if (jsonObjects == null) {
			jsonObjects = new ArrayList<JSONObject>();
		}
		// The raw text is turned into a SpannableString with emoticon images sized by
		// GenealFragEmoji.edtextEmoWidth, so the stored message is ready to display.
		SpannableString spannableString = EmoticonUtil
				.convertStringToSpannableString(context, msg, "---",
						GenealFragEmoji.edtextEmoWidth,
						GenealFragEmoji.edtextEmoWidth);
		JSONObject generatedMessage = GenericUtil.generateMessage(from,
				spannableString, time);
		// A non-null position is parsed as a list index and the message is inserted there,
		// shifting later entries. A null position appends at the end.
		if (position != null) {
			jsonObjects.add(Integer.valueOf(position), generatedMessage);
		} else {
			jsonObjects.add(generatedMessage);
		}
		UsersInformation.user_chat_msg.put(user_id, jsonObjects);// 将信息加到相应用户的对话列表中
	}

	/**
	 * A user seen for the first time is prepended and the adapter is rebuilt at once. A known user
	 * is moved to the front, and the refresh is posted to MainPage2's handler.
	 */
	public static void updateMainPage2Adater(String user_id)
			throws JSONException {

		if (!GenericUtil.isExist(MainPage2.chat_user_ids, user_id)) {// 说明从没有与此用户对话过
			MainPage2.chat_user_ids = GenericUtil.addToJsonArrayZero(
					MainPage2.chat_user_ids, user_id);// 将新用户加在当前聊天用户群首，方便查找
			MainPage2.updateChatAdapter(MainPage2.chat_user_ids);
		} else {// 说明之前有对话
			MainPage2.chat_user_ids = GenericUtil.orderToJsonArrayZero(
					MainPage2.chat_user_ids, user_id);
			MainPage2.msgHandle.sendEmptyMessage(MainPage2.UPDATE_CHAT_ADAPTER);// 通知MainPage2更新
		}
	}

	/**
	 * The "msg" value is the SpannableString object itself, not its text, so readers of these
	 * objects get the styled span back.
	 */
	public static JSONObject generateMessage(String from, SpannableString msg,
			String time) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("u_id", from);
			jsonObject.put("time", time);
			jsonObject.put("msg", msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * Returns a new array with userId first and the old entries after it. For example, [a,b] with
	 * c gives [c,a,b]. It does not check for duplicates, so callers check isExist first.
	 */
	public static JSONArray addToJsonArrayZero(JSONArray jsonArray,
			String userId) throws JSONException {
		JSONArray result = new JSONArray();
		result.put(userId);
		for (int i = 0; i < jsonArray.length(); i++) {
			result.put(jsonArray.getString(i));
		}
		return result;
	}

	/**
	 * Moves user_id to the front and keeps the others in order. For example, [a,b,c] with b finds
	 * index 1 and builds [b,a,c].
	 */
	public static JSONArray orderToJsonArrayZero(JSONArray user_ids,
			String user_id) throws JSONException {
		JSONArray result = new JSONArray();
		int i;
		int index = 0;
		for (i = 0; i < user_ids.length(); i++) {
			if (user_ids.getString(i).equals(user_id)) {
				index = i;
				break;
			}
		}

		result.put(user_id);
		for (i = 0; i < user_ids.length(); i++) {
			if (i != index) {
				result.put(user_ids.getString(i));
			}
		}
		return result;
	}

	/**
	 * Renames files of the form <base64(user_id)>_<n> in fileRoot so each one from index+1 to
	 * picCount moves down one number.
	 */
	public static void renamePicFile(String fileRoot, String user_id,
			int index, int picCount) {
		File file = new File(fileRoot);
		File[] files = file.listFiles();
		if (files.length > 0) {
			// For example, index 2 and picCount 5 give dif 3, which renames _3→_2, _4→_3 and
			// _5→_4. This closes the gap at index 2.
			int dif = picCount - index;
			for (int i = 0; i < dif; i++) {
				File picFile = new File(fileRoot + "/" + base64Encode(user_id)
						+ "_" + (index + 1 + i));
				LogUtil.logi(picFile.getPath());
				picFile.renameTo(new File(fileRoot + "/"
						+ base64Encode(user_id) + "_" + (index + i)));
			}
		}
	}

	/**
	 * A single encoder shared by every call, created once when the class loads.
	 */
	private static BASE64Encoder base64Encoder = null;
	static {
		base64Encoder = new BASE64Encoder();
	}

	private static String base64Encode(String input) {
		// String.getBytes() uses the platform default charset, so the file-name prefix depends on
		// it for non-ASCII ids.
		byte[] bytes = input.getBytes();
		return base64Encoder.encode(bytes);

	}

	/**
	 * Returns the position of the first element equal to user_id.
	 */
	public static int getJsonArrayIndex(JSONArray user_ids, String user_id)
			throws JSONException {
		int index = 0;
		for (int i = 0; i < user_ids.length(); i++) {
			if (user_id.equals(user_ids.getString(i))) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * The bitmap and flag reach ShowOnePicActivity through its static fields, not through Intent
	 * extras.
	 */
	public static void showOnePicture(Context context, Bitmap bitmap,
			boolean destory) {
		ShowOnePicActivity.bitmap = bitmap;
		Intent intent = new Intent(context, ShowOnePicActivity.class);
		context.startActivity(intent);
		ShowOnePicActivity.destory = destory;
	}

	/**
	 * Copies the array into a list, removes the entry at the index getJsonArrayIndex finds, and
	 * copies the rest into a new array. The input array is left unchanged.
	 */
	public static JSONArray deleteItem(JSONArray jsonArray, String userId)
			throws JSONException {
		int index = GenericUtil.getJsonArrayIndex(jsonArray, userId);
		List<String> all = new ArrayList<String>();
		for (int i = 0; i < jsonArray.length(); i++) {
			all.add(jsonArray.getString(i));
		}
		all.remove(index);
		JSONArray realArray = new JSONArray();
		for (int i = 0; i < all.size(); i++) {
			realArray.put(all.get(i));
		}
		return realArray;
	}

	/**
	 * The nickname is taken from the "gameId" field of the user's cached info. A JSONException is
	 * printed and leaves it null.
	 */
	public static void showNotificationStatus(String tickerText, String user_id,
			int id) {
		// 给Notification设置属性
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				APPEntryActivity.applicationContext);
		String nickname = null;
		try {
			nickname = UsersInformation.user_infos.get(user_id).getString(
					"gameId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The title is fixed and the body is nickname plus tickerText. The status-bar ticker comes
		// from MessageManager.tickerText, not from the parameter. DEFAULT_ALL turns on the default
		// sound, vibration and lights.
		Notification notification = builder.setContentTitle("您有新的信息")
				.setContentText(nickname + " " + tickerText)
				.setTicker(MessageManager.tickerText).setSmallIcon(R.mipmap.kaihei128)// 设置状态栏里面的图标（小图标）
				.setDefaults(Notification.DEFAULT_ALL).build(); // 获取构建好的Notification

		// Posting again with the same id replaces the shown notification instead of adding
		// another.
		MessageManager.nManager.notify(id, notification); // 发动通知
	}

	/**
	 * Requires an entry for user_id in UsersInformation.user_infos with a "thumbnail" field.
	 * Without the field, getString throws JSONException.
	 */
	public static void setThumbnail(final String user_id,SimpleDraweeView simpleDraweeView,
			final IMClient.UserHandler.Handler handler) throws JSONException {
		JSONObject infoJson = UsersInformation.user_infos.get(user_id);
		// A "false" thumbnail means no uploaded avatar, so the view shows the "gameIcon" URL if
		// there is one and otherwise stays unchanged.
		if (infoJson.getString("thumbnail").equals("false")) {
			if (!infoJson.isNull("gameIcon")) {
				Uri localUri = Uri.parse(infoJson.getString("gameIcon"));
				simpleDraweeView.setImageURI(localUri);
			}
		} else {// 说明已经上传过头像，先查看本地是否有缓存，有的话就先显示
			// An uploaded avatar that is already cached is shown straight from the local file.
			boolean isExist = UsersInformation.thumbnailExist(user_id);
			if (isExist) {
				simpleDraweeView.setImageURI(Uri.fromFile(new File(PicturesCacheManager.getCachedThumbnailPath(user_id))));
			} else {// 说明本地没有缓存
				JSONArray user_ids = new JSONArray();
				user_ids.put(user_id);
				// The view is tagged with the user id before the asynchronous download starts.
				simpleDraweeView.setTag(user_id);
				// When the download reports back, the caller's handler, if any, is called with
				// null arguments, so it must reload the image itself.
				FileManager.download(user_ids, new Handler() {
					@Override
					public void handle(JSONObject jsonObject, SocketChannel socketChannel) {
						if(handler!=null){
							handler.handle(null, null);
						}
					}
				});
			}
		}
	}
}
