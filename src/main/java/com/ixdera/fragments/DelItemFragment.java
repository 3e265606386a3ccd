/*
 * Shows a confirm dialog for removing one user, whose id comes from the "u_id" argument, from the
 * shared friends list. Confirm replaces UserData.friends with the result of
 * GenericUtil.deleteItem, calls RequestManager.setFriends, dismisses, refreshes the
 * ManageFriendActivity adapter only if hasAdapter(true) was called, then refreshes MainPage2's
 * friends adapter. Cancel only dismisses.
 */
package com.ixdera.fragments;

import IMClient.core.UserData;
import IMClient.managers.RequestManager;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdera.R;
import com.ixdera.Util.GenericUtil;
import com.ixdera.activity.ManageFriendActivity;

import org.json.JSONException;

/**
 * 删除项的fragment
 */
public class DelItemFragment extends DialogFragment {
	private View root;
	private TextView tv_cancle, tv_comfirm, tv_del_query;
	private String deletedUserId;
	private boolean hasAdapter;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.del_item, container,
				false);
		// The caller must set arguments containing "u_id"; getArguments() returns null when none
		// were set.
		deletedUserId = this.getArguments().getString("u_id");
		init();
		setListener();
		return root;
	}

	private void init() {
		tv_del_query = (TextView) root.findViewById(R.id.tv_del_query);
		tv_comfirm = (TextView) root.findViewById(R.id.tv_confirm);
		tv_cancle = (TextView) root.findViewById(R.id.tv_cancel);
	}

	/**<p>描述:是否有adapter适佩器,如果传true,就在删除项时同时通知adapter
	 * 返回值:无
	 */
	public void hasAdapter(boolean has){
		// Defaults to false, so the ManageFriendActivity adapter is left alone unless this is
		// called before confirm is clicked.
		hasAdapter = has;
	}
	
	private void setListener() {
		tv_comfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					UserData.friends = GenericUtil.deleteItem( UserData.friends, deletedUserId);
					RequestManager.setFriends();
					dismiss(); 
					if(hasAdapter){
						ManageFriendActivity.deleteFriendAdapter.notifyDataSetChanged();
					}
					MainPage2.updateFriendsAdapter(UserData.friends);
					
				} catch (JSONException e) {
					// If deleteItem or setFriends throws, dismiss is never reached and the dialog
					// stays open.
					e.printStackTrace();
				}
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
