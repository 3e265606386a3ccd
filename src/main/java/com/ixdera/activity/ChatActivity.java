/*
 * Shows the chat screen for one friend, whose id arrives in the "u_id" intent extra and is kept in
 * static fields that other classes can read. The friend's message list in
 * UsersInformation.user_chat_msg is bound to a ChatAdapter, and the list is kept scrolled to its
 * last entry. Text sends, incoming messages and pull-down history reads all end by posting to
 * chatHandler, which refreshes the adapter on the main thread. The emoji panel, the extras panel
 * and the soft keyboard are shown one at a time, tracked by EMOJI_SHOW, EXTRA_SHOW and
 * keyboardShow. Gallery and camera pictures are compressed or copied on Client.threadPool, then
 * queued as picture messages.
 */
package com.ixdera.activity;

import IMClient.core.Client;
import IMClient.util.DataUtil;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdera.R;
import com.ixdera.Util.CompressUtil;
import com.ixdera.Util.ControlerUtil;
import com.ixdera.Util.DeviceInfo;
import com.ixdera.Util.FileUtil;
import com.ixdera.Util.GenericUtil;
import com.ixdera.Util.KeyBoardUtil;
import com.ixdera.Util.LogUtil;
import com.ixdera.Util.PictureUtil;
import com.ixdera.Util.ScreenUtil;
import com.ixdera.Util.ToastUtil;
import com.ixdera.adapter.ChatAdapter;
import com.ixdera.application.AppManager;
import com.ixdera.application.PicturesCacheManager;
import com.ixdera.application.UsersInformation;
import com.ixdera.chatMessage.MessageManager;
import com.ixdera.chatMessage.MessageRecoder;
import com.ixdera.chatMessage.OutChatMsgQueue;
import com.ixdera.chatMessage.OutChatMsgQueueHandler;
import com.ixdera.customView.RefreshLinearLaout;
import com.ixdera.customView.SizeChangedListenerLinear;
import com.ixdera.fragments.GenealFragEmoji;
import com.ixdera.fragments.LoadingFragment;
import com.ixdera.fragments.MainPage2;
import com.ixdera.fragments.PictureSelectFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends FragmentActivity implements
		View.OnClickListener, PictureSelectFragment.PictureSelector {
	private ChatAdapter chatAdapter = null;
	// user_id:好友的账号(即好友id)
	public static String user_id = null;

	/**
	 * ll_emoji_height is computed once, when the class loads; with DeviceInfo.sHeight at 1920 it
	 * is 480 pixels. It is used both as the panel height and as the amount the list shrinks when a
	 * panel opens.
	 */
	public static int ll_bottomHegiht;
	// 该id表示当前正在与本用户聊天的好友id
	public static String current_id = null;
	// chatActivity是否还存活
	public static boolean on = false;

	private RefreshLinearLaout ll_chat = null;
	private SizeChangedListenerLinear ll_bottom = null;

	private LinearLayout ll_extras = null;
	private LinearLayout ll_emoji = null;
	private LinearLayout ll_camera = null;
	private LinearLayout ll_audio = null;
	private LinearLayout ll_openGalary;

	private SizeChangedListenerLinear ll_root = null;

	private RelativeLayout rl_emoji = null;
	private RelativeLayout rl_plus = null;
	private RelativeLayout rl_header = null;

	private Button btn_send = null;
	public static EditText et_content = null;
	public static ListView lv_chatContent = null;
	public static Context mContext = null;

	// 记录lv_chatContent展示控件的初始高度，高度变化后，可以将高度恢复为初始值
	private int lv_chatContentHeight = 0;
	private TextView tv_user_nickname = null;
	// 根据这三个值，显示和隐藏 表情或更多项
	private static boolean EMOJI_SHOW = false;
	private static boolean EXTRA_SHOW = false;
	private boolean keyboardShow = false;
	// 表情布局显示表情页需要的高度
	public static int ll_emoji_height = DeviceInfo.sHeight / 4;
	// 软键盘高度
	private int keyboardHeight = 0;
	// 状态栏的高度
	private int  StatusHeight;
	
	/**
	 * These what codes are the cases handled by chatHandler; UPDATA_OFFLINE_MESSAGE and
	 * EditChangeView are public so other classes can use the same codes.
	 */
	private static final int UPDATE_ADAPTER = 1;
	private static final int KEYBOARD_SHOW = 2;
	private static final int KEYBOARD_HIDE = 3;
	public static final int EditChangeView = 6;
	public static final int UPDATA_OFFLINE_MESSAGE = 7;
	private static final int SHOW_NO_MORE_CHAT_INFO = 8;

	// 表情总数
	private static int totalEmoji = 45;

	private FragmentManager fm = null;
	private FragmentTransaction ft = null;
	
	public static LoadingFragment videoLoadingFragment = null; 

	// 每次读取聊天消息的个数
	private int eachReadCount = 5;

	/**
	 * Every message this screen puts on OutChatMsgQueue passes this handler, so each queued send
	 * leads to an UPDATE_ADAPTER refresh.
	 */
	private ActivityOutMsgHandler msgOutHandler = new ActivityOutMsgHandler();

	// ---------------图片相关------------------//
	// 打开系统相册
	@Override
	public void openPhoto(PictureSelectFragment pictureSelectFragment) {
		pictureSelectFragment.dismiss();
		Intent intent = PictureUtil.getBigPictureIntent(AppManager.imageUri);
		// Request code 0 is handled in onActivityResult as a gallery pick.
		startActivityForResult(intent, 0);
	}

	// 拍摄新照片
	@Override
	public void openCamera(PictureSelectFragment pictureSelectFragment) {
		pictureSelectFragment.dismiss();
		// 拍照后，根据intent，就可以直接将拍照数据存储到imageUri的路径下
		Intent intent = PictureUtil.getCameraIntent(AppManager.imageUri);
		// Request code 1 is handled in onActivityResult as a camera shot, which reads the picture
		// back from AppManager.imageUri.
		startActivityForResult(intent, 1);
	}

	// 不处理
	@Override
	public void cancel(PictureSelectFragment pictureSelectFragment) {
		pictureSelectFragment.dismiss();
	}

	@SuppressWarnings({ "deprecation", "static-access" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// user_id must be set before the later steps, because setUserNickname, setAdapter and the
		// scroll below all look it up in UsersInformation. The scroll and setAdapter call size()
		// on user_chat_msg.get(user_id), so by then the map must hold a list for that id.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.chat_activity);
		Intent intent = getIntent();
		ChatActivity.user_id = intent.getStringExtra("u_id");

		// The extra defaults to 0 when absent; only the value 1 cancels a notification, the one
		// with id 1.
		int notificationId = intent.getIntExtra("notification", 0);

		LogUtil.logi("notificationId:" + notificationId);
		if (notificationId == 1) {
			LogUtil.logi("清除通知");
			MessageManager.nManager.cancel(notificationId);
		}

		// 记录当前正在聊天的好友id
		this.current_id = ChatActivity.user_id;

		// 初始化布局控件
		init();

		try {
			MainPage2.loadChatMsg(ChatActivity.user_id);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 设置好友昵称
		setUserNickname();
		setListener();

		// 注册接收消息处理函数
		setReceiveMsgListener();
		setAdapter();

		// 设置更多项布局和emoji布局高度
		setControlerSize();
		// 设置emoji表情布局
		fragmentProcess();

		// Opens the conversation at its newest message: with 12 messages, position 11 is selected.
		lv_chatContent.setSelection(UsersInformation.user_chat_msg
				.get(ChatActivity.user_id).size() - 1);

		// 设定on标志，表示本activity开始正常运行
		on = true;
		// 与本消息相关的未读消息设置为0
		UsersInformation.no_see_msg_count.put(ChatActivity.user_id, 0);
		// 通知mainPage2更新消息数量显示
		MainPage2.onlUpdateChatAdapter();
		MainPage2.setRedDot();
	}

	// 初始化布局中的控件元素
	public void init() {
		btn_send = (Button) findViewById(R.id.btn_send);
		et_content = (EditText) findViewById(R.id.et_content);
		rl_emoji = (RelativeLayout) findViewById(R.id.rl_emoji);
		rl_plus = (RelativeLayout) findViewById(R.id.rl_plus);
		tv_user_nickname = (TextView) findViewById(R.id.tv_user_nickname);
		ll_chat = (RefreshLinearLaout) findViewById(R.id.ll_chat);
		ll_bottom = (SizeChangedListenerLinear) findViewById(R.id.ll_bottom);
		lv_chatContent = (ListView) findViewById(R.id.lv_content);
		ll_extras = (LinearLayout) findViewById(R.id.ll_extras);
		ll_emoji = (LinearLayout) findViewById(R.id.ll_emoji);
		ll_root = (SizeChangedListenerLinear) findViewById(R.id.ll_root);
		rl_header = (RelativeLayout) findViewById(R.id.rl_header);
		ll_camera = (LinearLayout) findViewById(R.id.ll_camera);
		ll_audio = (LinearLayout) findViewById(R.id.ll_audio);
		ll_openGalary = (LinearLayout) findViewById(R.id.ll_openGalary);

		// fm is kept for fragmentProcess, which runs after init in onCreate.
		fm = getSupportFragmentManager();
		ll_chat.setUp(true, false);
		StatusHeight = ScreenUtil.getStatusHeight(this);
		// mContext is static and points at the newest ChatActivity instance.
		mContext = this;
		String color = "#F0F0F0";
		ll_chat.setBackgroundColor(Color.parseColor(color));
		lv_chatContent.setBackgroundColor(Color.parseColor(color));
		rl_header.setBackgroundColor(Color.parseColor(color));

	}

	/**
	 * Adds an emoji fragment into the ll_emoji container with prefix "emoji_smiley_" and a count
	 * of 45. Whether the emoji page is seen is then controlled only by ll_emoji's visibility, not
	 * by this transaction.
	 */
	private void fragmentProcess() {
		// fragment
		ft = fm.beginTransaction();
		GenealFragEmoji fragment = null;
		fragment = new GenealFragEmoji();
		// 设置fragment的参数。通常用于传递一个值给fragment，使用的是bundle
		// 这里表情的预图片的前缀是 "emoji_smiley_"
		Bundle bundle = new Bundle();
		bundle.putString("commonPreText", "emoji_smiley_");
		bundle.putInt("emoticonCount", totalEmoji);
		fragment.setArguments(bundle);

		// 给fragment指定显示的容器，并显示出来
		ft.add(R.id.ll_emoji, fragment);
		ft.show(fragment);
		ft.commit();
	}

	/**
	 * 设置聊天界面的好友昵称
	 */
	public void setUserNickname() {
		// The nickname shown is the "gameId" field of the friend's stored JSON. If that field is
		// missing, a JSONException is logged and the title is left unchanged.
		JSONObject json = null;
		String nickname = null;
		try {
			json = UsersInformation.user_infos.get(ChatActivity.user_id);
			LogUtil.logi("jsonObjec-----t:" + json + " user_id:" + user_id);
			nickname = json.getString("gameId");
			tv_user_nickname.setText(nickname);
		} catch (JSONException e) {
			LogUtil.logi("setUserNickname' json:" + json);
			LogUtil.logi("setUserNickname' nickname:" + nickname);
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// ll_camera and ll_audio are registered in setListener but have no case here, so their
		// clicks fall through the switch.
		switch (v.getId()) {
		case R.id.rl_plus:
			showExtra();
			break;
		case R.id.rl_emoji:
			showEmoji();
			break;
		case R.id.btn_send:
			// 发送消息
			String msg = et_content.getText().toString().trim();
			// Input that is empty after trim() is ignored, so whitespace-only text is never
			// queued. The box is cleared before queuing, and the list updates later through
			// msgOutHandler.
			if (msg.length() > 0) {
				String time = DataUtil
						.getCurrentTime("MM月dd日 HH时mm分ss秒");
				// 清空发送框中的消息
				et_content.setText("");
				// 加入到发送消息队列中
				OutChatMsgQueue.putToMsgQueue(user_id, msg, time, null,
						msgOutHandler);
			}
			break;
		case R.id.ll_openGalary:
			PictureSelectFragment pictureSelectFragment = new PictureSelectFragment();
			// The dialog calls back into openPhoto, openCamera or cancel on this activity.
			pictureSelectFragment.preset(this, "发送图片");
			// 设置显示样式,
			pictureSelectFragment.setStyle(DialogFragment.STYLE_NORMAL,
					R.style.Translucent_Origin);
			pictureSelectFragment.show(getSupportFragmentManager(), "select");
			break;
		}
	}

	public void setListener() {

		ll_openGalary.setOnClickListener(this);
		rl_emoji.setOnClickListener(this);
		rl_plus.setOnClickListener(this);
		btn_send.setOnClickListener(this);
		ll_camera.setOnClickListener(this);
		ll_audio.setOnClickListener(this);
		// 设置ll_chat的尺寸监听器,用来监听软键盘改变
		ll_chat.setOnResizeListener(new MyResizeListener());
		ll_bottom
				.setOnResizeListener(new ChatActivity.LL_BottomResizeListenr());

		// Each pull-down asks MessageRecoder for up to eachReadCount records, five by default. An
		// empty or null result shows the "all loaded" toast; otherwise the array is handed to
		// chatHandler as UPDATA_OFFLINE_MESSAGE, so the list is only changed on the main thread.
		ll_chat.setRefreshListener(new RefreshLinearLaout.RefreshListener() {
			@Override
			public void refresh() {
				// 下拉刷新时读取之前的聊天记录
				try {
					JSONArray jsonArray = MessageRecoder.readMessages(user_id,
							eachReadCount);
					if (jsonArray == null || jsonArray.length() == 0) {
						LogUtil.logi("读取到的聊天记录为空");
						chatHandler.sendEmptyMessage(SHOW_NO_MORE_CHAT_INFO);
					} else {
						Message msg = new Message();
						msg.obj = jsonArray;
						msg.what = UPDATA_OFFLINE_MESSAGE;
						chatHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void load() {
			}

		});
	}

	// 隐藏表情和更多
	private void hideEmojiAndExtra() {
		if (EMOJI_SHOW || EXTRA_SHOW) {
			ll_emoji.setVisibility(View.GONE);
			ll_extras.setVisibility(View.GONE);
			EMOJI_SHOW = false;
			EXTRA_SHOW = false;
		}
	}

	private void showEmoji() {
		// The list's original height is captured lazily on first use and never refreshed;
		// showExtra, onBackPressed and MyResizeListener capture it the same way.
		if (lv_chatContentHeight == 0) {
			lv_chatContentHeight = lv_chatContent.getHeight();
		}
		// A second tap on the emoji button closes the panel and restores the full list height.
		// Otherwise the extras panel and the keyboard are closed first and the list is shortened;
		// with a list of 1200 and a panel of 480, its new bottom is at 720.
		if (EMOJI_SHOW) {
			ll_emoji.setVisibility(View.GONE);
			EMOJI_SHOW = false;
			lv_chatContent.layout(0, 0, DeviceInfo.sWidth, lv_chatContentHeight);
		} else {
			if (EXTRA_SHOW) {
				ll_extras.setVisibility(View.GONE);
				EXTRA_SHOW = false;
			}
			if (keyboardShow) {
				toggleKeyboard();
			}
			ll_emoji.setVisibility(View.VISIBLE);
			EMOJI_SHOW = true;
			lv_chatContent.layout(0, 0, DeviceInfo.sWidth, lv_chatContentHeight
					- ll_emoji_height);
		}
		lv_chatContent.setSelection(UsersInformation.user_chat_msg
				.get(ChatActivity.user_id).size() - 1);
	}

	/**
	 * Mirrors showEmoji with the roles of the two panels swapped; the extras panel is sized with
	 * ll_emoji_height too, so both panels shrink the list by the same amount.
	 */
	private void showExtra() {
		if (lv_chatContentHeight == 0) {
			lv_chatContentHeight = lv_chatContent.getHeight();
		}
		if (EXTRA_SHOW) {
			ll_extras.setVisibility(View.GONE);
			EXTRA_SHOW = false;
			lv_chatContent.layout(0, 0, DeviceInfo.sWidth, lv_chatContentHeight);
		} else {
			if (EMOJI_SHOW) {
				ll_emoji.setVisibility(View.GONE);
				EMOJI_SHOW = false;
			}
			if (keyboardShow) {
				toggleKeyboard();
			}
			ll_extras.setVisibility(View.VISIBLE);
			EXTRA_SHOW = true;
			lv_chatContent.layout(0, 0, DeviceInfo.sWidth, lv_chatContentHeight
					- ll_emoji_height);
		}
		lv_chatContent.setSelection(UsersInformation.user_chat_msg
				.get(ChatActivity.user_id).size() - 1);
	}

	// 软键盘弹出时的处理，首次记录软键盘高度
	@SuppressWarnings("unused")
	public void processKeyboardShow(int h, int oldh) {
		keyboardShow = true;
		// The keyboard height is measured only once. MyResizeListener later treats a growth of
		// exactly this many pixels as the keyboard closing.
		if (keyboardHeight == 0) {
			keyboardHeight = KeyBoardUtil
					.getSoftKeyboardHeight((ChatActivity.this));
			LogUtil.logi("keyboardHeight:" + keyboardHeight);
		}
	}

	/**
	 * 设置聊天记录adapter
	 */
	public void setAdapter() {
		LogUtil.logi("message's size:"
				+ UsersInformation.user_chat_msg.get(ChatActivity.user_id).size());
		// The adapter receives the same list object held in user_chat_msg. chatHandler re-reads it
		// from the map before each notifyDataSetChanged in case the map holds a new list.
		chatAdapter = new ChatAdapter(ChatActivity.this, ChatActivity.user_id,
				UsersInformation.user_chat_msg.get(ChatActivity.user_id));
		lv_chatContent.setAdapter(chatAdapter);
	}

	/**
	 * 设置注册消息接收回调接口，收到用户消息时通知ChatAcitivity更新界面
	 */
	public void setReceiveMsgListener() {
		// 注册消息接收通道
		MessageManager.setMessageListener(new MessageManager.MessageListener() {

			@Override
			public void handlerMessage(JSONObject jsonObject, String from,
					String msg, String time) {
				// This callback may run off the main thread, so it only posts UPDATE_ADAPTER and
				// leaves the view work to chatHandler.
				chatHandler.sendEmptyMessage(UPDATE_ADAPTER);

			}
		});
	}

	/**
	 * 按下返回键，本页面隐藏Emoji、extras或软键盘时
	 * 
	 */
	@Override
	public void onBackPressed() {
		// Back closes the activity only when no panel is open and the keyboard is not marked as
		// shown. Otherwise one press closes both panels, clears all three flags and restores the
		// list to its saved height.
		if (!EMOJI_SHOW && !EXTRA_SHOW && !keyboardShow) {
			finish();
		} else {
			if (lv_chatContentHeight == 0) {
				lv_chatContentHeight = lv_chatContent.getHeight();
			}
			LogUtil.logi("" + EMOJI_SHOW);
			LogUtil.logi("" + EXTRA_SHOW);
			LogUtil.logi("" + keyboardShow);
			ll_emoji.setVisibility(View.GONE);
			ll_extras.setVisibility(View.GONE);
			EMOJI_SHOW = false;
			EXTRA_SHOW = false;
			keyboardShow = false;
			lv_chatContent.layout(0, 0, DeviceInfo.sWidth, lv_chatContentHeight);
			lv_chatContent.setSelection(UsersInformation.user_chat_msg
					.get(ChatActivity.user_id).size() - 1);
		}
	}

	// 设置一些布局的初始尺寸，包括更多项布局和emoji布局高度
	private void setControlerSize() {
		// The two panels get the same size: full screen width by ll_emoji_height.
		ControlerUtil.setControlerSize(ll_extras, DeviceInfo.sWidth,
				ll_emoji_height);
		ControlerUtil.setControlerSize(ll_emoji, DeviceInfo.sWidth,
				ll_emoji_height);
	}

	// 打开关闭 输入法
	private void toggleKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput flips the keyboard state, so it is only called when keyboardShow says
		// the keyboard is open.
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * 界面元素更新，主要用于新消息到达，将adapter通知更新
	 * 
	 */
	@SuppressLint("HandlerLeak")
	public Handler chatHandler = new Handler() {
		@SuppressWarnings("unused")
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// 消息到达通知
			case UPDATE_ADAPTER:
				// Re-reading the list from the map and then scrolling shows a newly sent or
				// received message at the bottom.
				chatAdapter.messages = UsersInformation.user_chat_msg
						.get(ChatActivity.user_id);
				LogUtil.logi("messages's size:" + chatAdapter.messages.size());
				chatAdapter.notifyDataSetChanged();
				lv_chatContent.setSelection(UsersInformation.user_chat_msg.get(
						ChatActivity.user_id).size() - 1);

				break;
			case KEYBOARD_SHOW:
				// 查看最底部信息
				hideEmojiAndExtra();
				lv_chatContent.setSelection(UsersInformation.user_chat_msg.get(
						ChatActivity.user_id).size() - 1);
				keyboardShow = true;
				break;
			case KEYBOARD_HIDE:
				keyboardShow = false;
				break;
			case UPDATA_OFFLINE_MESSAGE:
				// 将读取到的历史消息倒序加入消息列表
				try {
					JSONArray jsonArray = (JSONArray) msg.obj;
					JSONObject jsonObject = null;
					// Records are added from the array's last index down to 0; with three records,
					// indices 2, 1, 0 are passed in that order to addJsonObjectToUserMsg with the
					// flag "0". Unlike UPDATE_ADAPTER, this case does not scroll, so the view
					// stays where the user pulled.
					for (int i = (jsonArray.length() - 1); i >= 0; i--) {
						jsonObject = jsonArray.getJSONObject(i);
						LogUtil.logi("获取到的聊天记录信息：" + jsonObject + "--" + i);
						GenericUtil
								.addJsonObjectToUserMsg(ChatActivity.this,
										jsonObject, "0");
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				chatAdapter.messages = UsersInformation.user_chat_msg
						.get(ChatActivity.user_id);
				chatAdapter.notifyDataSetChanged();
				break;
			case SHOW_NO_MORE_CHAT_INFO:
				ToastUtil.showTextInCenter(ChatActivity.this, "已经加载全部了",
						Toast.LENGTH_SHORT);
				break;
			}

		}
	};

	@Override
	protected void onDestroy() {
		LogUtil.logi("chatActivity's onDetroy");

		// Clearing on tells other classes that this screen no longer exists; current_id is left as
		// it is.
		on = false;

		super.onDestroy();
	}

	// 处理拍摄的新照片以及系统相册照片
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 当拍摄和获取系统图片成功
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// 当是从系统相册获取
			case 0:
				LogUtil.logi("返回结果了");
				// 返回的uri为空或文件不存在时，使用imageUri
				Uri uri = data.getData();
				// A null uri, or a path with no file behind it, falls back to AppManager.imageUri,
				// which openPhoto passed to the gallery intent.
				if (uri == null) {
					uri = AppManager.imageUri;
				}
				File file = new File(uri.getPath());
				if (!file.exists()) {
					uri = AppManager.imageUri;
				}
				// 图片大于50KB时压缩，减小上传数据量
				CompressThread compressThread = new CompressThread(uri, 50);
				// The Thread is used only as a Runnable here; the pool runs run(), and start() is
				// never called.
				Client.threadPool.submit(compressThread);
				break;
			case 1:
				CompressThread compressThread2 = new CompressThread(
						AppManager.imageUri, 50);
				Client.threadPool.submit(compressThread2);
				break;
			}
		}
	}

	/**
	 * 自定义消息内部处理事件
	 */
	private class ActivityOutMsgHandler implements OutChatMsgQueueHandler.OutMsgHandler {

		@Override
		public void handler() {
			// 更新聊天消息列表
			chatHandler.sendEmptyMessage(ChatActivity.UPDATE_ADAPTER);
		}
	}

	/**
	 * 自定义的线程，用来处理照片在上传之前的压缩等二次处理，不用在主页面做，简化主页面代码，将所有处理都做到一个线程中，实现一个按顺序执行
	 * 
	 */
	public class CompressThread extends Thread {
		private Uri uri;
		private int size = 0;

		public CompressThread(Uri uri, int size) {
			this.uri = uri;
			this.size = size;
		}

		@Override
		public void run() {

			int imageLen = 0;
			try {
				// 先获取照片大小，如果小于标准大小就不压缩，直接拷贝到imagePath指定的路径
				RandomAccessFile raf = new RandomAccessFile(new File(
						uri.getPath()), "r");
				FileChannel fc = raf.getChannel();
				// The byte length is cast to int, which is enough for files under 2 GB.
				imageLen = (int) fc.size();
				raf.close();
				fc.close();

				LogUtil.logi("uri.getPath:" + uri.getPath());
				File source = new File(uri.getPath());
				LogUtil.logi("文件存在吗:" + source.exists());
				// A 120000-byte file is over the 51200-byte limit, so it is scaled with 480 by 640
				// bounds and the size target, and written to AppManager.imagePath. A 30000-byte
				// file is copied there unchanged. The copy is skipped when the source already is
				// imagePath, as with camera shots.
				if (imageLen > (size * 1024)) {
					LogUtil.logi("图片的大小大于标准上传大小，需要压缩:" + imageLen);
					// 将图片压缩，结果存入AppManager定义的imagePath路径中
					CompressUtil.writeBitmapToFile(
							uri.getPath(), 480.0F, 640.0F, size,
							AppManager.imagePath, null);
				} else {
					LogUtil.logi("图片的大小小标准上传大小，不需要压缩,复制文件到指定路径");
					if (!uri.getPath().equals(AppManager.imagePath)) {
						FileUtil.copyFile(new File(uri.getPath()), new File(
								AppManager.imagePath), null);
					}

				}

				LogUtil.logi("imageUri.getPath():"
						+ AppManager.imageUri.getPath());

				// The timestamp serves both as the message time and as part of the cache file
				// name, so two pictures sent within the same second for one friend map to the same
				// file.
				String time = DataUtil
						.getCurrentTime("MM月dd日 HH时mm分ss秒");
				// 将图片复制到聊天图片缓存路径，消息中保存该路径
				File fileSrc = new File(AppManager.imagePath);
				File fileDes = new File(PicturesCacheManager.getChatPicPath(user_id,time));
				FileUtil.copyFile(fileSrc, fileDes, null);
				// 加入到发送队列中
				OutChatMsgQueue.putToMsgQueue(user_id, null, time,
						fileDes.getPath(), msgOutHandler);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 
	 * 监听界面的高度变化，用于判断软键盘的弹出和收起
	 * 
	 */
	public class MyResizeListener implements RefreshLinearLaout.OnResizeListener {

		@Override
		public void OnResize(int w, int h, int oldw, int oldh) {
			// The list height is recorded here if no panel action has done so yet, so it is the
			// height before the keyboard opened.
			if (lv_chatContentHeight == 0) {
				lv_chatContentHeight = lv_chatContent.getHeight();
			}
			// 界面高度减小且存在软键盘高度，说明键盘正在弹出
			if (h < oldh
					&& KeyBoardUtil.getSoftKeyboardHeight(ChatActivity.this) > 0) {
				if (!keyboardShow) {
					processKeyboardShow(h, oldh);
					// 让ListView锁定到最底端
					chatHandler.sendEmptyMessage(KEYBOARD_SHOW);
				}
			} else if (h > oldh && h - oldh == keyboardHeight) {
				// 界面高度增大了一个键盘高度，说明键盘已关闭
				keyboardShow = false;
				chatHandler.sendEmptyMessage(KEYBOARD_HIDE);
			}

		}

	}

	/**
	 * 监听ll_bottom的尺寸变化，滚动到最后一条消息
	 * 
	 */
	private class LL_BottomResizeListenr implements SizeChangedListenerLinear.OnResizeListener {

		@Override
		public void OnResize(int w, int h, int oldw, int oldh) {
			// Runs on every size change of the bottom bar, for example when the input box grows by
			// a line, so the newest message stays visible above it.
			lv_chatContent.setSelection(UsersInformation.user_chat_msg.get(
					ChatActivity.user_id).size() - 1);
		}

	}

}
