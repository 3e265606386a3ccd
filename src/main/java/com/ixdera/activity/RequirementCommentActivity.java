/*
 * Shows one posted requirement with its poster's profile, its attached pictures and its comment
 * list, and lets the user add comments. onCreate reads the poster id and the requirement JSON from
 * the intent, fills the header through settting, then setAdapter fetches the comments and a pool
 * thread feeds them to the handler in growing batches. Network callbacks and pool threads do not
 * set list contents or avatars themselves; they post what codes to the handler, which applies them
 * on the main thread. The field data keeps comments in server order, while the shown list is that
 * order reversed, newest first.
 */
package com.ixdera.activity;

import IMClient.core.Client;
import IMClient.core.UserData;
import IMClient.managers.FileManager;
import IMClient.managers.RequirementManager;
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
import com.ixdera.adapter.CommentsAdapter;
import com.ixdera.adapter.UserInfoAdapter;
import com.ixdera.application.PicturesCacheManager;
import com.ixdera.application.UsersInformation;
import com.ixdera.fragments.MainPage2;

import java.io.File;
import java.nio.channels.SocketChannel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequirementCommentActivity extends FragmentActivity implements View.OnClickListener {

	private String user_id, member;
	private RelativeLayout rl_extra_requirement;
	private TextView tv_rank, tv_server, tv_gameId,
			tv_time, tv_commentCount, tv_requirement_content,
			tv_requirement_server, tv_requirement_rank,
			tv_requirement_sex, tv_requirement_extra, tv_no_comment,
			tv_person_chat;
	private SimpleDraweeView iv_thumbnail, iv_one, iv_two,
			iv_three, iv_four;
	private ImageView iv_sex;
	private Button btn_send;
	/**
	 * Message what codes read by handler: UPDATE_ADAPTER replaces the list contents,
	 * SHOW_THUMBNAIL fills one comment row's avatar, and setThumbnail fills the poster's avatar in
	 * the header.
	 */
	private final int UPDATE_ADAPTER = 0, SHOW_THUMBNAIL = 2,
			setThumbnail = 3;
	/**
	 * Comments in the order the server returned them; submitComment appends each new one at the
	 * end, and both setAdapter and submitComment read it back to front to build the shown list.
	 */
	private JSONArray data = new JSONArray();
	private EditText et_content;
	private static ListView lv_comments;
	private CommentsAdapter commentsAdapter;
	private JSONObject jsonRequire;
	private LinearLayout ll_pic_all, ll_pic_second;
	/**
	 * Starts at zero, is set to the fetched list length in setAdapter, and grows by one on each
	 * send or commentAdd call.
	 */
	private int commentCount = 0;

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
			// Key for this requirement's comments: poster id, an underscore, then the
			// requirement's time, e.g. poster 42 with time T gives "42_" + T. It stays null if the
			// requirement JSON fails to parse.
			member = user_id + "_" + time;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// settting runs after init so the view fields it writes are already bound; listeners and
		// the comment fetch come only after the header is filled.
		settting(jsonRequire, user_id);
		setListener();
		try {
			setAdapter();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// Picture names are read again on every click and stay null when the requirement has no
		// fileName entry.
		JSONArray fileNames = null;
		Intent intent = null;
		try {
			if (!jsonRequire.isNull("fileName")) {
				fileNames = jsonRequire.getJSONArray("fileName");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		switch (v.getId()) {
		case R.id.iv_thumbnail:
			intent = new Intent(this, MoreInfoActivity.class);
			intent.putExtra("u_id", user_id);
			startActivity(intent);
			break;
		case R.id.btn_send:
			// Commenting needs a bound game profile, i.e. a non-null, non-empty UserData.server;
			// otherwise only a toast is shown.
			if (UserData.server == null || UserData.server.equals("")) {
				ToastUtil.showTextInCenter(this, "请先绑定召唤师资料", Toast.LENGTH_LONG);
			} else {
				String text = et_content.getText().toString().trim();
				if (text.length() == 0) {
					ToastUtil.showTextInCenter(this, "发表的内容不能为空",
							Toast.LENGTH_SHORT);
					break;
				}
				// submitComment only queues its work on the pool, so the success toast, the
				// cleared box and the count bump happen before the send has run.
				submitComment(user_id, member, text, null, null);
				ToastUtil.showTextInCenter(this, "发表成功", Toast.LENGTH_SHORT);
				et_content.setText("");
				commentCount++;
				tv_commentCount.setText(commentCount + "条评论");
			}
			break;
		case R.id.iv_one:
			try {
				 // Each of the four picture views maps to the same index in fileNames, and the
				 // bitmap is decoded from the local requirement picture cache rather than
				 // downloaded.
				 Bitmap bitmap=BitmapFactory.decodeFile(PicturesCacheManager.getCachedRequirePath(fileNames.getString(0)));
					GenericUtil.showOnePicture(RequirementCommentActivity.this,bitmap,true);

			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case R.id.iv_two:
			try {
				 Bitmap bitmap=BitmapFactory.decodeFile(PicturesCacheManager.getCachedRequirePath(fileNames.getString(1)));
					GenericUtil.showOnePicture(RequirementCommentActivity.this,bitmap,true);

			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case R.id.iv_three:
			try {
				 Bitmap bitmap=BitmapFactory.decodeFile(PicturesCacheManager.getCachedRequirePath(fileNames.getString(2)));
					GenericUtil.showOnePicture(RequirementCommentActivity.this,bitmap,true);

			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case R.id.iv_four:
			try {
				 Bitmap bitmap=BitmapFactory.decodeFile(PicturesCacheManager.getCachedRequirePath(fileNames.getString(3)));
					GenericUtil.showOnePicture(RequirementCommentActivity.this,bitmap,true);

			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case R.id.tv_person_chat:
			// A failure while loading chat history is caught and printed, so the chat screen still
			// opens.
			try {
				MainPage2.loadChatMsg(user_id);
			} catch (Exception e) {
				e.printStackTrace();
			}
			intent = new Intent(this, ChatActivity.class);
			intent.putExtra("u_id", user_id);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * Asks the server for this requirement's comments by poster id and member key. An empty result
	 * shows the no-comment text; otherwise a pool thread runs initUserInfo for each comment and
	 * posts the list to the handler.
	 */
	private void setAdapter() throws JSONException {
		RequirementManager.getComments(user_id, member, new IMClient.UserHandler.Handler() {
			@Override
			public void handle(JSONObject jsonObject, SocketChannel socketChannel) {
				try {
					// If result is missing, the exception leaves data at its previous value, which
					// on first load is the empty array from construction.
					data = jsonObject.getJSONArray("result");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				LogUtil.logi("评论数量:" + data.length());
				// Only the field changes here; tv_commentCount keeps the count set in settting
				// until the next send or commentAdd writes it.
				commentCount = data.length();
				if (data.length() != 0) {
					
						Thread thread = new Thread() {
							@Override
							public void run() {
								JSONArray jsonArray = new JSONArray();
								// Walks the result from last to first so the newest comment comes
								// first. A copy of the growing array is sent after each item, so rows
								// appear one by one while user info loads.
								for (int i = 0; i < data.length(); i++) {
									try {
										Message message = Message.obtain();
										JSONObject jsonObject = data
												.getJSONObject(data.length() - i
														- 1);
										// initUserInfo runs on this pool thread, one comment at a
										// time, before the comment joins the batch.
										initUserInfo(jsonObject);
										jsonArray.put(jsonObject);
										message.obj = new JSONArray(jsonArray.toString());
										message.what = UPDATE_ADAPTER;
										handler.sendMessage(message);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						};
						Client.threadPool.submit(thread);
					
				} else {
					// This runs on the network thread, so the views are changed on the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							lv_comments.setVisibility(View.GONE);
							// 显示该回复暂无评论
							tv_no_comment.setVisibility(View.VISIBLE);
						}
					});
				}
			}
		});
	}

	/**
	 * Makes sure each comment's author has profile data and an avatar. When the author is absent
	 * from UsersInformation.user_infos, a new info object is built only from fields carried in the
	 * comment and handed to GetGameInfoUtil.initUserInfoNoThread. thumbnail and time are read
	 * before that branch because the avatar tag needs them in both cases.
	 */
	private void initUserInfo(JSONObject jsonObject) throws JSONException {
		// 初始化用户信息,thumbnail
		String user_id = jsonObject.getString("u_id");
		JSONObject infoJson = UsersInformation.user_infos.get(user_id);
			String thumbnail = jsonObject.getString("thumbnail");
			String time = jsonObject.getString("time");
			if (infoJson == null) {
				String gameId = jsonObject.getString("gameId");
				String server = jsonObject.getString("server");
				String sex = jsonObject.getString("u_sex");
				JSONObject newInfoJson = new JSONObject();
				newInfoJson.put("u_id", user_id);
				newInfoJson.put("gameId", gameId);
				newInfoJson.put("server", server);
				newInfoJson.put("u_sex", sex);
				newInfoJson.put("thumbnail", thumbnail);
				GetGameInfoUtil.initUserInfoNoThread(user_id, newInfoJson, null);
			}
			// The tag joins author id and comment time, e.g. id 42 with time T gives
			// "thumbnail_42" + T, so two comments by one author get distinct tags.
			String tag = "thumbnail_" + user_id + time;
			setThumbnail(thumbnail, user_id, tag);
	}

	/**
	 * 下载头像
	 */
	private void setThumbnail(String thumbnail, final String user_id,
			final String tag) throws JSONException {
		// A download starts only when the comment marks the author as having an avatar ("true")
		// and none is cached yet; in every other case nothing is done.
		if (thumbnail.equals("true")) {
			if (!UsersInformation.thumbnailExist(user_id)) {
				JSONArray user_ids = new JSONArray();
				user_ids.put(user_id);
				FileManager.download(user_ids,
						new IMClient.UserHandler.Handler() {
							@Override
							public void handle(JSONObject jsonObject,
									SocketChannel socketChannel) {
								Message message = Message.obtain();
								// The row is looked up by tag when the download callback fires; if
								// no row with that tag is in the list at that moment,
								// findViewWithTag returns null and no message is sent.
								SimpleDraweeView simpleDraweeView = (SimpleDraweeView)lv_comments
										.findViewWithTag(tag);
								if (simpleDraweeView != null) {
									message.what = SHOW_THUMBNAIL;
									message.obj = simpleDraweeView;
									Bundle bundle = new Bundle();
									bundle.putString("u_id", user_id);
									message.setData(bundle);
									handler.sendMessage(message);
								}
							}
						});
			}
		}
	}
	/**
	 * Fills the header from two sources: pictures, requirement text and filters from require, and
	 * rank, server, game id and sex from the poster's cached entry in UsersInformation.user_infos.
	 * A JSONException at any step stops the rest of the header from being filled.
	 */
	public void settting(JSONObject require, String poster_id) {
		JSONObject jsonObject = UsersInformation.user_infos.get(poster_id);
		try {
			if(!require.isNull("fileName")){
				if(require.getJSONArray("fileName").length()>0){
			ll_pic_all.setVisibility(View.VISIBLE);
			JSONArray fileNames = require.getJSONArray("fileName");
			if (fileNames.length() > 0) {
				ll_pic_all.setVisibility(View.VISIBLE);
				String path1 = PicturesCacheManager
						.getCachedRequirePath(fileNames.getString(0));
				iv_one.setImageURI(Uri.fromFile(new File(path1)));
				// One picture uses only iv_one; two add iv_two in the first row; three or four
				// also show the second row. Lengths above four match no case, so only the first
				// picture is shown then.
				switch (fileNames.length()) {
				case 2:
					String path2 = PicturesCacheManager
							.getCachedRequirePath(fileNames.getString(1));
					iv_two.setImageURI(Uri.fromFile(new File(path2)));
					break;
				case 3:
					ll_pic_second.setVisibility(View.VISIBLE);
					String path22 = PicturesCacheManager
							.getCachedRequirePath(fileNames.getString(1));
					iv_two.setImageURI(Uri.fromFile(new File(path22)));
					String pat23 = PicturesCacheManager
							.getCachedRequirePath(fileNames.getString(2));
					iv_three.setImageURI(Uri.fromFile(new File(pat23)));
					break;
				case 4:
					ll_pic_second.setVisibility(View.VISIBLE);
					String path222 = PicturesCacheManager
							.getCachedRequirePath(fileNames.getString(1));
					iv_two.setImageURI(Uri.fromFile(new File(path222)));
					String pat233 = PicturesCacheManager
							.getCachedRequirePath(fileNames.getString(2));
					iv_three.setImageURI(Uri.fromFile(new File(pat233)));
					String pat2333 = PicturesCacheManager
							.getCachedRequirePath(fileNames.getString(3));
					iv_four.setImageURI(Uri.fromFile(new File(pat2333)));
					break;
				}
			}
				}
			}
			// The callback posts setThumbnail so the header avatar is reloaded from the cache on
			// the main thread.
			GenericUtil.setThumbnail(poster_id,iv_thumbnail, new IMClient.UserHandler.Handler() {
				@Override
				public void handle(JSONObject jsonObject, SocketChannel socketChannel) {
					handler.sendEmptyMessage(setThumbnail);
				}
			});
			// 将等级换成荣耀段位
			String level = jsonObject.getString("level");
			// At level 30 the text is rank followed by rankDetail; any other level shows the
			// number with a level suffix, e.g. 12 becomes "12级".
			if (level.equals("30")) {
				tv_rank.setText(jsonObject.getString("rank")
						+ jsonObject.getString("rankDetail"));
			} else {
				tv_rank.setText(level + "级");
			}
			String gameId = jsonObject.getString("gameId");
			tv_server.setText(jsonObject.getString("server"));
			tv_gameId.setText(gameId);
			UserInfoAdapter.setSexIcon(iv_sex,
					jsonObject.getString("u_sex"));

			tv_requirement_content.setText(require
					.getString(ReleaseRequirementActivity.Fields.content));
			String server = require
					.getString(ReleaseRequirementActivity.Fields.server);
			String rank = require
					.getString(ReleaseRequirementActivity.Fields.rank);
			String sex = require
					.getString(ReleaseRequirementActivity.Fields.sex);
			String time = require
					.getString(ReleaseRequirementActivity.Fields.time);
			// This local count shadows the field of the same name, so the field is left unchanged
			// here.
			int commentCount = 0;
			if (!require.isNull("commentCount")) {
				commentCount = require.getInt("commentCount");
			}
			tv_commentCount.setText(String.valueOf(commentCount) + "条评论");
			// When all three filters carry the no-requirement value, that text is shown once, in
			// the server view; otherwise only filters with a real value are written and the other
			// views keep their layout text.
			if (server.equals("无要求") && rank.equals("无要求")
					&& sex.equals("无要求")) {
				tv_requirement_server.setText(server);
			} else {
				if (!server.equals("无要求")) {
					tv_requirement_server.setText(server);
				}
				if (!rank.equals("无要求")) {
					tv_requirement_rank.setText(rank);
				}
				if (!sex.equals("无要求")) {
					tv_requirement_sex.setText(sex);
				}
			}
			String extra = require
					.getString(ReleaseRequirementActivity.Fields.extraRequire);
			// The whole extra-requirement row is hidden when it holds the no-requirement-at-all
			// value.
			if (extra.equals("无任何要求")) {
				rl_extra_requirement.setVisibility(View.GONE);
			} else {
				tv_requirement_extra.setText(extra);
			}
			// time is read by fixed positions: characters 4–5 month, 6–7 day, 9–10 hour, 11–12
			// minute, so it must be at least 13 characters long or substring throws. A month of
			// "03" is shown as "3", while the day keeps its leading zero.
			String month = time.substring(4, 6);
			String day = time.substring(6, 8);
			String hour = time.substring(9, 11);
			String min = time.substring(11, 13);
			if (month.substring(0, 1).equals("0")) {
				month = month.substring(1, 2);
			}
			tv_time.setText(month + "月" + day + "日" + "  " + hour + ":" + min);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	private void setListener() {
		btn_send.setOnClickListener(this);
		tv_person_chat.setOnClickListener(this);
		iv_thumbnail.setOnClickListener(this);
		iv_one.setOnClickListener(this);
		iv_three.setOnClickListener(this);
		iv_two.setOnClickListener(this);
		iv_four.setOnClickListener(this);
	}

	/**
	 * Main-thread receiver for the pool threads and network callbacks; each what code names one
	 * view update.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data;
			switch (msg.what) {
			case UPDATE_ADAPTER:
				tv_no_comment.setVisibility(View.GONE);
				if (lv_comments.getVisibility() == View.GONE) {
					lv_comments.setVisibility(View.VISIBLE);
					tv_no_comment.setVisibility(View.GONE);
				}
				// 创建adapter
				if (commentsAdapter == null) {
					commentsAdapter = new CommentsAdapter((JSONArray) msg.obj,
							RequirementCommentActivity.this, lv_comments);
					lv_comments.setAdapter(commentsAdapter);
				} else {
					commentsAdapter.setData((JSONArray) msg.obj);
					commentsAdapter.notifyDataSetChanged();
				}
				break;
			case SHOW_THUMBNAIL:
				SimpleDraweeView simpleDraweeView = (SimpleDraweeView) msg.obj;
				data = msg.getData();
				String user_id = data.getString("u_id");
				// The avatar is loaded from the cached thumbnail path of the user id that the
				// download callback put in the message bundle.
				simpleDraweeView.setImageURI(Uri
						.fromFile(new File(PicturesCacheManager
								.getCachedThumbnailPath(user_id))));
				break;
			case setThumbnail:
				// This shows the cached avatar of the publisher.
				iv_thumbnail.setImageURI(Uri.fromFile(new File(PicturesCacheManager
						.getCachedThumbnailPath(RequirementCommentActivity.this.user_id))));
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Builds the comment, adds it to the end of the local list (kept in server order) and at the
	 * front of the shown list so newest stays first, sends it, then refreshes the list.
	 */
	public void submitComment(final String user_id, final String member,
			final String text, final String answered, final String answeredText) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				// Network time formatted as month, day and clock, with a leading month zero
				// dropped, e.g. "03月…" becomes "3月…".
				String time = DataUtil.getCurrentNetTime("MM月dd日 HH:mm");
				if (time.substring(0, 1).equals("0")) {
					time = time.substring(1, time.length());
				}
				JSONObject jsonObject = null;
				try {
					jsonObject = getSubmitJson(text, time, answered,
							answeredText);
					JSONArray newData = new JSONArray();
					// With data [A, B], newData becomes [new, B, A] and data then becomes [A, B,
					// new]; newData is built before the append so the new comment is not listed
					// twice.
					newData.put(0, jsonObject);
					for (int i = 0; i < data.length(); i++) {
						newData.put(i + 1, data.getJSONObject(data.length() - i - 1));
					}
					data.put(jsonObject);
					RequirementManager.submitComment(user_id, member, jsonObject);
					Message message = Message.obtain();
					message.what = UPDATE_ADAPTER;
					message.obj = newData;
					handler.sendMessage(message);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			};
		};
		Client.threadPool.submit(thread);
	}

	/**
	 * 获取发布评论命令
	 */
	private JSONObject getSubmitJson(String text, String time,
			String answeredID, String answeredText) throws JSONException {
		// The comment carries the sender's own profile fields from UserData, the same keys
		// initUserInfo reads back for each author. "to" and "answeredText" are added only when
		// answeredID is non-null, and the send button in this class always passes null.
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

	/**
	 * 初始化ui控件
	 */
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

	public String getMember() {
		return member;
	}

	/**
	 * Adds one to the shown comment count, the same update the send button performs after queueing
	 * a comment.
	 */
	public void commentAdd() {
		commentCount++;
		tv_commentCount.setText(commentCount + "条评论");
	}

	public String getUser_id() {
		return user_id;
	}
}
