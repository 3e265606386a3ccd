/*
 * Shows a list of user ids to pick a chat partner from, binding each row from the profile in
 * UsersInformation.user_infos and an unread badge from UsersInformation.no_see_msg_count. setData
 * has to run before the list asks for rows, because the id array starts unset. Tapping a thumbnail
 * opens that user's profile. Tapping the info area loads the chat history, opens ChatActivity and
 * hides the badge.
 */
package com.ixdera.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ixdera.R;
import com.ixdera.Util.LogUtil;
import com.ixdera.activity.ChatActivity;
import com.ixdera.activity.MoreInfoActivity;
import com.ixdera.application.UsersInformation;
import com.ixdera.fragments.MainPage2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserChatSelectAdapter extends BaseAdapter {

	/**
	 * Null until setData runs; getCount reads it directly.
	 */
	private JSONArray user_ids;
	private LayoutInflater inflater = null;
	private Context context = null;

	public UserChatSelectAdapter(Context context) {
		this.context = context;
		init(context);
	}

	private void init(Context context) {
		inflater = LayoutInflater.from(this.context);

	}

	@Override
	public int getCount() {
		return user_ids.length();
	}

	@Override
	public Object getItem(int position) {
		// Returns the id string at position, or null if that entry cannot be read as a string.
		String user_id = null;
		try {
			user_id = user_ids.getString(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return user_id;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		// Rows report themselves disabled, so only the click listeners on child views react.
		return false;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String user_id = null;
		try {
			user_id = user_ids.getString(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONObject jsonObject = UsersInformation.user_infos.get(user_id);
		Holder holder = null;
		// A new row inflates once and keeps its children in a Holder tag; a recycled row reuses
		// that Holder, so everything below is rebound every time.
		if (convertView == null) {
			holder = new Holder();
			convertView = inflater.inflate(R.layout.chat_select_layout, null);
			holder.iv_game_thumbnail = (SimpleDraweeView) convertView.findViewById(R.id.iv_game_thumbnail);
			holder.tv_gameId = (TextView) convertView.findViewById(R.id.tv_gameId);
			holder.tv_rank = (TextView) convertView.findViewById(R.id.tv_rank);
			holder.iv_circle = (ImageView) convertView.findViewById(R.id.iv_circle);
			holder.tv_server = (TextView) convertView.findViewById(R.id.tv_server);
			holder.rl_info = (RelativeLayout) convertView.findViewById(R.id.rl_info);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// The badge is tagged with the id plus "Circle" before the early return, so even a hidden
		// row's badge carries its current user.
		holder.iv_circle.setTag(user_id + "Circle");
		// An id without a profile binds nothing, so the row is hidden rather than left showing
		// and opening a recycled row's previous user.
		convertView.setVisibility(jsonObject == null ? View.INVISIBLE : View.VISIBLE);
		if (jsonObject == null) {
			return convertView;
		}
		try {
			setCircle(holder.iv_circle, user_id);
			UserInfoAdapter.setThumbnail(holder.iv_game_thumbnail, user_id);
			// A missing "level" falls back to "30", which takes the rank branch, and missing rank
			// parts become empty strings. A user without a bound game account has no "gameId" or
			// "server"; optString shows them as "", so the row is still bound and its listeners set.
			String level = "30";
			try {
				level = jsonObject.getString("level");
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.loge("gameId:" + jsonObject.optString("gameId") + " 没有等级");
			}
			if (level.equals("30")) {
				String rank = "";
				try {
					rank = jsonObject.getString("rank");
				} catch (Exception e) {
					e.printStackTrace();
					LogUtil.loge("gameId:" + jsonObject.optString("gameId") + " 没有rank");
				}
				String rankDetail = "";
				try {
					rankDetail = jsonObject.getString("rankDetail");
				} catch (Exception e) {
					e.printStackTrace();
					LogUtil.loge("gameId:" + jsonObject.optString("gameId") + " 没有rankDetail");
				}
				holder.tv_rank.setText(rank + rankDetail);
			} else {
				holder.tv_rank.setText(level + "级");
			}
			holder.tv_server.setText(jsonObject.optString("server"));
			holder.tv_gameId.setText(jsonObject.optString("gameId"));
			setMoreInfoListener(user_id, holder.iv_game_thumbnail);
			setChatListener(user_id, context, holder.rl_info, holder.iv_circle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}

	/**
	 * A missing count or 0 hides the badge. Counts 1 to 9 pick the matching image, and any other
	 * count, such as 12, gets the nine-plus image. Visibility is set last because a recycled badge
	 * may have been hidden.
	 */
	private void setCircle(ImageView view, String user_id) throws JSONException {
		Integer count = UsersInformation.no_see_msg_count.get(user_id);
		if (count == null || count == 0) {
			view.setVisibility(View.INVISIBLE);
		} else {
			switch (count) {
			case 1:
				view.setBackgroundResource(R.mipmap.red_one);
				break;
			case 2:
				view.setBackgroundResource(R.mipmap.red_two);
				break;
			case 3:
				view.setBackgroundResource(R.mipmap.red_three);
				break;
			case 4:
				view.setBackgroundResource(R.mipmap.red_four);
				break;
			case 5:
				view.setBackgroundResource(R.mipmap.red_five);
				break;
			case 6:
				view.setBackgroundResource(R.mipmap.red_six);
				break;
			case 7:
				view.setBackgroundResource(R.mipmap.red_seven);
				break;
			case 8:
				view.setBackgroundResource(R.mipmap.red_eight);
				break;
			case 9:
				view.setBackgroundResource(R.mipmap.red_nine);
				break;
			default:
				view.setBackgroundResource(R.mipmap.red_nine_plus_png);
			}
			view.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Tapping the thumbnail opens MoreInfoActivity with the id under "u_id".
	 */
	public void setMoreInfoListener(final String user_id, SimpleDraweeView iv_thumbnail) {
		iv_thumbnail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, MoreInfoActivity.class);
				LogUtil.logi("放入的user_id:" + user_id);
				intent.putExtra("u_id", user_id);
				context.startActivity(intent);
			}
		});
	}

	/**
	 * A failure while loading the history is only printed, so the chat still opens. The badge is
	 * hidden on this view only; no_see_msg_count is not changed here, so the next bind shows the
	 * badge again if that count is still above zero.
	 */
	private void setChatListener(final String user_id, final Context context, RelativeLayout rl_info, final View v_circle) {
		rl_info.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogUtil.logi("加载聊天记录");
				try {
					MainPage2.loadChatMsg(user_id);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Intent intent = new Intent(context, ChatActivity.class);
				intent.putExtra("u_id", user_id);
				context.startActivity(intent);
				v_circle.setVisibility(View.INVISIBLE);
			}
		});
	}

	/**
	 * Copies each id as a string into a new array, so later edits to the caller's array do not
	 * reach the adapter. An entry that fails getString is skipped. The list is not notified here.
	 */
	public void setData(JSONArray user_ids) {
		this.user_ids = new JSONArray();
		for (int i = 0; i < user_ids.length(); i++) {
			try {
				this.user_ids.put(user_ids.getString(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * View references found once per inflated row and reused whenever that row is recycled.
	 */
	public class Holder {
		public SimpleDraweeView iv_game_thumbnail;
		public TextView tv_gameId;
		public TextView tv_rank;
		public TextView tv_server;
		public RelativeLayout rl_info;
		public ImageView iv_circle;
	}
}
