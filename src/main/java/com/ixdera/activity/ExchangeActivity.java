/*
 * Lists exchange posts fetched through ExchangeManager.getExchange in the "经验交流" category, with
 * pull-to-refresh and load-more. getRequirement fetches one page starting at an offset.
 * initUserInfo then makes sure each poster's info is filled in UsersInformation.user_infos before
 * the page goes to the handler. The handler builds or updates the ExchangesAdapter on the main
 * thread. offset tracks how many posts are loaded so that load-more asks for the next page, while
 * refresh resets it and replaces the list. showPicture lets other code put a cached image onto the
 * list row tagged with its file name.
 */
package com.ixdera.activity;

import IMClient.core.LDFConnection;
import IMClient.core.UserData;
import IMClient.managers.ExchangeManager;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ixdera.R;
import com.ixdera.Util.GetGameInfoUtil;
import com.ixdera.Util.ToastUtil;
import com.ixdera.adapter.ExchangesAdapter;
import com.ixdera.application.PicturesCacheManager;
import com.ixdera.application.UsersInformation;
import com.ixdera.customView.RefreshLinearLaout;

import java.io.File;
import java.nio.channels.SocketChannel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeActivity extends FragmentActivity implements View.OnClickListener{
	//init
	private TextView tv_release_exchange;
	private RefreshLinearLaout ll_exchange;
	private ListView lv_content;
	private LinearLayout ll_loading;
	
	private ExchangesAdapter exchangesAdapter;
	
	private JSONArray data;
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exchange_activity);
		init();
		ll_exchange.setUp(true, true);
		ll_exchange.disableUpDown(false, false);
		ll_exchange.setEnableCustomUpDown(true);
		setListener();
		initExchange();
	}
	private void init() {
		tv_release_exchange = (TextView) findViewById(R.id.tv_release_exchange);
		ll_exchange = (RefreshLinearLaout) findViewById(R.id.ll_exchange);
		lv_content = (ListView) findViewById(R.id.lv_content);
		ll_loading = (LinearLayout) findViewById(R.id.ll_loading);
	}
	private void setListener() {
		tv_release_exchange.setOnClickListener(this);
		ll_exchange.setRefreshListener(new RefreshLinearLaout.RefreshListener() {
			@Override
			public void refresh() {
				// Refresh reloads from the start, so the next load-more counts on from this fresh
				// page.
				offset = 0;
				try {
					getRequirement(0, new IMClient.UserHandler.Handler(){
						@Override
						public void handle(JSONObject data, SocketChannel socketChannel) {
							// Runs once the refreshed page has been posted to the handler.
							ll_exchange.shouhui(true, false);
						}
					}, false);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void load() {
				try {
					getRequirement(offset, new IMClient.UserHandler.Handler() {
						@Override
						public void handle(JSONObject data,
								SocketChannel socketChannel) {
							// getRequirement reports null after posts were appended and an empty
							// JSONObject when the next page came back empty, so a non-null value
							// means nothing more to load.
							if (data == null) {
								ll_exchange.shouhui(false, true);
							} else {
								ll_exchange.noMoreToLoad();
							}
						}
					}, true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Number of posts already shown, set in getRequirement's callbacks to the request offset plus
	 * the page length; for example, offset 20 with a page of 10 gives 30.
	 */
	private int offset;
	private void initExchange() {
		try {
			// The first load passes no callback.
			getRequirement(0, null, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 初始化用户信息
	 */
	private void initUserInfo(final JSONArray jsonArray, final IMClient.UserHandler.Handler handler) throws JSONException {
		// Users missing from user_infos need their primary info fetched; users present but with no
		// "server" value only need their game info filled in.
		final JSONArray needToGetPrimaryInfo = new JSONArray();
		final JSONArray needToGetGameInfo = new JSONArray();
		for (int i = 0; i < jsonArray.length(); i++) {
			String user_id = jsonArray.getJSONObject(i).getString("u_id");
			JSONObject infoJson = UsersInformation.user_infos.get(user_id);
			if (infoJson == null) {
				needToGetPrimaryInfo.put(user_id);
			} else {
				if (infoJson.isNull("server")) {
					needToGetGameInfo.put(user_id);
				}
			}
		}
		if (needToGetPrimaryInfo.length() > 0) {
			// After the reply, each fetched user and then each game-info-only user goes through
			// initUserInfoNoThread, and only then is the handler called; if a user is missing from
			// the reply, json stays null and is still passed on.
			LDFConnection.getUserPrimaryInfo(needToGetPrimaryInfo, new IMClient.UserHandler.Handler(){
				@Override
				public void handle(JSONObject jsonObject, SocketChannel socketChannel) {
					for (int i = 0; i < needToGetPrimaryInfo.length(); i++) {
						String user_id = null;
						JSONObject json = null;
						try {
							user_id = needToGetPrimaryInfo.getString(i);
							json = jsonObject.getJSONObject(user_id);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						GetGameInfoUtil.initUserInfoNoThread(user_id, json, null);
					}
					for (int i = 0; i < needToGetGameInfo.length(); i++) {
						String user_id = null;
						try {
							user_id = needToGetGameInfo.getString(i);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						JSONObject infoJson = UsersInformation.user_infos.get(user_id);
						GetGameInfoUtil.initUserInfoNoThread(user_id, infoJson, null);
					}
					if (handler != null) {
						handler.handle(null, null);
					}
				}
			});
		} else {
			// No fetch is needed here, so game info is filled in at once on the calling thread
			// before the handler is called.
			for (int i = 0; i < needToGetGameInfo.length(); i++) {
				String user_id = null;
				try {
					user_id = needToGetGameInfo.getString(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				JSONObject infoJson = UsersInformation.user_infos.get(user_id);
				GetGameInfoUtil.initUserInfoNoThread(user_id, infoJson, null);
			}
			if (handler != null) {
				handler.handle(null, null);
			}
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_release_exchange:
			// Releasing a post requires a bound server in UserData; when it is null or empty, a
			// toast is shown instead.
			if(UserData.server == null || UserData.server.equals("")){
				ToastUtil.showTextInCenter(this, "请先绑定召唤师资料", Toast.LENGTH_LONG);
			}else{
				Intent intent = new Intent(this, ReleaseExchangeActivity.class);
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Through the handler, finds the list item tagged with this path and shows the cached picture
	 * on it.
	 */
	public void showPicture(String path) {
		Message message = Message.obtain();
		message.what = SHOW_PICTURE;
		Bundle bundle = new Bundle();
		bundle.putString("fileName", path);
		message.setData(bundle);
		handler.sendMessage(message);
	}
	private final int SHOW_PICTURE = 4;
	private final int UPDATE_ADAPTER = 2;
	/*
	 * 刷新列表数据与显示图片
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The adapter is created for the first page and reused after that through setData and
			// notifyDataSetChanged.
			case UPDATE_ADAPTER:
				ll_loading.setVisibility(View.GONE);
				JSONArray jsonArray = (JSONArray) msg.obj;
				if (exchangesAdapter == null) {
					exchangesAdapter = new ExchangesAdapter(ExchangeActivity.this, jsonArray);
					lv_content.setAdapter(exchangesAdapter);
				} else {
					try {
						exchangesAdapter.setData(jsonArray);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					exchangesAdapter.notifyDataSetChanged();
				}
				break;
			// The view is looked up here on the list's own thread, where the row being laid out is
			// in the list.
			case SHOW_PICTURE:
				String fileName = msg.getData().getString("fileName");
				// findViewWithTag returns null when no row on screen carries this tag, so the
				// image is set only when the row is found.
				SimpleDraweeView simpleDraweeView = (SimpleDraweeView) lv_content.findViewWithTag(fileName);
				String path = PicturesCacheManager.getCachedRequirePath(fileName);
				File file = new File(path);
				if (simpleDraweeView != null) {
					simpleDraweeView.setImageURI(Uri.fromFile(file));
				}
				break;
			}
		}
	};
	/**
	 * Fetches posts from offset. When add is true they are appended to data; otherwise they
	 * replace it. handlerResponse gets an empty JSONObject when an append brings nothing, or null
	 * after the page has been posted.
	 */
	private void getRequirement(final int offset, final IMClient.UserHandler.Handler handlerResponse, final boolean add) throws JSONException {
		ExchangeManager.getExchange(offset, "经验交流", new IMClient.UserHandler.Handler() {
			@Override
			public void handle(JSONObject jsonobject, SocketChannel socketChannel) {
				try {
					// The reply's "value" field holds the posts as a JSON array string.
					final JSONArray jsonArray = new JSONArray(jsonobject.getString("value"));
					// An empty page to append tells load-more that nothing is left; an empty first
					// page or refresh is shown as an empty list below.
					if(jsonArray.length() == 0 && add){
						if(handlerResponse != null){
							handlerResponse.handle(new JSONObject(), null);
						}
					}else{
						if(add){
							initUserInfo(jsonArray, new IMClient.UserHandler.Handler() {
								@Override
								public void handle(
										JSONObject object,
										SocketChannel socketChannel1) {
									// For each post, the post is appended to data and an
									// UPDATE_ADAPTER message is sent with the whole array. A page
									// of three posts therefore sends three messages and calls
									// handlerResponse three times. data must already hold a page
									// set by a non-append load.
									for (int i = 0; i < jsonArray.length(); i++) {
										ExchangeActivity.this.offset = offset + jsonArray.length();
										Message message = Message.obtain();
										message.what = UPDATE_ADAPTER;
										JSONObject json = null;
										try {
											json = jsonArray.getJSONObject(i);
										} catch (JSONException e) {
											e.printStackTrace();
										}
										data.put(json);
										message.obj = data;
										handler.sendMessage(message);
										if(handlerResponse != null){
											handlerResponse.handle(null, null);
										}
									}
								}
							});
						}else{
							initUserInfo(jsonArray, new IMClient.UserHandler.Handler() {
								@Override
								public void handle(
										JSONObject object,
										SocketChannel socketChannel1) {
									ExchangeActivity.this.offset = offset + jsonArray.length();
									Message message = Message.obtain();
									message.what = UPDATE_ADAPTER;
									message.obj = jsonArray;
									// data keeps the current list so that later appends add to it.
									data = jsonArray;
									handler.sendMessage(message);
									if(handlerResponse != null){
										handlerResponse.handle(null, null);
									}
								}
							});
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
