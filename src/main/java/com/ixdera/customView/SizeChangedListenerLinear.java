/*
 * Passes each size change to one optional listener after LinearLayout has handled it.
 */
package com.ixdera.customView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 大小改变时通知监听者的LinearLayout
 */
public class SizeChangedListenerLinear extends LinearLayout {

	private OnResizeListener mOnResizeListener;

	public SizeChangedListenerLinear(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The listener stays null until setOnResizeListener is called, so earlier size changes are
		// not reported.
		if (null != mOnResizeListener) {
			mOnResizeListener.OnResize(w, h, oldw, oldh);
		}
	}

	public void setOnResizeListener(OnResizeListener l) {
		// A new listener replaces the old one, and passing null stops the callbacks.
		mOnResizeListener = l;
	}

	/**
	 * 当大小改变时将调用此接口
	 */
	public interface OnResizeListener {
		void OnResize(int w, int h, int oldw, int oldh);
	}
}
