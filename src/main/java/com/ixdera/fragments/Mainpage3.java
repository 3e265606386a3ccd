/*
 * Shows a paged list of requirements for one category, picked from a drop-down panel, and opens a
 * release screen once the user's server is set. A category click, the first load, or a
 * pull-to-refresh asks RequirementManager for the first page. initUserInfo then makes sure every
 * publisher on the page has info in UsersInformation, and only after that is the page sent on.
 * Results arrive through callbacks and go as messages to the fragment's Handler, which is where
 * the list, loading panel and empty text are updated. currentType, offset and data are shared by
 * the click handler, the refresh listener and those callbacks, so a load continues from the offset
 * and array the last fetch left.
 */
package com.ixdera.fragments;

import IMClient.core.LDFConnection;
import IMClient.core.UserData;
import IMClient.managers.RequirementManager;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ixdera.R;
import com.ixdera.Util.GetGameInfoUtil;
import com.ixdera.Util.ToastUtil;
import com.ixdera.activity.ReleaseRequirementActivity;
import com.ixdera.adapter.UserRequireAdapter;
import com.ixdera.application.PicturesCacheManager;
import com.ixdera.application.UsersInformation;
import com.ixdera.customView.RefreshLinearLaout;

import java.io.File;
import java.nio.channels.SocketChannel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Mainpage3 extends Fragment implements android.view.View.OnClickListener {
	private FragmentActivity context;
	private ScrollView sv_lolrequirement;
	private final int SHOW_HEADER = 1;
	private View root;
	private TextView tv_requirement_more, tv_requirement_match,
			tv_requirement_rank, tv_requirement_no_money,
			tv_requirement_has_money, tv_requirement_shoutu,
			tv_requirement_baishi, tv_requirement_other, tv_requirement_category,
			tv_release_requirement,tv_no_requirement;
	private RefreshLinearLaout ll_require;
	private LinearLayout ll_loading;
	
	// 当前选中的类型(排位开黑,匹配开黑,无偿代练,有偿代练,我要拜师,我要收徒,其他
	private String currentType = "排位开黑";


	/**
	 * Message codes for handleMessage; together with SHOW_HEADER they must stay distinct because
	 * the handler switches on them.
	 */
	private final int UPDATA_ADAPTA = 2;
	private final int NO_REQUIREMENT = 3;
	private final int SHOW_PICTURE = 4;

	private UserRequireAdapter userRequireAdapter;

	/**
	 * Index of the next row to request. It is reset to 0 on refresh and on a category change, and
	 * advanced by getRequirement once a page's publisher info is ready.
	 */
	private int offset = 0;

	/**
	 * Static, so each onCreateView of any instance overwrites it with the newest view.
	 */
	public static ListView lv_content;
	
	/**
	 * Array the adapter shows. It stays null until a non-empty first page arrives; an add=false
	 * fetch replaces it and an add=true fetch appends to it.
	 */
	private JSONArray data;
	
	public static RelativeLayout rl_header;

	/**
	 * Created with no Looper argument, so it runs on the Looper of the thread that builds the
	 * fragment. Every view change from network callbacks goes through it.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_HEADER:
				rl_header.setVisibility(View.VISIBLE);
				break;
			// The first result for a list view creates and attaches the adapter. Later results swap
			// its data and notify it, so the ListView keeps one adapter.
			case UPDATA_ADAPTA:
				
				ll_loading.setVisibility(View.GONE);
				tv_no_requirement.setVisibility(View.GONE);
				lv_content.setVisibility(View.VISIBLE);
				JSONArray jsonArray = (JSONArray) msg.obj;
				// A new adapter is also made when the list lost its adapter, for example after a
				// new view was inflated; the earlier adapter, possibly null, is handed to the new
				// one.
				if (userRequireAdapter == null || lv_content.getAdapter() == null) {
					userRequireAdapter = new UserRequireAdapter(
							getActivity(), jsonArray, userRequireAdapter,
							Mainpage3.this);
					lv_content.setAdapter(userRequireAdapter);
				} else {
					try {
						// If setData throws, the stack trace is printed and the adapter is still
						// notified, with the data it held before.
						userRequireAdapter.setData(jsonArray);
					} catch (JSONException e) {
						
						e.printStackTrace();
					}
					userRequireAdapter.notifyDataSetChanged();
				}
				break;
			// The list is hidden so that rows of the category shown before do not stay under the
			// text.
			case NO_REQUIREMENT:
				ll_loading.setVisibility(View.GONE);
				tv_no_requirement.setVisibility(View.VISIBLE);
				lv_content.setVisibility(View.GONE);
				break;
			// The cached file name is also the tag of its view, looked up here on the list's own
			// thread, where the row being laid out is in the list.
			case SHOW_PICTURE:
				String fileName = msg.getData().getString("fileName");
				// findViewWithTag returns null when no row on screen carries this tag, for example
				// after the row scrolled away; the picture is then not set.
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

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		root = inflater.inflate(R.layout.main_page3, container, false);
		// init must run before the ll_require calls below, since the view fields are null until it
		// finds them.
		init();
		ll_require.setUp(true, true);
		ll_require.disableUpDown(false, false);
		ll_require.setEnableCustomUpDown(true);
		setListener();
		// Loads the default category, which matches the initial value of currentType.
		initMatch();
		return root;
	}

	private void init() {
		context = getActivity();
		tv_requirement_more = (TextView) root
				.findViewById(R.id.tv_requirement_more);
		tv_requirement_match = (TextView) root
				.findViewById(R.id.tv_requirement_match);
		tv_requirement_rank = (TextView) root
				.findViewById(R.id.tv_requirement_rank);
		tv_requirement_no_money = (TextView) root
				.findViewById(R.id.tv_requirement_no_money);
		tv_requirement_has_money = (TextView) root
				.findViewById(R.id.tv_requirement_has_money);
		tv_requirement_shoutu = (TextView) root
				.findViewById(R.id.tv_requirement_shoutu);
		tv_requirement_baishi = (TextView) root
				.findViewById(R.id.tv_requirement_baishi);
		tv_requirement_other = (TextView) root
				.findViewById(R.id.tv_requirement_other);
		sv_lolrequirement = (ScrollView) root
				.findViewById(R.id.sv_lolrequirement);
		tv_requirement_category = (TextView) root
				.findViewById(R.id.tv_requirement_category);
		tv_release_requirement = (TextView) root
				.findViewById(R.id.tv_release_requirement);
		ll_loading = (LinearLayout) root.findViewById(R.id.ll_loading);
		ll_require = (RefreshLinearLaout) root.findViewById(R.id.ll_require);
		lv_content = (ListView) root.findViewById(R.id.lv_content);
		tv_no_requirement = (TextView) root.findViewById(R.id.tv_no_requirement);
		rl_header = (RelativeLayout) root.findViewById(R.id.rl_header);
	}

	private void setListener() {
		tv_requirement_more.setOnClickListener(this);
		tv_requirement_match.setOnClickListener(this);
		tv_requirement_rank.setOnClickListener(this);
		tv_requirement_no_money.setOnClickListener(this);
		tv_requirement_has_money.setOnClickListener(this);
		tv_requirement_shoutu.setOnClickListener(this);
		tv_requirement_baishi.setOnClickListener(this);
		tv_requirement_other.setOnClickListener(this);
		tv_release_requirement.setOnClickListener(this);

		ll_require.setRefreshListener(new RefreshLinearLaout.RefreshListener() {

			@Override
			public void refresh() {
				// The refresh callback is always told null, and shouhui(true, false) runs whether
				// or not rows came back.
				offset = 0;
				try {
					getRequirement(currentType, 0, new IMClient.UserHandler.Handler() {

						@Override
						public void handle(JSONObject JSONObject,
								SocketChannel socketChannel) {
							ll_require.shouhui(true, false);
						}
					}, false);
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
			}

			@Override
			public void load() {
				try {
					getRequirement(currentType, offset, new IMClient.UserHandler.Handler() {

						@Override
						public void handle(JSONObject result,
								SocketChannel socketChannel) {
							// A non-null result means the page had rows, because the append path
							// passes an empty JSONObject. null means an empty page, which ends
							// loading with noMoreToLoad. The list stays as it is because offset is
							// not 0.
							if (result != null) {
								ll_require.shouhui(false, true);
							} else {
								ll_require.noMoreToLoad();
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
	 * Fetches one page of type from offset. When the page's publisher info is ready, the offset
	 * field becomes offset plus page size; for example, 10 rows at offset 20 give 30. With
	 * add=true each row is appended to data, and with add=false data becomes the page. An empty
	 * page posts NO_REQUIREMENT at offset 0 and calls a non-null handler with null. Callers pass a
	 * null handler only with offset 0.
	 */
	private void getRequirement(final String type, final int offset, final IMClient.UserHandler.Handler handler, final boolean add) throws JSONException {
		RequirementManager.getRequirement(offset, type, new IMClient.UserHandler.Handler() {

			@Override
			public void handle(JSONObject response, SocketChannel socketChannel) {
				
				try {
					// The response must hold a "value" string with JSON array text. Otherwise the
					// JSONException is caught below, and neither the list nor the caller's handler
					// hears back.
					String array=response.getString("value");
					final JSONArray jsonArray = new JSONArray(array);
					if (jsonArray.length() != 0) {
						if (add) {
							initUserInfo(jsonArray, new IMClient.UserHandler.Handler() {

								@Override
								public void handle(JSONObject JSONObject,
										SocketChannel socketChannel) {
									for (int i = 0; i < jsonArray.length(); i++) {
										// Every pass stores the same value. For 10 rows at offset
										// 20, offset becomes 30 on each pass.
										Mainpage3.this.offset = jsonArray.length() + offset;
										Message message = Message.obtain();
										message.what = UPDATA_ADAPTA;
										JSONObject jsonObject=null;
										try {
											jsonObject=jsonArray.getJSONObject(i);
										} catch (JSONException e) {
											e.printStackTrace();
										}
										// data must already hold the array set by an earlier
										// add=false load. The row is added on the handler's
										// thread, where the adapter reads the array, and before
										// the message below.
										final JSONObject row = jsonObject;
										Mainpage3.this.handler.post(new Runnable() {
											@Override
											public void run() {
												data.put(row);
											}
										});
										// This is the same array object the posted Runnables
										// append to, so the adapter sees each row once its
										// Runnable has run.
										message.obj = data;
										Mainpage3.this.handler.sendMessage(message);
										if (handler != null) {
											// The caller gets a non-null empty object here, which
											// load() reads as more rows may follow.
											handler.handle(new JSONObject(), null);
										}
									}
								}
							});
							
						} else {
							initUserInfo(jsonArray, new IMClient.UserHandler.Handler() {

								@Override
								public void handle(JSONObject JSONObject,
										SocketChannel socketChannel) {
									Mainpage3.this.offset = jsonArray.length() + offset;
									Message message = Message.obtain();
									message.what = UPDATA_ADAPTA;
									message.obj = jsonArray;
									// The page becomes the base array that later add=true pages
									// append to.
									data=jsonArray;
									Mainpage3.this.handler.sendMessage(message);
									if (handler != null) {
										handler.handle(null, null);
									}
								}
							});
						}

					} else {
						// Only an empty first page shows the no-requirement text. An empty later
						// page leaves the list showing what it had.
						if (offset == 0) {
							Mainpage3.this.handler.sendEmptyMessage(NO_REQUIREMENT);
						}
						if (handler != null) {
							handler.handle(null, null);
						}
					}
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
			}
		});
	}

	// 获取需求发布者的基本信息,完成后回调handler
	private void initUserInfo(JSONArray requirements, final IMClient.UserHandler.Handler handler)
			throws JSONException {
		// Sorts publishers by what is cached. With u_ids A (not cached), B (cached, "server" null)
		// and C (cached with server), A goes to the first array and B to the second, and C needs
		// nothing. A u_id on two rows is added twice.
		final JSONArray needToGetPrimaryInfo = new JSONArray();
		final JSONArray needToGetGameInfo = new JSONArray();

		for (int i = 0; i < requirements.length(); i++) {
			String user_id = requirements.getJSONObject(i).getString("u_id");

			JSONObject infoJson = UsersInformation.user_infos.get(user_id);

			if (infoJson == null) {
				needToGetPrimaryInfo.put(user_id);

			} else if (infoJson.isNull("server")) {
				needToGetGameInfo.put(user_id);

			}
		}
		
		if (needToGetPrimaryInfo.length() > 0) {
			// One batched request covers all uncached ids. The response is read as an object keyed
			// by user id.
			LDFConnection.getUserPrimaryInfo(needToGetPrimaryInfo, new IMClient.UserHandler.Handler() {

				@Override
				public void handle(JSONObject response,
						SocketChannel socketChannel) {
					
					for (int i = 0; i < needToGetPrimaryInfo.length(); i++) {
						String user_id = null;
						JSONObject json = null;
						try {
							user_id = needToGetPrimaryInfo.getString(i);
							// If the response has no entry for an id, json stays null and is
							// passed on as null.
							json = response.getJSONObject(user_id);
						} catch (JSONException e) {
							
							e.printStackTrace();
						}
						GetGameInfoUtil.initUserInfoNoThread(user_id, json, null);
					}

					// Users who only lack game info are handled inside this callback too. That way
					// the caller's handler is called once, after both arrays are done.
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
			// Without uncached users no request is made. The handler is then called at once on the
			// caller's thread, before initUserInfo returns.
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

	private void initMatch() {

		try {
			getRequirement("排位开黑", 0, null, false);
		} catch (JSONException e) {
			
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_requirement_more:
			// Toggles the category panel; the category cases below close it again.
			if (sv_lolrequirement.getVisibility() == View.VISIBLE) {
				sv_lolrequirement.setVisibility(View.GONE);
			} else {
				sv_lolrequirement.setVisibility(View.VISIBLE);
			}
			break;
		// Each category case sets the label, closes the panel, and stores currentType before
		// fetching, so later refresh and load calls use the new category. Resetting offset here
		// comes before the fetch's callback, which sets offset again from the page size.
		case R.id.tv_requirement_match:
			tv_requirement_category.setText("匹配开黑");
			sv_lolrequirement.setVisibility(View.GONE);
			currentType = "匹配开黑";
			try {
				getRequirement("匹配开黑", 0, null, false);
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
			offset = 0;
			break;
		case R.id.tv_requirement_rank:
			tv_requirement_category.setText("排位开黑");
			sv_lolrequirement.setVisibility(View.GONE);
			currentType = "排位开黑";
			try {
				getRequirement("排位开黑", 0, null, false);
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
			offset = 0;
			break;
		case R.id.tv_requirement_no_money:
			tv_requirement_category.setText("无偿代练");
			sv_lolrequirement.setVisibility(View.GONE);
			currentType = "无偿代练";
			try {
				getRequirement("无偿代练", 0, null, false);
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
			offset = 0;
			break;
		case R.id.tv_requirement_has_money:
			tv_requirement_category.setText("有偿代练");
			sv_lolrequirement.setVisibility(View.GONE);
			currentType = "有偿代练";
			try {
				getRequirement("有偿代练", 0, null, false);
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
			offset = 0;
			break;
		case R.id.tv_requirement_shoutu:
			tv_requirement_category.setText("我要收徒");
			sv_lolrequirement.setVisibility(View.GONE);
			currentType = "我要收徒";
			try {
				getRequirement("我要收徒", 0, null, false);
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
			offset = 0;
			break;
		case R.id.tv_requirement_baishi:
			tv_requirement_category.setText("我要拜师");
			sv_lolrequirement.setVisibility(View.GONE);
			currentType = "我要拜师";
			try {
				getRequirement("我要拜师", 0, null, false);
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
			offset = 0;
			break;
		case R.id.tv_requirement_other:
			tv_requirement_category.setText("其他");
			sv_lolrequirement.setVisibility(View.GONE);
			currentType = "其他";
			try {
				getRequirement("其他", 0, null, false);
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
			offset = 0;
			break;
		case R.id.tv_release_requirement:
			// The release screen opens only when UserData.server is non-null and non-empty.
			// Otherwise a centered long toast is shown.
			if(UserData.server!=null&&!UserData.server.equals("")){
				Intent intent=new Intent(getActivity(),ReleaseRequirementActivity.class);
				startActivity(intent);
			}else{
				ToastUtil.showTextInCenter(getActivity(), "请先绑定召唤师资料", Toast.LENGTH_LONG);
			}
			break;
		}
	}

	/**
	 * tag both identifies the image view in the list and names the cached file. The view is found
	 * and set through the handler, so this may be called from any thread.
	 */
	public void showPicture(String tag) {
		// Message.obtain takes a message from the shared pool, and sendMessage hands it back to
		// the Handler's queue.
		Message message = Message.obtain();
		message.what = SHOW_PICTURE;
		Bundle bundle = new Bundle();
		bundle.putString("fileName", tag);
		message.setData(bundle);
		handler.sendMessage(message);
	}
}
