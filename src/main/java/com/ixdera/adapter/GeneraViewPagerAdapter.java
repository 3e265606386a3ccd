/*
 * Pages a fixed list of prebuilt views. Each page's key object is the view itself, which is added
 * to the pager on demand and removed when the pager drops it.
 */
package com.ixdera.adapter;

import java.util.List;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * 每页是一个事先建好的View
 */
public class GeneraViewPagerAdapter extends PagerAdapter {

	private List<View> views;

	public GeneraViewPagerAdapter(List<View> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity comparison works because instantiateItem returns the view itself as its key.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = views.get(position);
		// addView throws for a child that already has a parent, so a view still attached elsewhere
		// is detached first.
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
