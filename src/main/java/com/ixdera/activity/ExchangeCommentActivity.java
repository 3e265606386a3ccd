/*
 * Shows one posted requirement with its author's profile, pictures and comment thread, and lets
 * the user comment, open pictures, view the author's profile or start a chat. onCreate reads the
 * author id and requirement JSON from the intent, binds views, fills the header through settting,
 * and then fetches comments with setAdapter. Network callbacks and pool threads never touch views
 * directly: they post messages to the handler, which updates the list and thumbnails on the main
 * thread. The data array holds the fetched comments oldest first and is read from pool threads by
 * both setAdapter and submitComment.
 */
package com.ixdera.activity;

import IMClient.core.Client;
import IMClient.core.UserData;
import IMClient.managers.ExchangeManager;
import IMClient.managers.FileManager;
import IMClient.util.DataUtil;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ixdera.R;
import com.ixdera.Util.GenericUtil;
import com.ixdera.Util.GetGameInfoUtil;
import com.ixdera.Util.LogUtil;
import com.ixdera.Util.ToastUtil;
import com.ixdera.adapter.ExchangeCommentsAdapter;
import com.ixdera.adapter.UserInfoAdapter;
import com.ixdera.application.PicturesCacheManager;
import com.ixdera.application.UsersInformation;
import com.ixdera.fragments.MainPage2;

import java.io.File;
import java.nio.channels.SocketChannel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeCommentActivity extends FragmentActivity implements
		View.OnClickListener {
	/**
	 * Message codes for handler; each case in handleMessage matches one of these values.
	 */
	private final int UPDATE_ADAPTER = 0;
	private final int SHOW_THUMBNAIL = 2;
	private final int setThumbnail = 3;
	private SimpleDraweeView iv_thumbnail;
	private TextView tv_rank;
	private ImageView iv_sex;
	private TextView tv_server;
	private TextView tv_gameId;
	private TextView tv_time;
	private TextView tv_commentCount;
	private TextView tv_requirement_content;
	private TextView tv_requirement_server;
	private TextView tv_requirement_rank;
	private TextView tv_requirement_sex;
	private TextView tv_requirement_extra;
	private RelativeLayout rl_extra_requirement;
	private SimpleDraweeView iv_one, iv_two, iv_three, iv_four;
	private Button btn_send;
	private EditText et_content;
	private static ListView lv_comments;
	private TextView tv_no_comment;
	private TextView tv_person_chat;
	private ExchangeCommentsAdapter commentsAdapter;
	/**
	 * Id of the requirement's author, taken from the intent's "u_id" extra.
	 */
	private String user_id;
	/**
	 * Fetched comments in server order; the UI shows them reversed, newest first.
	 */
	private JSONArray data = new JSONArray();
	/**
	 * Comment count shown in the label after sending; setAdapter's callback sets it to the fetched
	 * size and each send or commentAdd adds one.
	 */
	private int commentCount = 0;
	/**
	 * Key of this requirement's comment thread, built in onCreate as author id, "_", then the
	 * requirement's time, and passed to ExchangeManager for both fetching and submitting.
	 */
	private String member;
	private JSONObject jsonRequire;
	private LinearLayout ll_pic_all, ll_pic_second;

	// 负责更新列表与更新评论图像
	private Handler handler = new Handler() {
		// Runs on the main thread, so every view change requested from callbacks and pool threads
		// happens here.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case UPDATE_ADAPTER:
				tv_no_comment.setVisibility(View.GONE);
				if (lv_comments.getVisibility() == View.GONE) {
					lv_comments.setVisibility(View.VISIBLE);
					tv_no_comment.setVisibility(View.GONE);
				}
				// The adapter is created on the first update only; later updates replace its data
				// and refresh the list.
				if (commentsAdapter == null) {
					commentsAdapter = new ExchangeCommentsAdapter(
							(JSONArray) msg.obj, ExchangeCommentActivity.this,
							lv_comments);
					lv_comments.setAdapter(commentsAdapter);
				} else {
					commentsAdapter.setData((JSONArray) msg.obj);
					commentsAdapter.notifyDataSetChanged();
				}
				break;
			case SHOW_THUMBNAIL: {
				// The target view and user id come with the message, because the download callback
				// found the row view by its tag.
				SimpleDraweeView iv_thumbnail = (SimpleDraweeView) msg.obj;
				String user_id = msg.getData().getString("u_id");
				iv_thumbnail
						.setImageURI(Uri.fromFile(new File(PicturesCacheManager
								.getCachedThumbnailPath(user_id))));
				break;
			}
			case setThumbnail:
				// Uses the header view and the author's id, posted when the author's thumbnail
				// callback fires.
				iv_thumbnail.setImageURI(Uri.fromFile(new File(PicturesCacheManager
						.getCachedThumbnailPath(user_id))));
				break;
			default:
				break;
			}
		};
	};

	// 初始化
	private void init() {
		iv_thumbnail = (SimpleDraweeView) findViewById(R.id.iv_thumbnail);
		tv_rank = (TextView) findViewById(R.id.tv_rank);
		iv_sex = (ImageView) findViewById(R.id.iv_sex);
		tv_server = (TextView) findViewById(R.id.tv_server);
		tv_gameId = (TextView) findViewById(R.id.tv_gameId);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_commentCount = (TextView) findViewById(R.id.tv_commentCount);
		tv_requirement_content = (TextView) findViewById(R.id.tv_requirement_content);
		tv_requirement_server = (TextView) findViewById(R.id.tv_requirement_server);
		tv_requirement_rank = (TextView) findViewById(R.id.tv_requirement_rank);
		tv_requirement_sex = (TextView) findViewById(R.id.tv_requirement_sex);
		tv_requirement_extra = (TextView) findViewById(R.id.tv_requirement_extra);
		rl_extra_requirement = (RelativeLayout) findViewById(R.id.rl_extra_requirement);
		btn_send = (Button) findViewById(R.id.btn_send);
		et_content = (EditText) findViewById(R.id.et_content);
		lv_comments = (ListView) findViewById(R.id.lv_comments);
		tv_no_comment = (TextView) findViewById(R.id.tv_no_comment);
		tv_person_chat = (TextView) findViewById(R.id.tv_person_chat);
		iv_one = (SimpleDraweeView) findViewById(R.id.iv_one);
		iv_two = (SimpleDraweeView) findViewById(R.id.iv_two);
		iv_three = (SimpleDraweeView) findViewById(R.id.iv_three);
		iv_four = (SimpleDraweeView) findViewById(R.id.iv_four);
		ll_pic_all = (LinearLayout) findViewById(R.id.ll_pic_all);
		ll_pic_second = (LinearLayout) findViewById(R.id.ll_pic_second);
	}

	// 设置内容
	public void settting(JSONObject require, String require_user_id) {
		JSONObject jsonObject = UsersInformation.user_infos.get(require_user_id);
		try {
			if (!require.isNull("fileName")) {
				if(require.getJSONArray("fileName").length() > 0){
					ll_pic_all.setVisibility(View.VISIBLE);
					JSONArray fileNames = require
							.getJSONArray("fileName");
					if (fileNames.length() > 0) {
						ll_pic_all.setVisibility(View.VISIBLE);
						String path = PicturesCacheManager
								.getCachedRequirePath(fileNames.getString(0));
						iv_one.setImageURI(Uri.fromFile(new File(path)));
						// The first picture is always shown; ll_pic_second is shown only for 3 or
						// 4 pictures, 2 fills iv_two alone, and 1 or more than 4 show just the
						// first.
						switch (fileNames.length()) {
						case 4:
							ll_pic_second.setVisibility(View.VISIBLE);
							path = PicturesCacheManager
									.getCachedRequirePath(fileNames.getString(1));
							iv_two.setImageURI(Uri
									.fromFile(new File(path)));
							path = PicturesCacheManager
									.getCachedRequirePath(fileNames.getString(2));
							iv_three.setImageURI(Uri.fromFile(new File(path)));
							path = PicturesCacheManager
									.getCachedRequirePath(fileNames.getString(3));
							iv_four.setImageURI(Uri
									.fromFile(new File(path)));
							break;
						case 3:
							ll_pic_second.setVisibility(View.VISIBLE);
							path = PicturesCacheManager
									.getCachedRequirePath(fileNames.getString(1));
							iv_two.setImageURI(Uri.fromFile(new File(path)));
							path = PicturesCacheManager
									.getCachedRequirePath(fileNames.getString(2));
							iv_three.setImageURI(Uri.fromFile(new File(path)));
							break;
						case 2:
							path = PicturesCacheManager
									.getCachedRequirePath(fileNames.getString(1));
							iv_two.setImageURI(Uri.fromFile(new File(path)));
							break;
						default:
							break;
						}
					}
				}
			}
			// The callback may run off the main thread, so it only posts setThumbnail for the
			// handler to load the cached file.
			GenericUtil.setThumbnail(require_user_id, iv_thumbnail,
					new IMClient.UserHandler.Handler() {
						public void handle(JSONObject msg,
								SocketChannel socketChannel) {
							handler.sendEmptyMessage(setThumbnail);
						};
					});
			String level = jsonObject.getString("level");
			// Level "30" shows rank plus rankDetail; any other level shows as the number followed
			// by 级, e.g. "12" becomes "12级".
			if (level.equals("30")) {
				tv_rank.setText(jsonObject.getString("rank")
						+ jsonObject.getString("rankDetail"));
			} else {
				tv_rank.setText(level + "级");
			}
			String gameId = jsonObject.getString("gameId");
			tv_server.setText(jsonObject.getString("server"));
			tv_gameId.setText(gameId);
			UserInfoAdapter.setSexIcon(iv_sex, jsonObject.getString("u_sex"));

			tv_requirement_content.setText(require
					.getString(ReleaseRequirementActivity.Fields.content));
			String time = require
					.getString(ReleaseRequirementActivity.Fields.time);
			// This local count only feeds the label here; the field commentCount is set later from
			// the fetched comments.
			int commentCount = 0;
			if (!require.isNull("commentCount")) {
				commentCount = require.getInt("commentCount");
			}
			tv_commentCount.setText(String.valueOf(commentCount) + "条评论");

			rl_extra_requirement.setVisibility(View.GONE);

			// Reads fixed positions of the time string: characters 4–5 month, 6–7 day, 9–10 hour,
			// 11–12 minute. A month of "03" is shown as "3", while "11" stays.
			String month = time.substring(4, 6);
			String day = time.substring(6, 8);
			String hour = time.substring(9, 11);
			String min = time.substring(11, 13);
			if (month.substring(0, 1).equals("0")) {
				month = month.substring(1, 2);
			}
			tv_time.setText(month + "月" + day + "日" + "  " + hour + ":" + min);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 点击事件
	@Override
	public void onClick(View v) {
		// The picture list is read again on each click, so the iv_one to iv_four cases index into
		// the current requirement's fileName array.
		JSONArray fileNames = null;
		try {
			if(!jsonRequire.isNull("fileName")){
				fileNames  = jsonRequire.getJSONArray("fileName");
			}
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		switch (v.getId()) {
		case R.id.iv_thumbnail:
			Intent infoIntent = new Intent(this,MoreInfoActivity.class);
			infoIntent.putExtra("u_id", user_id);
			startActivity(infoIntent);
			break;
		case R.id.btn_send:
			// Commenting needs a bound profile, checked as a non-empty UserData.server.
			if (UserData.server == null || UserData.server.equals("")) {
				ToastUtil.showTextInCenter(
						ExchangeCommentActivity.this,
						"请先绑定召唤师资料", Toast.LENGTH_LONG);
				return;
			}
			String text = et_content.getText().toString().trim();
			if (text.length() == 0) {
				ToastUtil.showTextInCenter(this, "发表的内容不能为空", Toast.LENGTH_SHORT);
				return;
			}
			// The submit runs on the thread pool, so the success toast, cleared input and bumped
			// count happen before the upload is done.
			submitComment(user_id, member, text, null, null);
			ToastUtil.showTextInCenter(this, "发表成功", Toast.LENGTH_SHORT);
			et_content.setText("");
			commentCount++;
			tv_commentCount.setText(commentCount + "条评论");
			break;
		case R.id.iv_one:
			try {
				Bitmap bitmap = BitmapFactory.decodeFile(PicturesCacheManager
						.getCachedRequirePath(fileNames.getString(0)));
				GenericUtil.showOnePicture(this, bitmap, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			break;
		case R.id.iv_two:
			try {
				Bitmap bitmap = BitmapFactory.decodeFile(PicturesCacheManager
						.getCachedRequirePath(fileNames.getString(1)));
				GenericUtil.showOnePicture(this, bitmap, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case R.id.iv_three:
			try {
				Bitmap bitmap = BitmapFactory.decodeFile(PicturesCacheManager
						.getCachedRequirePath(fileNames.getString(2)));
				GenericUtil.showOnePicture(this, bitmap, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case R.id.iv_four:
			try {
				Bitmap bitmap = BitmapFactory.decodeFile(PicturesCacheManager
						.getCachedRequirePath(fileNames.getString(3)));
				GenericUtil.showOnePicture(this, bitmap, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case R.id.tv_person_chat:
			// A failure while loading chat messages is only printed; the chat screen opens anyway.
			try {
				// 加载聊天消息
				MainPage2.loadChatMsg(user_id);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Intent intent = new Intent(this, ChatActivity.class);
			intent.putExtra("u_id", user_id);
			startActivity(intent);
			break;
		default:
			break;
		}

	}

	// 设置Adapter
	private void setAdapter() throws JSONException {
		IMClient.UserHandler.Handler handle = new IMClient.UserHandler.Handler() {
			public void handle(JSONObject msg, SocketChannel socketChannel) {
				try {
					// If "result" is missing, data keeps its previous array and the count below
					// reflects that.
					data = msg.getJSONArray("result");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				LogUtil.logi("评论数量:" + data.length());
				commentCount = data.length();
				if (data.length() != 0) {
					// Walks data from the end so the newest comment comes first, posting one
					// update per comment with a copy of the list so far; for data [a, b, c] the
					// list receives [c], [c, b], then [c, b, a].
					Thread thread = new Thread() {
						public void run() {
							JSONArray jsonArray = new JSONArray();
							for (int i = 0; i < data.length(); i++) {
								try {
									Message message = Message.obtain();
									JSONObject commentJson = data
											.getJSONObject(data.length() - i
													- 1);
									initUserInfo(commentJson);
									jsonArray.put(commentJson);
									// Copying through toString gives the main thread a snapshot
									// that later puts on jsonArray do not change.
									message.obj = new JSONArray(jsonArray.toString());// 减法：将最近的评论放到数组前面显示
									message.what = UPDATE_ADAPTER;
									handler.sendMessage(message);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						};
					};
					Client.threadPool.submit(thread);
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							lv_comments.setVisibility(View.GONE);
							tv_no_comment.setVisibility(View.VISIBLE);
						}
					});
				}
			}
		};
		ExchangeManager.getComments(user_id, member, handle);
	}

	// 获得User信息
	private void initUserInfo(JSONObject jsonObject) throws JSONException {
		final String user_id = jsonObject.getString("u_id");
		JSONObject infoJson = UsersInformation.user_infos.get(user_id);
		final String thumbnail = jsonObject.getString("thumbnail");
		final String time = jsonObject.getString("time");
		if (infoJson == null) {
			String gameId = jsonObject.getString("gameId");
			String server = jsonObject.getString("server");
			String sex = jsonObject.getString("u_sex");
			JSONObject userInfoJson = new JSONObject();
			userInfoJson.put("u_id", user_id);
			userInfoJson.put("gameId", gameId);
			userInfoJson.put("server", server);
			userInfoJson.put("u_sex", sex);
			userInfoJson.put("thumbnail", thumbnail);
			GetGameInfoUtil.initUserInfoNoThread(user_id, userInfoJson,null);
		}
		// The download callback finds the row's image view in lv_comments by this tag, built from
		// user id and comment time; if no row view carries it, nothing is shown.
		final String tag = "thumbnail_" + user_id + time;
		setThumbnail(thumbnail, user_id, tag);
	}

	// 获得头像
	private void setThumbnail(String thumbnail, final String user_id,
			final String tag) throws JSONException {
		// Downloads only when the comment says the user has a thumbnail and it is not already
		// stored locally.
		if (thumbnail.equals("true")) {
			if (!UsersInformation.thumbnailExist(user_id)) {
				JSONArray user_ids = new JSONArray();
				user_ids.put(user_id);
				IMClient.UserHandler.Handler handler = new IMClient.UserHandler.Handler() {

					@Override
					public void handle(JSONObject msg,
							SocketChannel socketChannel) {
						Message message = Message.obtain();
						SimpleDraweeView iv_thumbnail = (SimpleDraweeView) lv_comments
								.findViewWithTag(tag);
						if (iv_thumbnail != null) {
							message.what = SHOW_THUMBNAIL;
							message.obj = iv_thumbnail;
							Bundle bundle = new Bundle();
							bundle.putString("u_id", user_id);
							message.setData(bundle);
							ExchangeCommentActivity.this.handler
									.sendMessage(message);
						}
					}
				};
				FileManager.download(user_ids, handler);
			}
		}
	}

	// 设置监听
	private void setListener() {
		btn_send.setOnClickListener(this);
		tv_person_chat.setOnClickListener(this);
		iv_thumbnail.setOnClickListener(this);
		iv_one.setOnClickListener(this);
		iv_three.setOnClickListener(this);
		iv_two.setOnClickListener(this);
		iv_four.setOnClickListener(this);
	}

	// 上传评论
	public void submitComment(final String user_id, final String member,
			final String text, final String answered, final String answeredText) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				String time = DataUtil.getCurrentNetTime("MM月dd日 HH:mm");
				// Drops a leading zero from the month, e.g. "03月05日 09:30" becomes "3月05日 09:30".
				if (time.substring(0, 1).equals("0")) {
					time = time.substring(1, time.length());
				}
				try {
					JSONObject jsonObject = getSubmitJson(text, time, answered,
							answeredText);
					JSONArray newData = new JSONArray();
					newData.put(0, jsonObject);
					// For data [a, b] and new comment n, newData becomes [n, b, a].
					for (int i = 0; i < data.length(); i++) {
						newData.put(i + 1, data.getJSONObject(data.length() - i - 1));
					}
					// Appending keeps data in oldest-first order, the same order setAdapter
					// reverses.
					data.put(jsonObject);
					ExchangeManager.submitComment(user_id, member, jsonObject);
					Message message = Message.obtain();
					message.what = UPDATE_ADAPTER;
					message.obj = newData;
					handler.sendMessage(message);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		Client.threadPool.submit(thread);

	}

	/**
	 * Fills the comment with the signed-in user's details from UserData; "to" and "answeredText"
	 * are set only when answeredID is non-null, so the send button's comments carry neither.
	 */
	private JSONObject getSubmitJson(String text, String time,
			String answeredID, String answeredText) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("u_id", UserData.user_id);
		jsonObject.put("server", UserData.server);
		jsonObject.put("gameId", UserData.gameId);
		jsonObject.put("u_sex", UserData.user_sex);
		jsonObject.put("thumbnail", UserData.thumbnail);
		jsonObject.put("time", time);
		jsonObject.put("value", text);
		if (answeredID != null) {
			jsonObject.put("to", answeredID);
			jsonObject.put("answeredText", answeredText);
		}
		return jsonObject;
	}

	public String getMember() {
		return member;
	}

	/**
	 * Lets other code raise the count label by one without a new fetch.
	 */
	public void commentAdd() {
		commentCount++;
		tv_commentCount.setText(commentCount + "条评论");
	}

	/**
	 * The order matters: views must exist before settting fills them, and member must be built
	 * before setAdapter fetches with it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.require_comment);
		Intent intent = getIntent();
		init();
		user_id = intent.getStringExtra("u_id");
		try {
			jsonRequire = new JSONObject(intent.getStringExtra("require"));
			String time = jsonRequire
					.getString(ReleaseRequirementActivity.Fields.time);
			member = user_id + "_" + time;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		settting(jsonRequire, user_id);
		setListener();
		try {
			setAdapter();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getUser_id() {
		return user_id;
	}
}
