/*
 * Supplies a list of strings to a picker, with one text row per item inflated from picker_item.
 * Row views are reused through a holder kept in each view's tag.
 */
package com.ixdera.adapter;

import java.util.List;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixdera.R;

/**
 * 选择器每行一个文字，行高与选择器布局里的tv_template一致
 */
public class PickerAdapter extends BaseAdapter {

	/**
	 * Callers that change this public list must then call notifyDataSetChanged.
	 */
	public List<String> data;
	private LayoutInflater inflater;

	public PickerAdapter(Context context, List<String> data) {
		this.data = data;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids do not stay stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// A recycled row already carries its Holder as its tag, so findViewById runs only once per
		// inflated row.
		if (convertView == null) {
			holder = new Holder();
			convertView = inflater.inflate(R.layout.picker_item, parent, false);
			holder.textView = (TextView) convertView.findViewById(R.id.tv_picker_item);
			convertView.setTag(holder);
		} else
			holder = (Holder) convertView.getTag();
		holder.textView.setText(data.get(position));
		return convertView;
	}

	public class Holder {
		public TextView textView;
	}
}
