/*
 * Lists the current user's friends from the shared UserData.friends array of user ids. Each row
 * shows the friend's game id, taken from UsersInformation.user_infos, and a delete control.
 * Tapping delete opens a DelItemFragment dialog that receives that friend's id under "u_id".
 */
package com.ixdera.adapter;

import IMClient.core.UserData;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixdera.R;
import com.ixdera.application.UsersInformation;
import com.ixdera.fragments.DelItemFragment;

import org.json.JSONException;

public class DeleteFriendAdapter extends BaseAdapter{

	private FragmentActivity context;
	private LayoutInflater inflater;
	
	public DeleteFriendAdapter(FragmentActivity context){
		this.context=context;
		this.inflater=LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		// Reads the shared array's length on each call, so the list reflects changes to it once
		// the adapter is notified.
		return UserData.friends.length();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		
		if (convertView==null) {
			holder=new Holder();
			convertView=inflater.inflate(R.layout.delete_friends_layout, null);
			holder.tv_gameId=(TextView) convertView.findViewById(R.id.tv_gameId);
			holder.tv_delete=(TextView) convertView.findViewById(R.id.tv_delete);
			convertView.setTag(holder);
		}else
			holder=(Holder) convertView.getTag();
		// The listener is replaced on each bind and captures this position's user id, so a
		// recycled row deletes the friend it now shows. A JSONException leaves the row's text and
		// listener from its previous use.
		try {
			final String user_id=UserData.friends.getString(position);
			holder.tv_gameId.setText(UsersInformation.user_infos.get(user_id).getString("gameId"));
			holder.tv_delete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					DelItemFragment delItemFragment=new DelItemFragment();
					Bundle bundle=new Bundle();
	                bundle.putString("u_id", user_id);
	                delItemFragment.setArguments(bundle);
	                delItemFragment.hasAdapter(true);
					delItemFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Translucent_Origin);
					delItemFragment.show(context.getSupportFragmentManager(), "delete");
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}
	
	public class Holder{
		public TextView tv_gameId;
		public TextView tv_delete;
	}
}
