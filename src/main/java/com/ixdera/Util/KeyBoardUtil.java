/*
 * Estimates the soft keyboard height as the part of the root view below the window's visible
 * frame, never less than 0.
 */
package com.ixdera.Util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

public class KeyBoardUtil {

	/**
	 * 当前软键盘的高度，未弹出时为0
	 */
	public static int getSoftKeyboardHeight(Activity activity) {
		View decorView = activity.getWindow().getDecorView();
		Rect rect = new Rect();
		decorView.getWindowVisibleDisplayFrame(rect);
		return Math.max(0, decorView.getRootView().getHeight() - rect.bottom);
	}
}
