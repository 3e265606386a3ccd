/*
 * Shows registration progress in a dialog and exposes its widgets as public fields, so the caller
 * can update the progress bar, the hint text and the success image. The fields stay null until
 * onCreateView has inflated the layout.
 */
package com.ixdera.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixdera.R;

/**
* @Description: 展示注册进度
*
*/
public class RegisteringFragment extends DialogFragment {

	// 定义视图中的数据控件
	public View view;
	
	public ImageView iv_registerSuccess;
	public TextView tv_progressHint;
	public LinearLayout ll_root;
	public ProgressBar pb_register;
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.on_registering, container, false);
		iniFindViewById();
		return view;
	}

	/**
	 * Called from onCreateView after view is set; calling it earlier fails on the null view.
	 */
	public void iniFindViewById()
	{
		ll_root = (LinearLayout)view.findViewById(R.id.ll_root);
		pb_register = (ProgressBar)view.findViewById(R.id.pb_register);
		iv_registerSuccess = (ImageView)view.findViewById(R.id.iv_registerSuccess);	
		tv_progressHint = (TextView)view.findViewById(R.id.tv_progressHint);	
	}
}
