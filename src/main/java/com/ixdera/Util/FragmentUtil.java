/*
 * Shows dialog fragments on the activity's support FragmentManager with the Translucent_Origin
 * style. One is a notification with a title and content, tagged "notification". The other is a
 * loading dialog tagged "text", which is returned so the caller can dismiss it.
 */
package com.ixdera.Util;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.ixdera.R;
import com.ixdera.fragments.LoadingFragment;
import com.ixdera.fragments.NotificationFragment;

public class FragmentUtil {
	
	/**
	 * 显示FragmentDialog的提示框
	 * @param activity
	 * @param title
	 * @param content
	 */
	public static void showNotification(FragmentActivity activity,String title,String content) {
		NotificationFragment notification = new NotificationFragment();
		notification.setTitleAndContent(title, content);
		notification.setStyle(DialogFragment.STYLE_NORMAL, R.style.Translucent_Origin);
		notification.show(activity.getSupportFragmentManager(), "notification");
	}

	/**
	 * 显示FragmentDialog的提示框,loading
	 * @param activity
	 * @param msg
	 */

	public static LoadingFragment showLoading(FragmentActivity activity, String msg) {
		LoadingFragment loadFrag = new LoadingFragment();
		loadFrag.setText(msg);
		loadFrag.setStyle(DialogFragment.STYLE_NORMAL,R.style.Translucent_Origin);
		loadFrag.show(activity.getSupportFragmentManager(),"text");
		return loadFrag;
	}
}
