/*
 * Stores the screen size in pixels in static fields. These are filled only when iniDeviceInfo is
 * called with an activity, and both read 0 until then.
 */
package com.ixdera.Util;

import android.app.Activity;
import android.util.DisplayMetrics;

public class DeviceInfo {
	// 屏幕宽高，单位像素，高包括状态栏
	public static int sWidth;
	public static int sHeight;

	public static void iniDeviceInfo(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		sWidth = dm.widthPixels;
		sHeight = dm.heightPixels;
	}
}
