/*
 * Fills a list of friend rows from a JSON array of user ids, looking up each id's profile in the
 * shared UsersInformation.user_infos map at bind time. setData copies the ids, and getCount,
 * getItem and getView read that copy, so setData must run before the list is attached. Each bound
 * row shows the avatar through UserInfoAdapter.setThumbnail, the rank or level, the server and the
 * game id. A tap on the avatar opens MoreInfoActivity, and a tap on the info block loads chat
 * messages and opens ChatActivity; both pass the id as the "u_id" extra.
 */
package com.ixdera.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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

public class UserFriendsAdapter extends BaseAdapter{
    private  LayoutInflater inflater = null;
    private  Context context = null;
    private JSONArray user_ids;
    public  UserFriendsAdapter(Context context){
        this.context=context;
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
        // Returns the id string, or null after logging when getString throws for this position.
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
        // The id is only the position, so it does not follow a user across setData calls.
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
        Holder holder = null;
        // A new row is inflated and its child views are cached in a Holder stored as the row's
        // tag. A recycled row reuses that Holder, so each field below has to be set on every bind,
        // or it keeps the previous user's value.
        if(convertView == null){
            holder = new Holder();
            convertView = inflater.inflate(R.layout.friends_layout,null);
            holder.iv_game_thumbnail = (SimpleDraweeView)convertView.findViewById(R.id.iv_game_thumbnail);
            holder.tv_rank  = (TextView)convertView.findViewById(R.id.tv_rank);
            holder.tv_server  = (TextView)convertView.findViewById(R.id.tv_server);
            holder.tv_gameId  = (TextView)convertView.findViewById(R.id.tv_gameId);
            holder.rl_info = (RelativeLayout)convertView.findViewById(R.id.rl_info);
            convertView.setTag(holder);
        }
        else {
            holder = (Holder)convertView.getTag();
        }
        // An id without a profile binds nothing, so the row is hidden rather than left showing
        // and opening a recycled row's previous user.
        convertView.setVisibility(jsonObject == null ? View.INVISIBLE : View.VISIBLE);
        if (jsonObject == null) {
            return convertView;
        }
        try {
            // This throws JSONException when the profile has no "thumbnail" key, which ends the
            // outer try before the texts and listeners are set.
            UserInfoAdapter.setThumbnail(holder.iv_game_thumbnail, user_id);
            String level = "30";
            try{
                level=jsonObject.getString("level");
            }
            catch(Exception e){
                e.printStackTrace();
                // A user without a bound game account has no level, gameId or server; optString
                // gives "" for them, so the row is still bound and its listeners set.
                LogUtil.loge("gameId:"+jsonObject.optString("gameId")+" 没有等级");
            }
            // At level "30" the row shows rank followed by rankDetail, each "" when missing, so
            // rank "X" and rankDetail "Y" give "XY". Any other level, such as "25", shows as
            // "25级".
            if(level.equals("30")){
                String rank = "";
                try{
                    rank=jsonObject.getString("rank");
                }
                catch(Exception e){
                    e.printStackTrace();
                    LogUtil.loge("gameId:"+jsonObject.optString("gameId")+" 没有rank");
                }
                String rankDetail = "";
                try{
                    rankDetail=jsonObject.getString("rankDetail");
                }
                catch(Exception e){
                    e.printStackTrace();
                    LogUtil.loge("gameId:"+jsonObject.optString("gameId")+" 没有rankDetail");
                }
                 holder.tv_rank.setText(rank + rankDetail);
            }
            else{
                holder.tv_rank.setText(level+"级");
            }
            holder.tv_server.setText(jsonObject.optString("server"));
            holder.tv_gameId.setText(jsonObject.optString("gameId"));
            // The listeners are set again on each bind because the row may have come from another
            // user; each closure captures this row's id.
            setMoreInfoListener(user_id, holder.iv_game_thumbnail);
            setChatListener(user_id,context,holder.rl_info);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Copies each element as a string into a new array, so later changes to the caller's array do
     * not reach the adapter. An element that getString rejects is logged and left out, which moves
     * the later positions down by one.
     */
    public  void setData(JSONArray user_ids) {
        this.user_ids = new JSONArray();
        for(int i=0;i<user_ids.length();i++){
                try {
                    this.user_ids.put(user_ids.getString(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }
    }
    public void setMoreInfoListener(final String user_id,SimpleDraweeView iv_thumbnail) {
        iv_thumbnail.setOnClickListener(new View.OnClickListener() {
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
     * The chat load is wrapped so that any exception from MainPage2.loadChatMsg is logged and
     * ChatActivity still opens.
     */
    private void setChatListener(final String user_id, final Context context, RelativeLayout rl_info) {
        rl_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    MainPage2.loadChatMsg(user_id);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(context,ChatActivity.class);
                intent.putExtra("u_id",user_id);
                context.startActivity(intent);
            }
        });
    }
    /**
     * Returning false here and in isEnabled makes every row unselectable in the list, so only the
     * child views' listeners react to taps.
     */
    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }
    @Override
    public boolean isEnabled(int position)
    {
        return false;
    }
    public  class Holder{
        public SimpleDraweeView iv_game_thumbnail;
        public TextView tv_rank;
        public TextView tv_server;
        public TextView tv_gameId;
        public RelativeLayout rl_info;
    }
}
