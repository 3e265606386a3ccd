/*
 * Reads the status bar height from the platform's own dimension resource, and the display height
 * in pixels.
 */
package com.ixdera.Util;

import android.content.Context;

public class ScreenUtil {

	/**
	 * 状态栏的高度
	 */
	public static int getStatusHeight(Context context) {
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// getIdentifier returns 0 when no such resource exists, so the height then falls back to
		// 0.
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}

	/**
	 * 屏幕的高度
	 */
	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
