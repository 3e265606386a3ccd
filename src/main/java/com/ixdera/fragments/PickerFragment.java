/*
 * Shows a dialog with one, two or three scrolling string lists, and the user scrolls each list to
 * pick a value. The lists come from the arguments bundle under keyDataOne/Two/Three, and initData
 * counts how many are present. Titles, start positions, per-list listeners and the confirm handler
 * are plain fields that onCreateView reads, so they must be set before the dialog is shown. Each
 * list gets its own PickerOnScrollListener, which turns the chosen row black and the previous one
 * gray, snaps the list when scrolling stops and reports the chosen text. Confirm passes this
 * fragment to ConfirmHandler, which reads the values through the getListView*Selected methods.
 */
package com.ixdera.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdera.R;
import com.ixdera.adapter.PickerAdapter;

import java.util.List;

public class PickerFragment extends DialogFragment{
	private View root;
	private Button btn_confirm;
	private Button btn_cancel;
	private String title;
	private TextView tv_title;
	
	/**
	 * Needs the view to exist with at least this many lists; otherwise the matching ListView field
	 * is still null.
	 */
	public String getListViewOneSelected() {
		return getListViewSelected(lv_content_one);
	}

	public String getListViewTwoSelected() {
		return getListViewSelected(lv_content_two);
	}

	public String getListViewThreeSelected() {
		return getListViewSelected(lv_content_three);
	}

	//获取被选中的值
	private String getListViewSelected(ListView listView) { 
		// Reads the row just above the last visible one. With first visible 5 and last 9, the
		// child index is 9-5-1=3, the fourth row on screen. Its tag must be a
		// PickerAdapter.Holder.
		int lastVisiblePosition = listView.getLastVisiblePosition();
		int firstVisiblePosition = listView.getFirstVisiblePosition();
		View view = listView.getChildAt(lastVisiblePosition - firstVisiblePosition - 1);
		PickerAdapter.Holder holder = (PickerAdapter.Holder) view.getTag();
		return holder.textView.getText().toString().trim();
	}

	public static final String keyDataOne = "keyDataOne";
	public static final String keyDataTwo = "keyDataTwo";
	public static final String keyDataThree = "keyDataThree";
	
	/**
	 * Filled from the arguments in initData; a null list means that column is absent.
	 */
	private List<String> data_one,data_two,data_three;

	private ListViewSelectedListener listViewSelectedListenerOne,listViewSelectedListenerTwo,listViewSelectedListenerThree;//对应每个Listview

	private TextView tv_template;//做辅助计算的textview

	/**
	 * Chosen by initData, and it selects both the layout and how many scroll listeners are
	 * attached.
	 */
	private int dataCount = 0;//数据的组数

	private PickerAdapter pickerAdapter_one,pickerAdapter_two,pickerAdapter_three; 

	private ListView lv_content_one,lv_content_two,lv_content_three;

	private TextView  one_last_textview,two_last_textview,three_last_textview;//保存上被选中的TextView

	/**
	 * Set from the first list's height on the first idle scroll and then used as the visible
	 * height for every list.
	 */
	private int lv_content_one_height = 0;
	/**
	 * Row height in pixels, taken from the template view's layout params.
	 */
	private int itemHeight = 0;
	/**
	 * Passed by value into each PickerOnScrollListener, so later changes inside the listener do
	 * not show up here.
	 */
	private boolean one_first = true;
	private boolean two_first = true;
	private boolean three_first = true;
	
	/**
	 * Start rows applied by setSelection in initView; they default to 0.
	 */
	private int positionOne;
	private int positionTwo;
	private int positionThree;

	private ConfirmHandler confirmHandler;
	
	private final int SHOW_SELECTED_BLACK = 0;//把真正被选中的条目的变成黑色
	
	private final int SHOW_SELECTED_GRAY = 1;//把不应该被选中的条目变成灰色
	
	private Boolean show_black = true;//默认要把被选中条目变成黑色
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// initData must run first because dataCount picks the layout, and setListener runs last
		// because it needs the ListViews created by initView.
		initData();
		initView(dataCount,inflater, container);
		
		setListener(dataCount);
		
		return root;
	}

	/**
	 * Only takes effect if called before onCreateView, since initView applies the title once.
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	
	private void initData() {
		Bundle bundle = getArguments();
		data_one = bundle.getStringArrayList(keyDataOne);
		data_two = bundle.getStringArrayList(keyDataTwo);
		data_three = bundle.getStringArrayList(keyDataThree);
		// The highest key present decides the count, so a third list alone still gives 3; the
		// first list is always assumed to exist.
		if (data_three != null) {
			dataCount = 3;
		}else if(data_two != null){
			dataCount = 2;
		}else{
			dataCount = 1;
		}
	}

	private void initView(int dataCount,LayoutInflater inflater, ViewGroup container) {
		switch (dataCount) {
		case 1:
			root = inflater.inflate(R.layout.picker_one_choice, container,false);
			lv_content_one = (ListView) root.findViewById(R.id.lv_content_one);
			pickerAdapter_one = new PickerAdapter(getActivity(), data_one);
			lv_content_one.setAdapter(pickerAdapter_one);
			// Scrolls the list so the preset row is at the top before the first layout.
			lv_content_one.setSelection(positionOne);
			break;
		case 2:
			root = inflater.inflate(R.layout.picker_two_choice, container,false);
			lv_content_one = (ListView) root.findViewById(R.id.lv_content_one);
			lv_content_two = (ListView) root.findViewById(R.id.lv_content_two);
			
			pickerAdapter_one = new PickerAdapter(getActivity(), data_one);
			pickerAdapter_two = new PickerAdapter(getActivity(), data_two);
			
			lv_content_one.setAdapter(pickerAdapter_one);
			lv_content_two.setAdapter(pickerAdapter_two);
			lv_content_one.setSelection(positionOne);
			lv_content_two.setSelection(positionTwo);
			break;
		case 3:
			root = inflater.inflate(R.layout.picker_three_choice, container,false);
			lv_content_one = (ListView) root.findViewById(R.id.lv_content_one);
			lv_content_two = (ListView) root.findViewById(R.id.lv_content_two);
			lv_content_three = (ListView) root.findViewById(R.id.lv_content_three);
			
			pickerAdapter_one = new PickerAdapter(getActivity(), data_one);
			pickerAdapter_two = new PickerAdapter(getActivity(), data_two);
			pickerAdapter_three = new PickerAdapter(getActivity(), data_three);
			
			lv_content_one.setAdapter(pickerAdapter_one);
			lv_content_two.setAdapter(pickerAdapter_two);
			lv_content_three.setAdapter(pickerAdapter_three);
			lv_content_one.setSelection(positionOne);
			lv_content_two.setSelection(positionTwo);
			lv_content_three.setSelection(positionThree);
			break;
		default:
			break;
		}

		tv_template = (TextView) root.findViewById(R.id.tv_template);//这个是给滑动监听用的参照物
		itemHeight = tv_template.getLayoutParams().height;

		btn_confirm = (Button) root.findViewById(R.id.btn_confirm);//确认
		btn_cancel = (Button) root.findViewById(R.id.btn_cancel);//取消
		
		tv_title = (TextView) root.findViewById(R.id.tv_title);
		// With no title set, the layout's own text stays.
		if (title != null) {
			tv_title.setText(title);
		}
	}
	
	private void setListener(int dataCount){
		// The list is always wired; the other two are wired only when dataCount says they exist.
		// The last_textview fields are null here and the listener keeps its own reference
		// afterwards.
		lv_content_one.setOnScrollListener(new PickerOnScrollListener(one_first, lv_content_one, one_last_textview, data_one,listViewSelectedListenerOne));
		
		switch (dataCount) {
		case 2:
			lv_content_two.setOnScrollListener(new PickerOnScrollListener(two_first, lv_content_two, two_last_textview, data_two,listViewSelectedListenerTwo));
			break;
		case 3:
			lv_content_two.setOnScrollListener(new PickerOnScrollListener(two_first, lv_content_two, two_last_textview, data_two,listViewSelectedListenerTwo));
			lv_content_three.setOnScrollListener(new PickerOnScrollListener(three_first, lv_content_three, three_last_textview, data_three,listViewSelectedListenerThree));
			break;

		default:
			break;
		}
		
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PickerFragment.this.dismiss();
				
			}
		});
		
		btn_confirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Confirm does not dismiss the dialog itself; the handler has to do it.
				if (confirmHandler != null) {
					confirmHandler.handler(PickerFragment.this);
				}
			}
		});
		
	}
	
	//公开的设置选中项的方法
	public void setListViewOneSelected(int position){
		// Stored only; it has effect when set before onCreateView.
		positionOne = position;
	}
	
	public void setListViewTwoSelected(int position){
		positionTwo = position;
	}
	
	public void setListViewThreeSelected(int position){
		positionThree = position;
	}
	
	public void setListViewOneSelectedListener(ListViewSelectedListener listViewSelectedListener) {
		listViewSelectedListenerOne = listViewSelectedListener;
	}

	public void setListViewTwoSelectedListener(ListViewSelectedListener listViewSelectedListener) {
		listViewSelectedListenerTwo = listViewSelectedListener;
	}

	public void setListViewThreeSelectedListener(ListViewSelectedListener listViewSelectedListener) {
		listViewSelectedListenerThree = listViewSelectedListener;
	}

	public void notifiDataChangedOne(List<String> data) {
		// Replaces the adapter's list directly, so it needs the view created and this column
		// present.
		pickerAdapter_one.data = data;
		pickerAdapter_one.notifyDataSetChanged();
	}

	public void notifiDataChangedTwo(List<String> data) {
		pickerAdapter_two.data = data;
		pickerAdapter_two.notifyDataSetChanged();
	}

	public void notifiDataChangedThree(List<String> data) {
		pickerAdapter_three.data = data;
		pickerAdapter_three.notifyDataSetChanged();
	}

	//滑动监听事件
	private class PickerOnScrollListener implements AbsListView.OnScrollListener{

		/**
		 * Lets onScroll highlight the initial row exactly once.
		 */
		private boolean firstShow = true;//保留第一次的item变黑色
		/**
		 * True after a touch drag, so the next idle state does one snap and report; it is cleared
		 * afterwards so further idle events do nothing.
		 */
		private boolean first = true;
		private ListView listView;
		private TextView lastTextView;
		private List<String> data;
		private ListViewSelectedListener listViewSelectedListener;

		public PickerOnScrollListener(boolean first, ListView listView,TextView textview, List<String> data,ListViewSelectedListener listViewSelectedListener) {
			this.first = first;
			this.listView = listView;
			this.lastTextView = textview;
			this.data = data;
			this.listViewSelectedListener = listViewSelectedListener;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE://滚动结束的时候
				if (first) {
					View currentView = null;
					int position = 0;
					// The height is cached once from the first list; the other lists assume the
					// same height.
					if (lv_content_one_height == 0) {
						lv_content_one_height = lv_content_one.getHeight();
					}
					int firstVisiblePosition = listView.getFirstVisiblePosition();
					int last = listView.getLastVisiblePosition();
					View lastView = listView.getChildAt(last-firstVisiblePosition);
					int bottom = lastView.getBottom();
					// How many pixels the last visible row sticks out below the list's bottom
					// edge.
					int bottomOverflow = bottom - lv_content_one_height;

					// Example: itemHeight 40, list height 400, last row bottom 425, overflow 25 ≥
					// 20. With last visible 9, position is 6 and child 1 supplies the text. With
					// overflow 0 the position is 7.
					if (bottomOverflow >= itemHeight / 2f) {
						position =  last - 3;
						currentView = listView.getChildAt(1);//获取tag
					}else if(bottomOverflow == 0){
						position =  last - 2;
						currentView = listView.getChildAt(1);//获取tag
					}
					else{
						position =  last - 2;
						int firstVisible = listView.getFirstVisiblePosition();
						int lastVisible = listView.getLastVisiblePosition();
						int childCount = lastVisible - firstVisible + 1;
						// When a partial overflow leaves four rows visible, the third child is
						// taken as the chosen row; otherwise the second is.
						if (childCount == 4) {
							currentView = listView.getChildAt(2);//获取tag
						}else{
							currentView = listView.getChildAt(1);//获取tag
						}
					}
					PickerAdapter.Holder holder = (PickerAdapter.Holder) currentView.getTag();
					lastTextView = holder.textView;
					holder.textView.setTextColor(Color.parseColor("#000000"));
					// Puts the computed row flush at the top so the chosen row lines up after the
					// snap.
					listView.setSelectionFromTop(position, 0);
					if (listViewSelectedListener != null) {
						listViewSelectedListener.onSelected(holder.textView.getText().toString());
					}
					
					first = false;
				}
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL://手指拖动
				// A new drag re-arms the snap and grays the row highlighted last.
				first = true;
				if (lastTextView != null) {
					lastTextView.setTextColor(Color.parseColor("#858585"));
				}

				break;
			default:
				break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
			// Runs on every scroll callback until a second child exists, then highlights it and
			// stops.
			if (firstShow) {
				View currentView = view.getChildAt(1);
				if (currentView != null) {
					PickerAdapter.Holder holder = (PickerAdapter.Holder) currentView.getTag();
					lastTextView = holder.textView;
					holder.textView.setTextColor(Color.parseColor("#000000"));

					firstShow = false;
				}
			}
		}

	}

	public interface ListViewSelectedListener {
		void onSelected(String value);
	}

	public interface ConfirmHandler {
		void handler(PickerFragment dialog);
	}
	
    public void setConfirmHandler(ConfirmHandler confirmHandler) {
		this.confirmHandler = confirmHandler;
	}
	
    /**
     * Handles only SHOW_SELECTED_BLACK. msg.obj must be a PickerOnScrollListener, and its second
     * visible child's text is reported to that listener.
     */
    Handler handler = new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
			case SHOW_SELECTED_BLACK:
				PickerOnScrollListener pickerOnScrollListener = (PickerOnScrollListener) msg.obj;
				View view = pickerOnScrollListener.listView.getChildAt(1);
				PickerAdapter.Holder holder = (PickerAdapter.Holder) view.getTag();
				if (pickerOnScrollListener.listViewSelectedListener != null) {
					pickerOnScrollListener.listViewSelectedListener.onSelected(holder.textView.getText().toString());
				}
				show_black = true;
				break;
			default:
				break;
			}
    	}
    };
}
