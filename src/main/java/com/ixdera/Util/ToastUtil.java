/*
 * Shows a toast centred on the screen; duration is passed straight to Toast.
 */
package com.ixdera.Util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtil {

	/**
	 * 在屏幕中间显示提示
	 */
	public static void showTextInCenter(Context context, String text, int duration) {
		Toast toast = Toast.makeText(context, text, duration);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
