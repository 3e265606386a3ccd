/*
 * Shows the picture messages of one chat as swipeable, zoomable pages, opening on the picture the
 * caller passed in. onCreate scans the user's messages in UsersInformation.user_chat_msg for ones
 * starting with "---/" and takes the path between the "---" markers. It records each path with its
 * position and then inflates one page per picture. setPicture decodes a picture's file and posts
 * it to the handler, which hides that page's loading bar and gives the bitmap to its zoom view. It
 * runs for the starting page and again on each page selection.
 */
package com.ixdera.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdera.R;
import com.ixdera.Util.DeviceInfo;
import com.ixdera.Util.LogUtil;
import com.ixdera.adapter.GeneraViewPagerAdapter;
import com.ixdera.application.UsersInformation;
import com.ixdera.customView.ZoomAdapterImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatPictureBrowserActivity extends Activity {
	/**
	 * One inflated page per picture, in the same order as picAddress; the three lists below hold
	 * child views of these pages at the same indices.
	 */
	private List<View> views = new ArrayList<View>();
	/** 存放图片的list **/
	private List<ZoomAdapterImageView> zoomImageViews = new ArrayList<ZoomAdapterImageView>();
	/** 存放进度条的list **/
	private List<LinearLayout> ll_loadings = new ArrayList<LinearLayout>();
	/** 存放显示当前图片位置的view **/
	private List<TextView> tv_show_current_pics = new ArrayList<TextView>();
	private LayoutInflater inflater;
	private GeneraViewPagerAdapter generaViewPagerAdapter;
	public static ViewPager vp_pics;
	public static ChatPictureBrowserActivity pictureBrowserActivityThis;
	private TextView tv_no_pic;
	private String user_id;
	private List<String> picAddress = new ArrayList<String>();
	/**
	 * Maps each picture path to its page position so the opened message can be turned into its
	 * page; a path seen twice keeps its later position.
	 */
	private Map<String, Integer> picIndexs = new HashMap<String, Integer>();
	/**
	 * Counts the picture messages found; after the scan in onCreate it equals the number of pages.
	 */
	private int index = 0;
	/** 存放已经加载过的图片的map **/
	private Map<Integer, Bitmap> pics = new HashMap<Integer, Bitmap>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		user_id = intent.getStringExtra("u_id");
		String msg = intent.getStringExtra("msg");
		// The opened message carries its path between "---" markers, in the same form as the chat
		// messages scanned below.
		String requiredAddress = getPathContent(msg);
		List<JSONObject> chat_msgs = UsersInformation.user_chat_msg.get(user_id);
		try {
			for (int i = 0; i < chat_msgs.size(); i++) {
				String str = chat_msgs.get(i).getString("msg");
				// Messages of four characters or fewer are skipped, so substring(0, 4) cannot
				// throw and a bare "---/" is not taken as a picture.
				if(str.length() <= 4){
					continue;
				}
				if (str.substring(0, 4).equals("---/")) {
					String address = getPathContent(str);
					picAddress.add(address);
					picIndexs.put(address, index);
					index++;
				}
			}
			setContentView(R.layout.show_pics);
			// init must run before initViews, because initViews uses the inflater and vp_pics that
			// init sets.
			init();
			initViews();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setAdapter();
		setListener();
		// The opened message's path must be one found by the scan; otherwise get returns null and
		// unboxing it to int throws.
		int requiredIndex = picIndexs.get(requiredAddress);
		vp_pics.setCurrentItem(requiredIndex);
		// The first picture is loaded here directly rather than being left to the page listener.
		setPicture(requiredIndex);
	}

	/**
	 * 初始化控件
	 * */
	private void init() {
		vp_pics = (ViewPager) findViewById(R.id.vp_pics);
		tv_no_pic = (TextView) findViewById(R.id.tv_no_pic);
		inflater = LayoutInflater.from(this);
		pictureBrowserActivityThis = this;
	}

	/**
	 * 添加监听
	 * */
	private void setListener() {
		vp_pics.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				setPicture(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	/**
	 * Uses a bitmap held in pics for this index when there is one, otherwise decodes the file at
	 * picAddress[index]; the result goes to the handler with its index in arg1.
	 */
	private void setPicture(int index) {
		Bitmap bitmap = pics.get(index);
		if(bitmap == null){
			// release bitmap
			if(pics.size() > 1){
				Set<Integer> keys = pics.keySet();
				Iterator<Integer> iterator = keys.iterator();
				List<Integer> iKeys = new ArrayList<Integer>();
				while(iterator.hasNext()){
					int key = iterator.next();
					Bitmap recycleneedBitmap = pics.get(key);
					recycleneedBitmap.recycle();
				}
				for (int i = 0; i < iKeys.size(); i++) {
					pics.remove(iKeys.get(i));
				}
			}
			String address = picAddress.get(index);
			// decodeFile returns null when the file cannot be decoded, and that null is still
			// posted to the page's view.
			bitmap = BitmapFactory.decodeFile(address);
		}
		Message message = Message.obtain();
		LogUtil.logi("chat bitmap:"+bitmap);
		message.obj = bitmap;
		message.what = SHOW_PIC;
		message.arg1 = index;
		handler.sendMessage(message);
	}

	private void setAdapter() {
		generaViewPagerAdapter = new GeneraViewPagerAdapter(views);
		vp_pics.setAdapter(generaViewPagerAdapter);
	}

	private void initViews() throws JSONException {
		for (int i = 0; i < index; i++) {

			View view = inflater.inflate(R.layout.show_other_picture, vp_pics,
					false);
			ZoomAdapterImageView zoomImageView = (ZoomAdapterImageView) view
					.findViewById(R.id.zv_pic);
			LinearLayout ll_loading = (LinearLayout) view
					.findViewById(R.id.ll_loading);
			TextView tv_show_current_pic = (TextView) view
					.findViewById(R.id.tv_show_current_pic);
			// Shows position over total; for example, the second of five pictures reads "2/5".
			tv_show_current_pic.setText(i + 1 + "/" + index);
			views.add(view);
			zoomImageViews.add(zoomImageView);
			ll_loadings.add(ll_loading);
			tv_show_current_pics.add(tv_show_current_pic);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Set<Integer> keys = pics.keySet();
		Iterator<Integer> iterator = keys.iterator();
		while(iterator.hasNext()){
			int key = iterator.next();
			Bitmap recycleneedBitmap = pics.get(key);
			recycleneedBitmap.recycle();
		}
	}

	/**
	 * 得到---中间的路径
	 */
	public String getPathContent(String str) {
		// Keeps the text between each pair of "---" markers, so the last complete pair wins;
		// "---/a.jpg---" gives "/a.jpg", and with fewer than two markers the result is null.
		String path = null;
		Pattern pattern = Pattern.compile("---");
		Matcher matcher = pattern.matcher(str);
		int start = 0, end;
		while (matcher.find()) {
			start = matcher.end();
			if (matcher.find()) {
				end = matcher.start();
				path = str.substring(start, end);
			}
		}
		return path;
	}
	private final int SHOW_PIC = 0;
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_PIC:
				// arg1 names the page the bitmap was decoded for, so it is shown there even if the
				// user has swiped on since.
				ll_loadings.get(msg.arg1).setVisibility(View.GONE);
				zoomImageViews.get(msg.arg1).setBitmap((Bitmap) msg.obj, DeviceInfo.sWidth, APPEntryActivity.contentHeight, vp_pics);
				break;
			default:
				break;
			}
		}
	};
}
