/*
 * Shows the user's profile card (game id, server, sex, rank and avatar) and a menu of rows that
 * open other screens. onCreateView inflates the layout, stores the views in fields, registers this
 * fragment as click listener, then calls initValues. initValues either shows a prompt to bind a
 * game account or posts a message to the static handler, which fills the views from
 * UsersInformation.user_infos for UserData.user_id. The view fields are static so the static
 * handler and static methods can reach them, so findViewById must run before any message is
 * handled. The picture-select callbacks launch a gallery or camera intent that writes to a temp
 * file in the cache directory.
 */
package com.ixdera.fragments;

import IMClient.core.UserData;
import IMClient.managers.FileManager;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ixdera.R;
import com.ixdera.Util.LogUtil;
import com.ixdera.Util.PictureUtil;
import com.ixdera.Util.ToastUtil;
import com.ixdera.activity.AdviceActivity;
import com.ixdera.activity.ChangeThumbnailActivity;
import com.ixdera.activity.ExchangeActivity;
import com.ixdera.activity.MoreInfoActivity;
import com.ixdera.activity.MyReleaseActivity;
import com.ixdera.activity.SettingActivity;
import com.ixdera.activity.SettingGameInfoActivity;
import com.ixdera.adapter.UserInfoAdapter;
import com.ixdera.application.AppManager;
import com.ixdera.application.PicturesCacheManager;
import com.ixdera.application.UsersInformation;
import com.qq.e.ads.appwall.APPWall;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.nio.channels.SocketChannel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainPage4 extends Fragment implements View.OnClickListener,PictureSelectFragment.PictureSelector{
	//设置等级和称号的textview，头像
	//top部分：
	private LinearLayout ll_myInfo;
	private RelativeLayout rl_top = null;
	/**
	 * Static so setInfo, updateInfo and the static handler can update them; each onCreateView
	 * overwrites them with the newest inflated views.
	 */
	private static ImageView iv_rank_icon,iv_sex;
	private static TextView tv_rank,tv_gameId,tv_server;
	/**
	 * Public and static, so the avatar view can be reached without a fragment instance.
	 */
	public static SimpleDraweeView iv_game_thumbnail;
	private RelativeLayout rl_change_thumbnail,rl_exchange,rl_app_recomment,
	rl_my_release,rl_advice,rl_setting,rl_share;
	private Activity currentActivity = null;
	private View root = null;

	/**
	 * Message codes for the handler below; code 0 has an empty case, so sending it does nothing.
	 */
	private static final int updateDownloadStatus = 0;
	private static final int updateUserInfo = 1;
	private static final int setThumbnail = 2;
	
	/**
	 * Funnels all view updates through handleMessage, so code that is not on this handler's
	 * thread, such as the download callback, never touches views directly.
	 */
	private static Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case updateDownloadStatus:

				break;
			case updateUserInfo:
				LogUtil.logi("设置1");
				try {
					// A JSONException from a missing field is printed, and the views set before
					// that field keep their new values.
					setInfo();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case setThumbnail:
				// Sent once the avatar download finishes, and loads the file the cache manager now
				// reports for this user.
				iv_game_thumbnail.setImageURI(Uri.fromFile(new File(PicturesCacheManager.getCachedThumbnailPath(UserData.user_id))));
			}
		};
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.main_page4, container, false);
		findViewById();
		setListener();
		try {
			// Runs after findViewById, because updateInfo writes to the static views straight
			// away.
			initValues();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return root;
	}

	private void findViewById() {
		// Kept for later use; getActivity is non-null here because onCreateView runs while the
		// fragment is attached.
		currentActivity = getActivity();
		rl_top = (RelativeLayout) root.findViewById(R.id.rl_top);
		ll_myInfo = (LinearLayout) root.findViewById(R.id.ll_myInfo);
		rl_advice = (RelativeLayout) root.findViewById(R.id.rl_advice);
		rl_setting = (RelativeLayout) root.findViewById(R.id.rl_setting);
		tv_rank = (TextView) root.findViewById(R.id.tv_rank);
		iv_rank_icon = (ImageView) root.findViewById(R.id.iv_rank_icon);
		tv_gameId = (TextView) root.findViewById(R.id.tv_gameId);
		iv_sex = (ImageView) root.findViewById(R.id.iv_sex);
		tv_server = (TextView) root.findViewById(R.id.tv_server);
		iv_game_thumbnail = (SimpleDraweeView) root.findViewById(R.id.iv_game_thumbnail);
		rl_change_thumbnail = (RelativeLayout) root.findViewById(R.id.rl_change_thumbnail);
		rl_exchange = (RelativeLayout) root.findViewById(R.id.rl_exchange);
		rl_app_recomment = (RelativeLayout) root.findViewById(R.id.rl_app_recommend);
		rl_my_release = (RelativeLayout) root.findViewById(R.id.rl_my_release);
	}
	
	public static void initValues() throws JSONException {
		updateInfo();
	}
	
	private static void setInfo() throws JSONException {
		// Assumes an entry for the current user exists; if there is none, the getString call below
		// throws a NullPointerException.
		JSONObject jsonObject = UsersInformation.user_infos.get(UserData.user_id);
		String level = jsonObject.getString("level");
		LogUtil.logi("设置信息");
		// The string "true" selects the custom uploaded avatar, and any other value falls back to
		// the gameIcon address from the user's JSON.
		if(UserData.thumbnail.equals("true")){
			if(PicturesCacheManager.isExistThumbnail(UserData.user_id)){
				iv_game_thumbnail.setImageURI(Uri.fromFile(new File(PicturesCacheManager.getCachedThumbnailPath(UserData.user_id))));
			}else{
				JSONArray user_ids = new JSONArray();
				user_ids.put(UserData.user_id);
				// On a cache miss the avatar is fetched for a one-element id list, and the view is
				// set only after the callback arrives.
				FileManager.download(user_ids, new IMClient.UserHandler.Handler() {
					@Override
					public void handle(JSONObject jsonIn, SocketChannel ReceivedClient) {
						handler.sendEmptyMessage(setThumbnail);
					}
				});
			}
		}else{
			iv_game_thumbnail.setImageURI(Uri.parse(jsonObject.getString("gameIcon")));
		}
		tv_server.setText(jsonObject.getString("server"));
		tv_gameId.setText(jsonObject.getString("gameId"));
		// Runs after the branch above, whichever avatar path was taken.
		UserInfoAdapter.setThumbnail(iv_game_thumbnail,UserData.user_id);
		UserInfoAdapter.setSexIcon(iv_sex,jsonObject.getString("u_sex"));
		//设置等级（段位）
		if(level.equals("30")){
			// Reached only when level is "30": rank "Gold" with rankDetail "I" shows "GoldI" and
			// its icon. Otherwise level "12" shows "12级".
			String rank = jsonObject.getString("rank");
			UserInfoAdapter.setRankIcon(iv_rank_icon,rank);
			tv_rank.setText(rank+jsonObject.getString("rankDetail"));
		}else{
			tv_rank.setText(level+"级");
		}
		LogUtil.logi("设置完成");
	}
	
	/**
	 * 更新个人游戏信息.
	 * @throws JSONException
	 */
	private static void updateInfo() throws JSONException {
		// A null "server" means no game account is bound yet, so the id field shows the binding
		// prompt instead of the data.
		if (UsersInformation.user_infos.get(UserData.user_id).isNull("server")) {
			LogUtil.logi("没有绑定游戏帐号");
			tv_gameId.setText("您还未绑定召唤师资料,点击绑定");
		} else {
			// Setting the views is deferred to the handler rather than done inline.
			handler.sendEmptyMessage(updateUserInfo);
		}
	}
	
	private void setListener() {
		ll_myInfo.setOnClickListener(this);
		rl_advice.setOnClickListener(this);
		rl_setting.setOnClickListener(this);
		rl_change_thumbnail.setOnClickListener(this);
		rl_app_recomment.setOnClickListener(this);
		rl_exchange.setOnClickListener(this);
		rl_my_release.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Matches the view id of the clicked row, and ids set by setListener fall through to
		// default.
		switch (v.getId()) {
		case R.id.ll_myInfo:
			Intent intent = null;
			// With an empty or null server, tapping the profile opens account binding, and once
			// bound it opens the detail page for this user id.
			if (UserData.server == null||UserData.server.equals("")
					) {
				// 没有绑定帐号
				intent = new Intent(getActivity(),
						SettingGameInfoActivity.class);
				startActivity(intent);
			} else {
				intent = new Intent(getActivity(), MoreInfoActivity.class);
				intent.putExtra("u_id", UserData.user_id);
				startActivity(intent);
			}
			break;
		case R.id.rl_change_thumbnail:
			// Changing the avatar needs a bound account, and otherwise only a centred toast is
			// shown.
			if (UserData.server == null||UserData.server.equals("")
					) {
				ToastUtil.showTextInCenter(getActivity(),"您还未绑定召唤师资料",Toast.LENGTH_SHORT);
			} else {
				Intent changeThumbnailIntent = new Intent(getActivity(),
						ChangeThumbnailActivity.class);
				startActivity(changeThumbnailIntent);
			}
			break;
		case R.id.rl_my_release:
			Intent myReleaseIntent = new Intent(getActivity(),MyReleaseActivity.class);
			startActivity(myReleaseIntent);
			break;
		case R.id.rl_exchange:
			Intent exchangeIntent = new Intent(getActivity(),
					ExchangeActivity.class);
			startActivity(exchangeIntent);
			break;
		case R.id.rl_advice:
			Intent adviceIntent = new Intent(getActivity(),
					AdviceActivity.class);
			startActivity(adviceIntent);
			break;
		case R.id.rl_app_recommend:
			APPWall wall = new APPWall(getActivity(), "YOUR_APP_ID", "YOUR_POSITION_ID");
			// The app-recommendation wall is built on each tap and shown in portrait.
			wall.setScreenOrientation(Configuration.ORIENTATION_PORTRAIT);// 设置广告展示页面的方向，横屏ORIENTATION_LANDSCAPE或竖屏ORIENTATION_PORTRAIT
			wall.doShowAppWall();
			break;
		case R.id.rl_setting:
			Intent settingIntent = new Intent(getActivity(), SettingActivity.class);
			startActivity(settingIntent);
			break;
		default:
			break;
		}
	}
	//选择图片，设置头像
	private Tencent mTencent;
	@Override
	public void openPhoto(PictureSelectFragment pictureSelectFragment) {
		LogUtil.logi("AppManager.cacheDir:" +AppManager.cacheDir);
		// Gallery and camera share the same temp file path, so a new pick overwrites the last one.
		imageUri = Uri.parse("file://"+AppManager.cacheDir+"/temp.jpg");
		Intent intent = PictureUtil.getBigPictureIntent(imageUri);
	    // Request code BIG_PICTURE, 0, separates this result from the camera's CAMERA_PICTURE, 1.
	    startActivityForResult(intent, BIG_PICTURE);
	    // The selector dialog is dismissed after the intent is started.
	    pictureSelectFragment.dismiss();
	}

	@Override
	public void openCamera(PictureSelectFragment pictureSelectFragment) {
		LogUtil.logi("AppManager.cacheDir:" +AppManager.cacheDir);
		imageUri = Uri.parse("file://"+AppManager.cacheDir+"/temp.jpg");
		Intent intent = PictureUtil.getCameraIntent(imageUri);
		startActivityForResult(intent, CAMERA_PICTURE);
		pictureSelectFragment.dismiss();
	}

	@Override
	public void cancel(PictureSelectFragment pictureSelectFragment) {
		pictureSelectFragment.dismiss();
	}
	private final int BIG_PICTURE = 0;
	private final int CAMERA_PICTURE = 1;
	/**
	 * Set by openPhoto or openCamera before their activities start, and null until then.
	 */
	private Uri imageUri = null;
}
