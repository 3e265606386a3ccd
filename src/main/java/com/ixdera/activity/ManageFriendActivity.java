/*
 * Shows the friend-deletion list: onCreate binds the ListView from the delete_friend layout and
 * attaches a new DeleteFriendAdapter. The adapter is kept in a public static field, which each
 * creation replaces with one built for the newest instance.
 */
package com.ixdera.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.ixdera.R;
import com.ixdera.adapter.DeleteFriendAdapter;

/**
 * 管理好友
 */
public class ManageFriendActivity extends FragmentActivity
{
	public static DeleteFriendAdapter deleteFriendAdapter;
	private ListView lv_delete;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delete_friend);
		init();
		deleteFriendAdapter = new DeleteFriendAdapter(this);

		lv_delete.setAdapter(deleteFriendAdapter);
	}

	private void init()
	{

		lv_delete = (ListView) findViewById(R.id.lv_delete);

	}
}
