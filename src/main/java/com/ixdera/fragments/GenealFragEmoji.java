/*
 * Builds a paged emoticon picker for the chat input. onCreateView reads the resource name prefix
 * and the emoticon count from its arguments, works out the page count, looks up each image id by
 * reflection on R.mipmap, and fills one GridView page per 18 ids inside a ViewPager with a row of
 * indicator dots. Tapping a cell appends a "---id---" marker to ChatActivity.et_content and
 * redraws it with images; the delete area removes one emoticon through EmoticonUtil. Static sizes
 * come from the screen size when the class loads.
 */
package com.ixdera.fragments;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixdera.R;
import com.ixdera.Util.ControlerUtil;
import com.ixdera.Util.DensityUtil;
import com.ixdera.Util.DeviceInfo;
import com.ixdera.Util.EmoticonUtil;
import com.ixdera.activity.APPEntryActivity;
import com.ixdera.activity.ChatActivity;
import com.ixdera.adapter.EmojiGridViewAdapter;
import com.ixdera.adapter.GeneraViewPagerAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * 通用的表情fragment
 * 
 * @commonPreText 通用的表情前缀,例如emoin_(i),commonPreText就是emoin_
 */
public class GenealFragEmoji extends Fragment implements View.OnClickListener {

	/**
	 * The default of 80 is always overwritten from the "emoticonCount" argument; a missing key
	 * gives 0, and so zero pages.
	 */
	public int EMOJI_TOTAL = 80,pageCount;
	public final int EachPageEmoticons = 18;
	public static int dotMaiginTop = 0;
	public static int dotWidth, vp_emojiHeight,emoticonWidth,edtextEmoWidth,ll_dotHeight;
	public View view;
	public ViewPager vp_emoji;
	private Drawable dotDeep, dotNormal;
	/**
	 * Holds the inflated page roots given to the pager; gridViews holds the GridView inside each
	 * one at the same index.
	 */
	public List<GridView> gridViews = new ArrayList<GridView>();
	public List<View> gridViewsList = new ArrayList<View>();
	private LinearLayout ll_dot;
	private RelativeLayout rl_del_emoticon;
	/**
	 * Index of the highlighted dot; it starts at 0 to match the deep dot addIndicatorDot gives
	 * page 0.
	 */
	public int lastDot;
	/**
	 * Entry i holds the image resource ids shown on page i.
	 */
	public List<List<Integer>> multiEmojis = new ArrayList<List<Integer>>();
	private String commonPreText;
	
	static{
		// Runs once when the class loads, so DeviceInfo and APPEntryActivity.applicationContext
		// must be set up before first use. Example: sHeight 1920 gives vp_emojiHeight 320 and
		// ll_dotHeight 40.
		dotWidth = DeviceInfo.sWidth /45;
		vp_emojiHeight = DeviceInfo.sHeight / 6;
		emoticonWidth = ( vp_emojiHeight - DensityUtil.dp2px(APPEntryActivity.applicationContext, 10) * 3) /3;
		edtextEmoWidth = DensityUtil.sp2px(APPEntryActivity.applicationContext, 20);
		ll_dotHeight = vp_emojiHeight /8;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		commonPreText = bundle.getString("commonPreText");
		// Order matters: EMOJI_TOTAL must be read before initFindViewById computes pageCount, and
		// addIdToList must fill the lists before addIndicatorDot and mSetAdapter index them up to
		// pageCount.
		EMOJI_TOTAL = bundle.getInt("emoticonCount");
		initFindViewById(inflater);
		iniVarables();
		try {
			addIdToList(inflater);
		} catch (Exception e) {
			e.printStackTrace();
		}
		addIndicatorDot();
		mSetAdapter();
		setControlerSize();
		setListener();
		return view;
	}

	public void setControlerSize(){
		ControlerUtil.setControlerSize(vp_emoji, DeviceInfo.sWidth,vp_emojiHeight);
	}
	
	public void iniVarables() {
		// Centres a dot of height sWidth/37 in the dot row. Example: sWidth 1080 and ll_dotHeight
		// 40 give (40 - 29) / 2 = 5.
		dotMaiginTop = (ll_dotHeight -DeviceInfo.sWidth /37) /2;
		dotDeep = getResources().getDrawable(R.mipmap.dot_deep);
		dotNormal = getResources().getDrawable(R.mipmap.dot_normal);
	}

	@SuppressLint("InflateParams")
	public void initFindViewById(LayoutInflater inflater) {
		// A partial last page counts. Example: 80 emoticons make 5 pages, the last holding 8.
		pageCount = (int) Math.ceil(EMOJI_TOTAL / (double) EachPageEmoticons);
		view = inflater.inflate(R.layout.fragment_emoji_viewpager, null);
		vp_emoji = (ViewPager) view.findViewById(R.id.vp_emoji);
		ll_dot = (LinearLayout) view.findViewById(R.id.ll_dot);
		rl_del_emoticon = (RelativeLayout) view
				.findViewById(R.id.rl_del_emoticon);
	}

	public void mSetAdapter() {
		vp_emoji.setAdapter(new GeneraViewPagerAdapter(gridViewsList));
		for (int i = 0; i < pageCount; i++) {
			gridViews.get(i).setAdapter(
					new EmojiGridViewAdapter(this.getActivity(), multiEmojis.get(i)));
		}
	}

	/**
	 * <p>描述:根据viewpager的页数添加指示点
	 * 返回值:无
	 */
	public void addIndicatorDot() {
		for (int i = 0; i < pageCount; i++) {
			ImageView dotView = new ImageView(this.getActivity());
			if (i == 0) {
				dotView.setImageDrawable(dotDeep);
			} else {
				dotView.setImageDrawable(dotNormal);
			}
			ll_dot.addView(dotView);
		}
		for(int j=0; j< pageCount; j++){
			// Sizes each dot as a dotWidth square; with sWidth 1080 that is 24 pixels.
			ControlerUtil.setControlerSizeAndMargin(ll_dot.getChildAt(j), dotWidth, dotWidth,5,0,5,0);
		}
	}

	public void setListener() {
		vp_emoji.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Resets the dot on the side the user came from. Example: from page 1 to page 2
				// the difference is positive, so dot 1 is reset; going back to page 1, dot 2 is
				// reset.
				if (position - lastDot > 0) {
					((ImageView) ll_dot.getChildAt(position - 1))
							.setImageDrawable(dotNormal);
				} else {
					((ImageView) ll_dot.getChildAt(position + 1))
							.setImageDrawable(dotNormal);
				}
				((ImageView) ll_dot.getChildAt(position))
						.setImageDrawable(dotDeep);
				lastDot = position;
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		
		addItemClickListener();
		// The delete area is routed to this fragment's onClick.
		rl_del_emoticon.setOnClickListener(GenealFragEmoji.this);
	}
	
	public String getResID(String resName) throws NoSuchFieldException,
			IllegalAccessException, IllegalArgumentException {
		Class<?> cl = R.drawable.class;
		Field field = cl.getField(resName);
		// Returns the int id of the named R.drawable field as a string; an unknown name throws
		// NoSuchFieldException.
		return field.get(null).toString();
	}
	
	@SuppressLint("InflateParams")
	public void addIdToList(LayoutInflater inflater) throws NoSuchFieldException,
			NumberFormatException, IllegalAccessException,
			IllegalArgumentException {
		for (int i = 0; i < pageCount; i++) {
			gridViewsList.add(inflater.inflate(R.layout.gridview_emoji, null));
			gridViews.add((GridView) gridViewsList.get(i).findViewById(
					R.id.gv_emoji));
		}

		for (int i = 0; i < pageCount; i++) {
			List<Integer> emojiIds = new ArrayList<Integer>();
			// Page i uses names numbered i*18+1 to (i+1)*18, up to EMOJI_TOTAL. Example: page 1
			// uses prefix19 to prefix36.
			for (int j = i * EachPageEmoticons + 1; j < (i + 1) * EachPageEmoticons + 1 && j <= EMOJI_TOTAL; j++) {
				// Example: prefix "emoin_" and j of 19 look up the field emoin_19; a missing field
				// throws and stops filling every later page.
				Field field = R.mipmap .class.getDeclaredField(commonPreText + j);
				// Converts the static int field to an Integer by way of its string form.
				Integer emojiId = Integer.parseInt(field.get(null).toString());
				emojiIds.add(emojiId);
			}
			multiEmojis.add(emojiIds);
		}
	}
	
	public void addItemClickListener() {
		for (int i = 0; i < gridViews.size(); i++) {
			GridView gridView = gridViews.get(i);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					try {
						// Reads a public field named ID from the cell's tag by reflection; any
						// failure is only printed and the text is left as it was.
						int ID = (Integer) view.getTag().getClass()
								.getField("ID").get(view.getTag());
						String preText = ChatActivity.et_content.getText().toString();
						// Example: existing text "hi" and ID 5 give "hi---5---", which
						// EmoticonUtil turns into text with images edtextEmoWidth square.
						String text = preText + "---" + ID + "---";
						SpannableString ss = EmoticonUtil
								.convertStringToSpannableString(
										GenealFragEmoji.this.getActivity(), text, "---",edtextEmoWidth,edtextEmoWidth);
						ChatActivity.et_content.setText(ss);
						// Moves the cursor to the end, after the new emoticon.
						ChatActivity.et_content.setSelection(ss.length());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_del_emoticon:
			// Removes an emoticon marked with "---" from the chat input, using the same image size
			// as when inserting.
			EmoticonUtil.deleteEmoticonByID(this.getActivity(),
					ChatActivity.et_content, "---",edtextEmoWidth);
			break;
		default:
			break;
		}

	}

	/**
	 * <p>
	 * 描述:与activity沟通的接口
	 * 返回值:无
	 */
	public interface fragEmoji2Interface {
		public void showEmoji();
	}

}
