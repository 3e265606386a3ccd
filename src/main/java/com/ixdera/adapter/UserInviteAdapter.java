/*
 * Fills the list of incoming invites. The ids come from the static user_ids array, each profile is
 * looked up in UsersInformation.user_infos, and each row shows avatar, rank or level, server and
 * game id, with decline and agree buttons. Both buttons remove the id from UserData.invites,
 * refresh the invite list through MainPage2 and send the new invite list to the server. Agree also
 * adds the id to UserData.friends and sends a friend request. A tap on the row body opens
 * MoreInfoActivity for the id.
 */
package com.ixdera.adapter;

import IMClient.core.UserData;
import IMClient.managers.RequestManager;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ixdera.R;
import com.ixdera.Util.GenericUtil;
import com.ixdera.Util.LogUtil;
import com.ixdera.Util.ToastUtil;
import com.ixdera.activity.MoreInfoActivity;
import com.ixdera.application.UsersInformation;
import com.ixdera.fragments.MainPage2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInviteAdapter extends BaseAdapter {
    private LayoutInflater inflater = null;
    private Context context = null;
    /**
     * The field is static, so every instance and any other code share one array, and setData on
     * any instance replaces it for all of them. It stays null until the first setData.
     */
    public static JSONArray user_ids;

    public UserInviteAdapter(Context context) {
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
    public View getView(int position, View convertView, ViewGroup parent) {
        String user_id = null;
        try {
            user_id = user_ids.getString(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject jsonObject = UsersInformation.user_infos.get(user_id);
        LogUtil.logi("inviteJson:" + jsonObject + "        id:" + user_id);
        Holder holder = null;
        if (convertView == null) {
            holder = new Holder();
            convertView = inflater.inflate(R.layout.invite_layout, null);
            holder.iv_game_thumbnail = (SimpleDraweeView) convertView.findViewById(R.id.iv_game_thumbnail);
            holder.tv_rank = (TextView) convertView.findViewById(R.id.tv_rank);
            holder.tv_server = (TextView) convertView.findViewById(R.id.tv_server);
            holder.tv_gameId = (TextView) convertView.findViewById(R.id.tv_gameId);
            holder.tv_decline_invite = (TextView) convertView.findViewById(R.id.tv_decline_invite);
            holder.tv_agree_invite = (TextView) convertView.findViewById(R.id.tv_agree_invite);
            holder.ll_invite = (LinearLayout) convertView.findViewById(R.id.ll_invite);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        // An id without a profile binds nothing, so the row is hidden rather than left showing
        // and answering a recycled row's previous user.
        convertView.setVisibility(jsonObject == null ? View.INVISIBLE : View.VISIBLE);
        if (jsonObject == null) {
            return convertView;
        }
        try {
            UserInfoAdapter.setThumbnail(holder.iv_game_thumbnail, user_id);
            // A profile whose game info is not loaded yet lacks level, rank or rankDetail. As in
            // the other lists a missing level counts as "30", and a missing key shows as "", so
            // the row is still bound and its listeners set.
            String level = jsonObject.optString("level", "30");
            // For example, level "25" shows "25级". At "30" the row shows rank then rankDetail,
            // which is "" when both are missing.
            if (level.equals("30")) {
                holder.tv_rank.setText(jsonObject.optString("rank") + jsonObject.optString("rankDetail"));
            } else {
                holder.tv_rank.setText(level + "级");
            }
            // gameId is read once here, and the agree listener captures it for its toast, so the
            // toast shows the value from bind time.
            String gameId = jsonObject.optString("gameId");
            holder.tv_server.setText(jsonObject.optString("server"));
            holder.tv_gameId.setText(gameId);
            // Listeners are re-set on each bind because rows are recycled.
            setMoreInfoListener(user_id,holder.ll_invite);
            setDeclineListener(holder.tv_decline_invite, user_id);
            setAgreeListener(holder.tv_agree_invite, user_id, gameId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * The list returned by GenericUtil.deleteItem replaces UserData.invites before it is shown and
     * sent, so both the list view and RequestManager.setInvite get the list without this id. The
     * server receives the whole list as a string, not only the removed id.
     */
    private void setDeclineListener(final TextView textView, final String user_id) {
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    UserData.invites = GenericUtil.deleteItem(UserData.invites, user_id);
                    MainPage2.updateInviteAdapter(UserData.invites);
                    RequestManager.setInvite(UserData.invites.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The invite is removed exactly as in decline, then the friend is added. GenericUtil.isExist
     * prevents a duplicate entry in UserData.friends: a new id is appended and the friends list
     * refreshed, and a known id is left as it is. sendAddFriends runs in both branches; only the
     * toast text differs. A JSONException stops the remaining steps, so when setInvite throws, no
     * friend is added.
     */
    private void setAgreeListener(final TextView textView, final String user_id, final String gameId) {
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    UserData.invites = GenericUtil.deleteItem(UserData.invites, user_id);
                    MainPage2.updateInviteAdapter(UserData.invites);
                    RequestManager.setInvite(UserData.invites.toString());
                    if (!GenericUtil.isExist(UserData.friends, user_id)) {
                        UserData.friends.put(user_id);
                        MainPage2.updateFriendsAdapter(UserData.friends);
                        RequestManager.sendAddFriends(user_id);
                        ToastUtil.showTextInCenter(context, gameId + " 已加为开黑好友", Toast.LENGTH_SHORT);
                    } else {
                        RequestManager.sendAddFriends(user_id);
                        ToastUtil.showTextInCenter(context, gameId + " 已经是您的好友", Toast.LENGTH_SHORT);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * This writes the static field through this, so the copy replaces the list for every instance.
     * An element that getString rejects is logged and left out.
     */
    public void setData(JSONArray user_ids) {
        this.user_ids = new JSONArray();
        for (int i = 0 ; i < user_ids.length() ;i++) {
            try {
                this.user_ids.put(user_ids.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    public void setMoreInfoListener(final String user_id,LinearLayout ll_invite) {
        ll_invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context,MoreInfoActivity.class);
                LogUtil.logi("放入的user_id:"+user_id);
                intent.putExtra("u_id",user_id);
                context.startActivity(intent);
            }
        });
    }
    /**
     * Returning false here and in isEnabled keeps the rows unselectable, so only the row body and
     * the two buttons respond to taps.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }
    @Override
    public boolean isEnabled(int position) {
        return false;
    }
    public  class Holder{
        public SimpleDraweeView iv_game_thumbnail;
        public TextView tv_rank;
        public TextView tv_server;
        public TextView tv_gameId;
        public LinearLayout ll_invite;
        public TextView tv_decline_invite;
        public TextView tv_agree_invite;
    }
}
