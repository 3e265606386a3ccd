/*
 * Fills the main user list. Each position's id is looked up in UsersInformation.user_infos and
 * drawn as a card with avatar, sex and rank icons, game id, match and ranked totals with win
 * rates, an introduction and an invite button. getView resets the card's layout and visibility on
 * every bind before filling it. The static helpers setThumbnail, setSexIcon and setRankIcon are
 * also called by the other lists. setThumbnail shows the cached avatar file, or starts a
 * FileManager download and repaints on the main thread when it ends.
 */
package com.ixdera.adapter;

import IMClient.UserHandler.Handler;
import IMClient.core.UserData;
import IMClient.managers.FileManager;
import IMClient.managers.RequestManager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ixdera.R;
import com.ixdera.Util.DensityUtil;
import com.ixdera.Util.DeviceInfo;
import com.ixdera.Util.LogUtil;
import com.ixdera.Util.ToastUtil;
import com.ixdera.activity.MoreInfoActivity;
import com.ixdera.activity.ShowUserOnePicActivity;
import com.ixdera.application.PicturesCacheManager;
import com.ixdera.application.UsersInformation;
import com.ixdera.customView.EnableDownTextView;

import java.io.File;
import java.nio.channels.SocketChannel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoAdapter extends BaseAdapter{
    private LayoutInflater inflater = null;
    private Activity context = null;
    /**
     * Starts empty, so the list can be attached before setData runs; setData replaces it with a
     * copy.
     */
    private JSONArray user_ids = new JSONArray();
    private ListView listView;

    public UserInfoAdapter(Activity context,ListView listView){
        this.context=context;
        this.listView=listView;
        init(context);
    }
    private void init(Activity context) {
        inflater = LayoutInflater.from(this.context);
    }
    @Override
    public int getCount() {
        return user_ids.length();
    }
    @Override
    public Object getItem(int position) {
        String id = null;
        try {
            id = user_ids.getString(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return id;
    }
    @Override
    public long getItemId(int position) {
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // When the constructor got a null list, the parent of the first bound row is taken as the
        // list, so that parent must be a ListView for the cast to succeed.
        if(listView==null){
        listView=(ListView) parent;
        }
        String user_id = null;
        try {
            user_id = user_ids.getString(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
            // This is null when no profile is loaded for the id; that case is handled after the
            // resets below.
            JSONObject jsonObject = UsersInformation.user_infos.get(user_id);
            Holder holder = null;
            if (convertView == null) {
                holder = new Holder();
                convertView = inflater.inflate(R.layout.thumbnail_layout, null);
                holder.iv_thumbnail = (SimpleDraweeView) convertView.findViewById(R.id.iv_thumbnail);
                holder.iv_sex = (ImageView) convertView.findViewById(R.id.iv_sex);
                holder.tv_gameId = (TextView) convertView.findViewById(R.id.tv_gameId);
                holder.tv_rank = (TextView) convertView.findViewById(R.id.tv_rank);
                holder.ll_info = (LinearLayout) convertView.findViewById(R.id.ll_info);
                holder.tv_match_total = (TextView) convertView.findViewById(R.id.tv_match_total);
                holder.tv_match_win_rate = (TextView) convertView.findViewById(R.id.tv_match_win_rate);
                holder.tv_rank_total = (TextView) convertView.findViewById(R.id.tv_rank_total);
                holder.tv_rank_win_rate = (TextView) convertView.findViewById(R.id.tv_rank_win_rate);
                holder.tv_instruction = (TextView) convertView.findViewById(R.id.tv_instruction);
                holder.tv_invite = (EnableDownTextView) convertView.findViewById(R.id.tv_invite);
                holder.v_lastView = convertView.findViewById(R.id.v_lastView);
                holder.iv_rank_icon = (ImageView) convertView.findViewById(R.id.iv_rank_icon);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            // These resets run on every bind. A recycled row may still hold the 200dp height and
            // GONE views set for a user without an instruction, the hidden rank icon, or be hidden
            // for a user without a profile.
            holder.iv_thumbnail.getHierarchy().setPlaceholderImage(R.drawable.user_info_adapter);
            // The default card has a screen-wide info block 260dp high with weight 1000. The
            // no-introduction branch sets the same params at 200dp, so that card is 60dp shorter.
            LinearLayout.LayoutParams initParams = new LinearLayout.LayoutParams(DeviceInfo.sWidth, DensityUtil.dp2px(context,260));
            initParams.weight = 1000f;
            holder.ll_info.setLayoutParams(initParams);
            holder.tv_instruction.setVisibility(View.VISIBLE);
            holder.v_lastView.setVisibility(View.VISIBLE);
            holder.iv_rank_icon.setVisibility(View.VISIBLE);
            convertView.setVisibility(View.VISIBLE);
            // When the id has no profile, no fields or listeners are set for this row, so it is
            // hidden rather than left showing and acting for a recycled row's previous user.
            if(jsonObject==null){
                LogUtil.loge("jsonobject is null,user id is:"+user_id);
                convertView.setVisibility(View.INVISIBLE);
            }else{
                try {
                    // getString throws for a missing gameId, which ends this try. The three
                    // listeners after the try are outside it, so they are still set for any row
                    // that has a profile.
                    holder.tv_gameId.setText(jsonObject.getString("gameId"));
                    // isNull is true for both a missing key and a JSON null, so either one leaves
                    // level at "30" and takes the rank branch.
                    String level="30";
                    if(!jsonObject.isNull("level")){
                        level=jsonObject.getString("level");
                    }

                    // At "30" the card shows rank then rankDetail, and the ranked totals.
                    // rankDetail, rankTotal, rankVictoryRate and rank are read with getString, so
                    // the first missing one ends the try at that point. Any other level, for
                    // example "25", shows "25级", hides the rank icon and blanks the ranked totals.
                    if(level.equals("30")){
                        String rank = "";
                        if(!jsonObject.isNull("rank")){
                            rank=jsonObject.getString("rank");
                        }
                        String rankDetail = jsonObject.getString("rankDetail");
                        holder.tv_rank.setText(rank+rankDetail);
                        holder.tv_rank_total.setText(jsonObject.getString("rankTotal"));
                        holder.tv_rank_win_rate.setText(jsonObject.getString("rankVictoryRate"));
                        setRankIcon(holder.iv_rank_icon, jsonObject.getString("rank"));
                    }
                    else{
                        holder.tv_rank.setText(level+"级");
                        holder.iv_rank_icon.setVisibility(View.INVISIBLE);
                        holder.tv_rank_total.setText("");
                        holder.tv_rank_win_rate.setText("");
                    }

                    // The match totals have their own catch. If either key is missing, both fields
                    // are blanked, even when matchTotal was already set, and binding goes on.
                    try{
                        holder.tv_match_total.setText(jsonObject.getString("matchTotal"));
                        holder.tv_match_win_rate.setText(jsonObject.getString("matchVictoryRate"));
                    }
                    catch(JSONException e){
                        holder.tv_match_total.setText("");
                        holder.tv_match_win_rate.setText("");
                    }
                    // setThumbnail throws when the profile has no "thumbnail" key, which ends the
                    // try before the sex icon and the introduction are bound.
                    setThumbnail(holder.iv_thumbnail, user_id);
                    setSexIcon(holder.iv_sex, jsonObject.getString("u_sex"));
                    // An empty introduction collapses the card: the text and the view under it go
                    // GONE and the info block drops to 200dp. The resets at the top of getView
                    // undo this on the next bind.
                    String instruction = jsonObject.getString("instruction");
                    if (instruction != null && !instruction.equals("")) {
                        holder.tv_instruction.setText(instruction);
                    } else {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DeviceInfo.sWidth, DensityUtil.dp2px(context,200));
                        params.weight = 1000f;
                        holder.tv_instruction.setVisibility(View.GONE);
                        holder.v_lastView.setVisibility(View.GONE);
                        holder.ll_info.setLayoutParams(params);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Each listener captures this bind's user_id and replaces the one left by the
                // row's previous user.
                setShowOnePicListener(user_id, holder.iv_thumbnail);
                setInviteListener(holder.tv_invite, user_id);
                setMoreInfoListener(user_id,holder.ll_info);
            }
        return convertView;
    }
    public void setMoreInfoListener(final String user_id,LinearLayout linearLayout) {
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context,MoreInfoActivity.class);
                LogUtil.logi("放入的user_id:"+user_id);
                intent.putExtra("u_id",user_id);
                context.startActivity(intent);
            }
        });
    }
    public  void setShowOnePicListener(final String user_id, SimpleDraweeView iv_thumbnail) {
        iv_thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent picIntent = new Intent(context, ShowUserOnePicActivity.class);
                picIntent.putExtra("u_id", user_id);
                context.startActivity(picIntent);
            }
        });
    }
    /**
     * Only the two listed values set an icon; any other value leaves the ImageView's current image
     * unchanged.
     */
    public static void setSexIcon(ImageView imageView,String sex){
        switch (sex) {
            case "男":
                imageView.setImageResource(R.mipmap.male);
                break;
            case "女":
                imageView.setImageResource(R.mipmap.female);
                break;
        }
    }
    /**
     * The three listed values count as no rank and hide the icon. Otherwise the first two
     * characters choose the tier image, so rank must be at least two characters long; a rank
     * starting with "黄金" gives the huangjin image. A prefix outside the seven cases leaves the
     * image unchanged. This method only ever hides the view; getView makes it visible again on
     * each bind.
     */
    public static void setRankIcon(ImageView imageView,String rank){
        if(rank.equals("")||rank.equals("无")||rank.equals("null")){

            imageView.setVisibility(View.INVISIBLE);
            return;
        }
        String rankLevel = rank.substring(0, 2);
        switch (rankLevel) {
            case "超凡":
                imageView.setImageResource(R.mipmap.dashi);
                break;
            case "钻石":
                imageView.setImageResource(R.mipmap.zuanshi);
                break;
            case "最强":
                imageView.setImageResource(R.mipmap.wangzhe);
                break;
            case "黄金":
                imageView.setImageResource(R.mipmap.huangjin);
                break;
            case "白银":
                imageView.setImageResource(R.mipmap.baiying);
                break;
            case "黄铜":
                imageView.setImageResource(R.mipmap.huangtong);
                break;
            case "铂金":
                imageView.setImageResource(R.mipmap.baijin);
                break;
        }
    }
    /**
     * An empty or null UserData.server counts as the current user having no bound profile: a long
     * toast is shown and no request is sent. Otherwise RequestManager.sendInvite sends the invite
     * and a short toast follows. A JSONException from the send is logged, and the toast is
     * skipped.
     */
    public void setInviteListener(final EnableDownTextView tv_invite, final String user_id) {
        tv_invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (UserData.server != null && !UserData.server.equals("")) {
                        RequestManager.sendInvite(user_id);
                        ToastUtil.showTextInCenter(context, "请求已发送", Toast.LENGTH_SHORT);
                    } else {
                        ToastUtil.showTextInCenter(context, "您还未绑定召唤师资料，请先绑定", Toast.LENGTH_LONG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Each element is copied as a string into a fresh array, so the caller's array stays separate.
     * An element that getString rejects is logged and skipped.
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
    /**
     * The id must have an entry in user_infos that holds a "thumbnail" key. The view is first
     * cleared of a recycled row's avatar. When thumbnail is "false", gameIcon is used if present.
     * Otherwise the cached file is used if it exists; if it does not, gameIcon is shown if present
     * and a download starts, then the view shows the cached file.
     */
    public static void setThumbnail(final SimpleDraweeView iv_thumbnail,String id) throws JSONException{
        // infoJson must not be null. The getString below throws JSONException to the caller when
        // "thumbnail" is missing; by then the tag is set and the image is cleared.
        JSONObject infoJson = UsersInformation.user_infos.get(id);
        // The view is tagged with the id it is showing, so a recycled view's pending download
        // for another id does not paint over it.
        iv_thumbnail.setTag(id);
        iv_thumbnail.setImageURI((Uri) null);
        // A "thumbnail" value of "false" skips the cache check and the download. Without a
        // gameIcon the view stays cleared.
        if (infoJson.getString("thumbnail").equals("false")) {
            if (!infoJson.isNull("gameIcon")) {
                Uri uri = Uri.parse(infoJson.getString("gameIcon"));
                iv_thumbnail.setImageURI(uri);
            }
        }else{
            boolean exist = UsersInformation.thumbnailExist(id);
            if(exist){
                iv_thumbnail.setImageURI(Uri.fromFile(new  File( PicturesCacheManager.getCachedThumbnailPath(id))));
            }
            else{
                // FileManager.download takes an array of ids; this one holds only the id being
                // shown.
                JSONArray user_ids = new JSONArray();
                user_ids.put(id);
                // A user without a bound game account has no gameIcon.
                if (!infoJson.isNull("gameIcon")) {
                    iv_thumbnail.setImageURI(Uri.parse(infoJson.getString("gameIcon")));
                }
                // When the download finishes the view shows the cached file, unless it was tagged
                // with another id meanwhile.
                FileManager.download(user_ids,new Handler() {
                    @Override
                    public void handle(JSONObject jsonObject, SocketChannel socketChannel){
                        // The image is set inside a Runnable posted to the main looper, so the
                        // view is changed on the UI thread whatever thread calls handle.
                        new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (id.equals(iv_thumbnail.getTag())) {
                                    iv_thumbnail.setImageURI(Uri.fromFile(new File(PicturesCacheManager.getCachedThumbnailPath(id))));
                                }
                            }
                        });
                    }
                });
            }
        }
    }
    /**
     * Returning false here and in isEnabled makes the rows unselectable, so taps reach only the
     * avatar, info-block and invite listeners.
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
    /**
     * Caches a card's child views; it is stored as the row's tag so a recycled row skips the
     * findViewById calls.
     */
    public  class Holder{
        public LinearLayout ll_info;
        public SimpleDraweeView iv_thumbnail;
        public ImageView iv_sex;
        public ImageView iv_rank_icon;
        public TextView tv_gameId;
        public TextView tv_rank;
        public TextView tv_match_total;
        public TextView tv_rank_total;
        public TextView tv_rank_win_rate;
        public TextView tv_match_win_rate;
        public TextView tv_instruction;
        public EnableDownTextView tv_invite;
        public View v_lastView;
    }
}
