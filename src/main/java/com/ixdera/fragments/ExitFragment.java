/*
 * Asks the user to confirm logging out. Confirm saves the current user id and password through
 * LoginActivity.saveLoginInfo with false as the third argument, sets the static exit flag, and
 * closes the connection through WinMainActivity; it does not dismiss the dialog itself. Cancel
 * only dismisses.
 */
package com.ixdera.fragments;

import IMClient.core.UserData;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdera.R;
import com.ixdera.activity.LoginActivity;
import com.ixdera.activity.WinMainActivity;

import org.json.JSONException;

/**
 * 退出登录时显示的fragment
 */
public class ExitFragment extends DialogFragment {

	private View root;
	private TextView tv_cancle, tv_comfirm,tv_exit_app;
	/**
	 * Static, so it is shared by every instance; nothing in this class sets it back to false.
	 */
	public static boolean exit = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.exit, container,
				false);
		init();
		setListener();
		return root;
	}

	/**
	 * tv_exit_app is assigned only in onCreateView, so calling this before the view exists throws
	 * a NullPointerException.
	 */
	public void setContent(String text){
		tv_exit_app.setText(text);
	}
	private void init() {
		tv_comfirm = (TextView) root.findViewById(R.id.tv_confirm);
		tv_cancle = (TextView) root.findViewById(R.id.tv_cancel);
		tv_exit_app = (TextView) root.findViewById(R.id.tv_exit_app);
	}

	private void setListener() {
		tv_comfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					LoginActivity.saveLoginInfo(UserData.user_id, UserData.user_pwd,false);
				} catch (JSONException e) {
					// A save failure is only printed; the flag is still set and the connection
					// still closed.
					e.printStackTrace();
				}
				exit = true;
				WinMainActivity.closeConnection();
			}
		});
		tv_cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
