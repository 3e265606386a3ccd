/*
 * Shows a progress dialog with a message. setText only stores the text, which init copies into the
 * label when the view is created, so it must be called before showing. updateText and
 * hideProgressBar change the live views and work only after onCreateView has run.
 */
package com.ixdera.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixdera.R;

/**
 * 加载fragment
 */
public class LoadingFragment extends DialogFragment {
	private View root;
	public ProgressBar pb_login;
	public TextView tv_text;
	public ImageView iv_registerSuccess;
	private String text;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.loading, container,
				false);
		init();
		return root;
	}

	/**<p>描述:设置文本
	 * 返回值:无
	 */
	public void setText(String string){
		text = string;
	}
	
	private void init() {
		tv_text = (TextView) root.findViewById(R.id.tv_text);
		pb_login = (ProgressBar) root.findViewById(R.id.pb_login);
		iv_registerSuccess = (ImageView) root.findViewById(R.id.iv_registerSuccess);
		// If setText was never called, text is null and the label shows empty text.
		tv_text.setText(text);
	}
	
	/**<p>描述:显示提示语
	 * 返回值:无
	 */
	public void updateText(String text){
		tv_text.setText(text);
	} 
	
	/**<p>描述:隐藏进度条
	 * 返回值:无
	 */
	public void hideProgressBar(){
		// GONE also frees the bar's layout space.
		pb_login.setVisibility(View.GONE);
	}

}
