package com.ixdera.fragments;

import IMClient.core.LDFConnection;
import IMClient.core.UserData;
import IMClient.managers.ChatManager;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdera.R;
import com.ixdera.Util.ControlerUtil;
import com.ixdera.Util.DeviceInfo;
import com.ixdera.Util.GenericUtil;
import com.ixdera.Util.GetGameInfoUtil;
import com.ixdera.Util.LogUtil;
import com.ixdera.Util.ToastUtil;
import com.ixdera.activity.APPEntryActivity;
import com.ixdera.activity.WinMainActivity;
import com.ixdera.adapter.GeneraViewPagerAdapter;
import com.ixdera.adapter.UserChatSelectAdapter;
import com.ixdera.adapter.UserFriendsAdapter;
import com.ixdera.adapter.UserInviteAdapter;
import com.ixdera.application.UsersInformation;
import com.ixdera.chatMessage.MessageRecoder;
import com.ixdera.chatMessage.WriteMessageQueue;

import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainPage2 extends Fragment implements View.OnClickListener {
	public static ListView lv_chatMessage = null;
	public static ListView lv_chatFriends;
	public static ListView lv_invites;

	/**
	 * This list is shared by every instance. In this class ids are only appended, never removed.
	 */
	public static JSONArray chat_user_ids = new JSONArray();

	private static FragmentActivity context = APPEntryActivity.applicationContext;

	private View v_slider;
	private static ViewPager vp_chat;
	private static LinearLayout ll_friends_loading;
	private static LinearLayout ll_invite_loading;
	private static TextView tv_msgNoMsg;
	private static TextView tv_friendNoMsg;
	private static TextView tv_inviteNoMsg;
	private TextView tv_message;
	private TextView tv_friends;
	private TextView tv_invite;

	private int eachWidth;
	private int sliderWidth;
	private int interval;

	private List<View> adapterViews = new ArrayList<View>();
	private View root = null;

	public static ImageView iv_red_dot;

	private static View v_chat_message;
	private static View v_chat_friends;
	private static View v_invite;

	private static UserChatSelectAdapter userChatSelectAdapter = null;
	private static UserFriendsAdapter userFriendsAdapter = null;
	private static UserInviteAdapter userInviteAdapter = null;

	public static final int UPDATE_CHAT_ADAPTER = 1;
	public static final int UPDATE_FRIENDS_APDAPTER = 2;
	public static final int UPDATE_INVITES_APDAPTER = 3;
	public static final int NET_NOT_WORKING = 9;
	public static final int SET_RED_DOT = 10;

	/**
	 * Handler() with no Looper binds to the looper of the thread that first initializes this
	 * class. Every view change below is posted here so that socket callbacks never touch views
	 * from their own thread.
	 */
	public static Handler msgHandle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case UPDATE_CHAT_ADAPTER:
				// An empty id list only shows the no-message text. The adapter is created once for
				// each list view and reused afterwards.
				if (chat_user_ids.length() == 0) {
					tv_msgNoMsg.setVisibility(View.VISIBLE);
				} else {
					tv_msgNoMsg.setVisibility(View.GONE);
					LogUtil.logi("更新adapter");
					if (userChatSelectAdapter == null || lv_chatMessage.getAdapter() == null) {
						userChatSelectAdapter = new UserChatSelectAdapter(
								context);
						userChatSelectAdapter.setData(chat_user_ids);
						lv_chatMessage.setAdapter(userChatSelectAdapter);
					} else {
						userChatSelectAdapter.setData(chat_user_ids);
						userChatSelectAdapter.notifyDataSetChanged();
					}
				}
				break;
			case UPDATE_FRIENDS_APDAPTER:
				if (UserData.friends.length() == 0) {
					// The loading indicator is hidden whether or not there are friends.
					ll_friends_loading.setVisibility(View.GONE);
					tv_friendNoMsg.setVisibility(View.VISIBLE);
					// The last friend's row must not stay under the no-friends text.
					userFriendsAdapter = null;
					lv_chatFriends.setAdapter(null);
				} else {
					ll_friends_loading.setVisibility(View.GONE);
					tv_friendNoMsg.setVisibility(View.GONE);
					if (userFriendsAdapter == null || lv_chatFriends.getAdapter() == null) {
						userFriendsAdapter = new UserFriendsAdapter(context);
						userFriendsAdapter.setData(UserData.friends);
						lv_chatFriends.setAdapter(userFriendsAdapter);
					} else {
						userFriendsAdapter.setData(UserData.friends);
						userFriendsAdapter.notifyDataSetChanged();
					}
				}
				break;
			case UPDATE_INVITES_APDAPTER:
				if (UserData.invites.length() == 0) {
					ll_invite_loading.setVisibility(View.GONE);
					tv_inviteNoMsg.setVisibility(View.VISIBLE);
					userInviteAdapter = null;
					lv_invites.setAdapter(null);
				} else {
					ll_invite_loading.setVisibility(View.GONE);
					tv_inviteNoMsg.setVisibility(View.GONE);
					if (userInviteAdapter == null || lv_invites.getAdapter() == null) {
						userInviteAdapter = new UserInviteAdapter(context);
						userInviteAdapter.setData(UserData.invites);
						lv_invites.setAdapter(userInviteAdapter);
					} else {
						userInviteAdapter.setData(UserData.invites);
						userInviteAdapter.notifyDataSetChanged();
					}
				}
				break;
			case SET_RED_DOT:
				// arg1 carries the unseen-message total summed in setRedDot.
				int redDotNumber=msg.arg1;
				// The host activity must be a WinMainActivity, or this cast throws.
				WinMainActivity winMain=(WinMainActivity) context;
				winMain.setRedDotVisible(redDotNumber);
				
				break;
				
			case NET_NOT_WORKING:
				ToastUtil.showTextInCenter(context, "连接断开,请检查您的网络", Toast.LENGTH_LONG);
				break;
			}
		}

	};

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Set first: the static handler and loadChatMsg build adapters and messages with this
		// context.
		context = getActivity();
		root = inflater.inflate(R.layout.main_page2, container, false);
		// root must be inflated before init, which looks up the tab views in it.
		init(inflater);
		setAdapter();
		// Must follow setAdapter: setSliderSize divides by adapterViews.size(), which is zero
		// before the pages are added.
		setSliderSize();
		setListener();
		try {
			// The offline messages arrive later through this callback. The friend and invite lists
			// are refreshed right away from the data already cached.
			ChatManager.getOfflineMessage(new IMClient.UserHandler.Handler() {

				@Override
				public void handle(JSONObject data, SocketChannel ch) {
					JSONArray offlineMsg;
					try {
						offlineMsg = data.getJSONArray("result");
						LogUtil.logi("Main2离线消息:" + offlineMsg);
						processOfflineMsg(offlineMsg);
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			});
			updateFriendsAdapter(UserData.friends);
			updateInviteAdapter(UserData.invites);
		} catch (JSONException e) {

			e.printStackTrace();
		}
		return root;
	}

	private void init(LayoutInflater inflater) {
		context = getActivity();
		v_chat_message = inflater.inflate(R.layout.chat_message, vp_chat, false);
		v_chat_friends = inflater.inflate(R.layout.chat_attention, vp_chat,
				false);
		v_invite = inflater.inflate(R.layout.chat_attention, vp_chat, false);

		lv_chatMessage = (ListView) v_chat_message.findViewById(R.id.lv_chatSelect);
		// Friends and invites inflate the same layout, so each id is looked up in its own page
		// view, never in root.
		lv_chatFriends = (ListView) v_chat_friends.findViewById(R.id.lv_chatAttention);
		lv_invites = (ListView) v_invite.findViewById(R.id.lv_chatAttention);

		vp_chat = (ViewPager) root.findViewById(R.id.vp_chat);
		v_slider = root.findViewById(R.id.v_slider);
		tv_message = (TextView) root.findViewById(R.id.tv_message);
		tv_friends = (TextView) root.findViewById(R.id.tv_friends);
		tv_invite = (TextView) root.findViewById(R.id.tv_invite);

		tv_msgNoMsg = (TextView) v_chat_message.findViewById(R.id.tv_noMsg);
		tv_friendNoMsg = (TextView) v_chat_friends.findViewById(R.id.tv_noMsg);
		tv_inviteNoMsg = (TextView) v_invite.findViewById(R.id.tv_noMsg);

		ll_friends_loading = (LinearLayout) v_chat_friends.findViewById(R.id.ll_loading);
		ll_invite_loading = (LinearLayout) v_invite.findViewById(R.id.ll_loading);

		iv_red_dot = (ImageView) root.findViewById(R.id.iv_red_dot);

		tv_friendNoMsg.setText("您还未有开黑好友，快去添加好友吧");
		tv_inviteNoMsg.setText("您还未收到任何好友请求");
	}

	private void setAdapter() {
		// The page order is invite 0, message 1, friends 2. onClick and onPageSelected use the
		// same indices. A recreated view starts the list again.
		adapterViews.clear();
		adapterViews.add(v_invite);
		adapterViews.add(v_chat_message);
		adapterViews.add(v_chat_friends);
		vp_chat.setAdapter(new GeneraViewPagerAdapter(adapterViews));
		vp_chat.setCurrentItem(0);
		// This matches the current item, so the first slide starts from tab 0.
		lastItem = 0;
	}

	private void setSliderSize() {
		eachWidth = DeviceInfo.sWidth / adapterViews.size();
		// This needs an explicit pixel width in the layout. MATCH_PARENT and WRAP_CONTENT are
		// negative constants and would skew the offset.
		sliderWidth = v_slider.getLayoutParams().width;
		// Centers the slider under the first tab. For example, a screen width of 1080 with 3 pages
		// gives eachWidth 360; a slider 120 wide gives interval (360 - 120) / 2 = 120.
		interval = (DeviceInfo.sWidth / adapterViews.size() - sliderWidth) / 2;
		ControlerUtil.setControlerSizeAndPosition(v_slider, interval, 0,
				sliderWidth, v_slider.getLayoutParams().height);
	}

	public static JSONArray getNeedToLoadInfoIds(JSONArray user_ids) {
		JSONArray result = new JSONArray();
		for (int i = 0; i < user_ids.length(); i++) {
			String user_id = null;
			try {
				user_id = user_ids.getString(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Ids that already have cached info are dropped. Order and duplicates are kept.
			if (UsersInformation.user_infos.get(user_id) == null) {
				result.put(user_id);
			}
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_invite:
			// Clicking the tab already shown fires no page change, so this update is what
			// refreshes that tab.
			vp_chat.setCurrentItem(0);
			updateInviteAdapter(UserData.invites);
			break;
		case R.id.tv_message:
			vp_chat.setCurrentItem(1);
			updateChatAdapter(chat_user_ids);
			break;
		case R.id.tv_friends:
			vp_chat.setCurrentItem(2);
			updateFriendsAdapter(UserData.friends);
			break;
		}
	}

	private static int lastItem;

	private void setListener() {
		tv_friends.setOnClickListener(this);
		tv_message.setOnClickListener(this);
		tv_invite.setOnClickListener(this);
		
		vp_chat.addOnPageChangeListener(new MyPageListener());
	}

	public static void loadChatMsg(String user_id) throws Exception {
		JSONArray messages = null;
		// This runs only when no messages are cached for the user. A failed or empty read caches
		// an empty list, so later calls skip the file.
		if (UsersInformation.user_chat_msg.get(user_id) == null) {
			try {
				messages = MessageRecoder
						.readMessages(user_id,MessageRecoder.readedMessages);
			} catch (Exception e) {
				LogUtil.logi("读取文件失败");
				if (UsersInformation.user_chat_msg.get(user_id) == null) {
					UsersInformation.user_chat_msg.put(user_id,
							new ArrayList<JSONObject>());
				}
			}
			if (messages != null && messages.length() != 0) {
				// Stored messages are added from the last index down to 0.
				for (int i = messages.length() - 1; i >= 0; i--) {
					JSONObject jsonObject = messages.getJSONObject(i);
					LogUtil.logi("获取到的聊天记录信息："+jsonObject+"--"+i);
					GenericUtil.addJsonObjectToUserMsg(context,
							messages.getJSONObject(i), "0");
				}
			} else {
				LogUtil.logi("读取到的聊天记录为空");
				UsersInformation.user_chat_msg.put(user_id,
						new ArrayList<JSONObject>());
			}
		}
	}

	private void processOfflineMsg(JSONArray offlineMsg) throws JSONException {
		LogUtil.logi("offlineMsg.length():" + offlineMsg.length());
		for (int i = 0; i < offlineMsg.length(); i++) {
			LogUtil.logi("processOfflineMsg---------:" + i);
			JSONObject jsonObject = offlineMsg.getJSONObject(i);

			WriteMessageQueue.putToMsgQueue(jsonObject);
			String from = jsonObject.getString("u_id");

			UsersInformation.noSeeMsgCountPlus(from);
			// Each sender is appended once, however many offline messages it sent.
			if (!GenericUtil.isExist(chat_user_ids, from)) {
				chat_user_ids.put(from);
			}
			GenericUtil.addJsonObjectToUserMsg(getActivity(), jsonObject,null);
		}

		LogUtil.logi("离线消息的用户的大小：" + MainPage2.chat_user_ids.length());
		updateChatAdapter(chat_user_ids);
		// The red dot is set only when at least one offline message arrived.
		if (offlineMsg.length()!=0) {
			setRedDot();
					
		}

	}

	public static void setRedDot() {
		int redDotNumber = 0;
		// Null counts are skipped. Counts of 2 and 3 give a total of 5.
		Set<String> ks = UsersInformation.no_see_msg_count.keySet();
		for (Iterator<String> it = ks.iterator(); it.hasNext();) {
			String u_id = it.next();
			 Integer noSeeCount= UsersInformation.no_see_msg_count.get(u_id);
			 if (noSeeCount!=null) {
			  redDotNumber+=noSeeCount;				
			}
		}
		Message message = Message.obtain();
		message.arg1=redDotNumber;
		message.what = SET_RED_DOT;
		// This is posted rather than applied directly because the caller may be a socket callback
		// thread.
		msgHandle.sendMessage(message);
	}

	private class MyPageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			Animation animation = null;
			// Tab offsets are page index times eachWidth. With eachWidth 360, going from page 0 to
			// page 2 slides from 0 to 720.
			int one = eachWidth;
			int two = eachWidth * 2;
			switch (position) {
			case 0:
				if (lastItem == 1) {
					animation = new TranslateAnimation(one, 0, 0, 0);
				} else if (lastItem == 2) {
					animation = new TranslateAnimation(two, 0, 0, 0);
				}
				tv_invite.setTextColor(Color.parseColor("#17E0E0"));
				tv_message.setTextColor(Color.parseColor("#858585"));
				tv_friends.setTextColor(Color.parseColor("#858585"));
				updateInviteAdapter(UserData.invites);
				break;
			case 1:
				if (lastItem == 0) {
					animation = new TranslateAnimation(0, one, 0, 0);
				} else if (lastItem == 2) {
					animation = new TranslateAnimation(two, one, 0, 0);
				}
				tv_message.setTextColor(Color.parseColor("#17E0E0"));
				tv_friends.setTextColor(Color.parseColor("#858585"));
				tv_invite.setTextColor(Color.parseColor("#858585"));
				updateChatAdapter(chat_user_ids);
				break;
			case 2:
				if (lastItem == 0) {
					animation = new TranslateAnimation(0, two, 0, 0);
				} else if (lastItem == 1) {
					animation = new TranslateAnimation(one, two, 0, 0);
				}
				tv_friends.setTextColor(Color.parseColor("#17E0E0"));
				tv_message.setTextColor(Color.parseColor("#858585"));
				tv_invite.setTextColor(Color.parseColor("#858585"));
				updateFriendsAdapter(UserData.friends);
				break;
			}
			lastItem = position;
			// The animation moves only the drawing, not the layout, so fillAfter keeps the slider
			// at its end point until the next page change.
			animation.setFillAfter(true);
			animation.setDuration(150);
			v_slider.startAnimation(animation);
		}

	}

	// Loads primary info for unknown users and game info for users without a server, then calls back.
	private static void initUserInfo(final JSONArray user_ids,
			final IMClient.UserHandler.Handler handler) throws JSONException {
		JSONArray needToGetPrimaryInfo = new JSONArray();
		JSONArray needToGetGameInfo = new JSONArray();

		for (int i = 0; i < user_ids.length(); i++) {
			String user_id = user_ids.getString(i);
			JSONObject userInfo = UsersInformation.user_infos.get(user_id);
			// Unknown users need primary info. Cached users with a null "server" need only game
			// info, and all others are skipped.
			if (userInfo == null) {
				needToGetPrimaryInfo.put(user_id);
			} else if (userInfo.isNull("server")) {
				needToGetGameInfo.put(user_id);
			}
		}

		if (needToGetPrimaryInfo.length() > 0) {
			final JSONArray needToGetPrimaryInfo1=needToGetPrimaryInfo;
			final JSONArray needToGetGameInfo1=needToGetGameInfo;
			// When primary info is missing, game info for the cached users is also loaded inside
			// this callback. The handler then fires once, after both loops.
			LDFConnection.getUserPrimaryInfo(needToGetPrimaryInfo, new IMClient.UserHandler.Handler() {
				public void handle(JSONObject data, SocketChannel ch) {
					for (int i = 0; i < needToGetPrimaryInfo1.length(); i++) {
						String user_id = null;
						JSONObject info = null;
						try {
							user_id = needToGetPrimaryInfo1.getString(i);
						    // If the response lacks this id, info stays null and is passed on as
						    // null.
						    info = data.getJSONObject(user_id);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						GetGameInfoUtil.initUserInfoNoThread(
								user_id,info, null);
					}
					for (int i = 0; i < needToGetGameInfo1.length(); i++) {
						String user_id = null;
						try {
							user_id = needToGetGameInfo1.getString(i);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						JSONObject userInfo = UsersInformation.user_infos
								.get(user_id);
						GetGameInfoUtil.initUserInfoNoThread(user_id, userInfo,
								null);
					}
					if (handler != null) {
						handler.handle(null, null);
					}
				}
			});
		} else {
			for (int i = 0; i < needToGetGameInfo.length(); i++) {
				String user_id = null;
				try {
					user_id = needToGetGameInfo.getString(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				JSONObject userInfo = UsersInformation.user_infos.get(user_id);
				GetGameInfoUtil
						.initUserInfoNoThread(user_id, userInfo, null);
			}
			// This branch calls the handler on the caller's own thread, not from a socket
			// callback.
			if (handler != null) {
				handler.handle(null, null);
			}
		}
	}

	private static void update(JSONArray user_ids, final int type) {
		try {
			initUserInfo(user_ids, new IMClient.UserHandler.Handler() {

				@Override
				public void handle(JSONObject data, SocketChannel ch) {
					// Any other type posts nothing.
					switch (type) {
					case UPDATE_CHAT_ADAPTER:
						msgHandle.sendEmptyMessage(UPDATE_CHAT_ADAPTER);
						break;
					case UPDATE_FRIENDS_APDAPTER:
						msgHandle.sendEmptyMessage(UPDATE_FRIENDS_APDAPTER);
						break;
					case UPDATE_INVITES_APDAPTER:
						msgHandle.sendEmptyMessage(UPDATE_INVITES_APDAPTER);
						break;
					}

				}

			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void updateFriendsAdapter(JSONArray user_ids) {
		update(user_ids, UPDATE_FRIENDS_APDAPTER);
	}

	public static void updateChatAdapter(JSONArray user_ids) {
		update(user_ids, UPDATE_CHAT_ADAPTER);
	}

	public static void updateInviteAdapter(JSONArray user_ids) {
		update(user_ids, UPDATE_INVITES_APDAPTER);
	}

	/**
	 * Refreshes from cached info only, without loading info for unknown users.
	 */
	public static void onlUpdateChatAdapter() {
		msgHandle.sendEmptyMessage(UPDATE_CHAT_ADAPTER);
	}

}
