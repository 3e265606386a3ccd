/*
 * Turns a list of chat message JSON objects into list rows that each show a time and one bubble on
 * the left or right. getView reads each message's "u_id", "msg" and "time", and setInfo reuses or
 * inflates one layout that holds both sides and hides one of them. A message whose "u_id" equals
 * the adapter's user_id goes on the left with that user's thumbnail; any other message goes on the
 * right with the current user's thumbnail. Padding and tap handling treat text starting with
 * "---/" as a picture message, which opens ChatPictureBrowserActivity.
 */
package com.ixdera.adapter;

import IMClient.core.UserData;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ixdera.R;
import com.ixdera.Util.DensityUtil;
import com.ixdera.Util.LogUtil;
import com.ixdera.activity.APPEntryActivity;
import com.ixdera.activity.ChatPictureBrowserActivity;
import com.ixdera.activity.MoreInfoActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    /**
     * Computed once when the class loads, from APPEntryActivity.applicationContext, so that
     * context must be set before this adapter is first used.
     */
    private static int dp20 = DensityUtil.dp2px(APPEntryActivity.applicationContext, 20);
    private static int dp17 = DensityUtil.dp2px(APPEntryActivity.applicationContext, 17);
    private static int dp14 = DensityUtil.dp2px(APPEntryActivity.applicationContext, 14);
    private static int dp13 = DensityUtil.dp2px(APPEntryActivity.applicationContext, 13);
    private static int dp4 = DensityUtil.dp2px(APPEntryActivity.applicationContext, 4);
    private Context context = null;
    private String user_id = null;
    private String mId = null;
    /**
     * The constructor replaces this with the caller's list itself, so changes the caller makes
     * show up after notifyDataSetChanged.
     */
    public List<JSONObject> messages = new ArrayList<>();

    public ChatAdapter(Context context, String user_id, List<JSONObject> messages) {
        this.user_id = user_id;
        this.messages = messages;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        init();
    }

    public void init() {
        mId = UserData.user_id;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JSONObject msgObject = messages.get(position);
        Holder holder = null;
        try {
            //根据uid找信息
            String user_id = msgObject.getString("u_id");
            SpannableString msg = (SpannableString) msgObject.get("msg");
            String time = msgObject.getString("time");
            // showme is true when the sender is not the adapter's user_id; that message goes on
            // the right with the current user's thumbnail.
            boolean showme = user_id.equals(this.user_id) ? false : true;
            // holder is always null here; setInfo either makes a new one or takes the one tagged
            // on the recycled view.
            convertView = setInfo(showme, convertView, holder, msg, time);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // On a JSONException the incoming convertView is returned unchanged.
        return convertView;
    }

    /**
     * @param showme
     * @param convertView
     * @param holder
     * @param msg
     * @param time
     * @return
     * @throws JSONException 将信息显示到相应的控件上
     */
    private View setInfo(boolean showme, View convertView,
                         Holder holder, SpannableString msg, String time) throws JSONException {
        // A row is inflated only when there is no view to recycle; its Holder is stored as the tag
        // so later calls skip the findViewById lookups.
        if (convertView == null) {
            holder = new Holder();
            //填充布局
            convertView = inflater.inflate(R.layout.chat_info_both, null);
            //TextView
            holder.tv_l_content = (TextView) convertView.findViewById(R.id.tv_l_content);
            //imageview
            holder.iv_l_thumbnail = (SimpleDraweeView) convertView.findViewById(R.id.iv_l_thumbnail);
            //TextView
            holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            //TextView
            holder.tv_r_content = (TextView) convertView.findViewById(R.id.tv_r_content);
            //imageview
            holder.iv_r_thumbnail = (SimpleDraweeView) convertView.findViewById(R.id.iv_r_thumbnail);
            //TextView
            holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.ll_left = (LinearLayout) convertView.findViewById(R.id.ll_left);
            holder.rl_right = (RelativeLayout) convertView.findViewById(R.id.rl_right);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        holder.tv_time.setText(time);
        // Both sides sit in one layout, so every call must set the visibility of both, or a
        // recycled row could show the side from its previous message.
        if (showme) {
            holder.rl_right.setVisibility(View.VISIBLE);
            holder.ll_left.setVisibility(View.GONE);
            //设置右视图
            UserInfoAdapter.setThumbnail(holder.iv_r_thumbnail, UserData.user_id);
            holder.tv_r_content.setText(msg, TextView.BufferType.SPANNABLE);
            setInfoListener(context, holder.iv_r_thumbnail, UserData.user_id);
            setShowPicListener(holder.tv_r_content);
            setTextPadding(holder.tv_r_content, true);
        } else {
            holder.ll_left.setVisibility(View.VISIBLE);
            holder.rl_right.setVisibility(View.GONE);
            //设置左视图
            UserInfoAdapter.setThumbnail(holder.iv_l_thumbnail, user_id);
            holder.tv_l_content.setText(msg, TextView.BufferType.SPANNABLE);
            setInfoListener(context, holder.iv_l_thumbnail, user_id);
            setShowPicListener(holder.tv_l_content);
            setTextPadding(holder.tv_l_content, false);
        }
        return convertView;
    }

    /**
     * 设置头像的点击事件
     *
     * @param context
     * @param simpleDraweeView
     * @param user_id
     */
    private void setInfoListener(final Context context, SimpleDraweeView simpleDraweeView, final String user_id) {
        // A fresh listener is set on each bind, so a recycled view always opens the profile of the
        // user it currently shows.
        simpleDraweeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = null;
                // Both branches do the same thing: open MoreInfoActivity with the tapped
                // thumbnail's user id in the "u_id" extra.
                if (user_id.equals(UserData.user_id)) {
                    intent = new Intent(context, MoreInfoActivity.class);
                    intent.putExtra("u_id", user_id);
                    context.startActivity(intent);
                } else {
                    intent = new Intent(context, MoreInfoActivity.class);
                    LogUtil.logi("放入的user_id:" + user_id);
                    intent.putExtra("u_id", user_id);
                    context.startActivity(intent);
                }
            }
        });

    }

    /**
     * 设置文本的内边距
     *
     * @param textView
     * @param showme
     */
    private void setTextPadding(TextView textView, boolean showme) {
        String msg = textView.getText().toString().trim();
        // Trimmed text longer than 3 characters with "/" as its fourth character gets the tight
        // picture padding; for example "---/abc" has "/" at index 3 and gets dp4/dp13, while
        // "hello" gets dp14/dp20.
        if (msg.length() > 3) {
            String checkPic = msg.substring(3, 4);
            if (!checkPic.equals("/")) {
                if (showme) {
                    // The right bubble gets its wider dp20 padding on the right, and the left
                    // bubble gets it on the left.
                    textView.setPadding(dp14, dp14, dp20, dp14);
                } else {
                    textView.setPadding(dp20, dp14, dp14, dp14);
                }
            } else {
                if (showme) {
                    textView.setPadding(dp4, dp4, dp13, dp4);
                } else {
                    textView.setPadding(dp13, dp4, dp4, dp4);
                }
            }
        } else {
            // Text of 3 characters or fewer cannot hold the picture marker, so it always gets the
            // normal text padding.
            if (showme) {
                textView.setPadding(dp14, dp14, dp20, dp14);
            } else {
                textView.setPadding(dp20, dp14, dp14, dp14);
            }
        }
    }

    private void setShowPicListener(final TextView textView) {
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = textView.getText().toString().trim();
                // A tap opens the picture browser only for trimmed text longer than 4 characters
                // that starts with "---/"; the intent carries the adapter's user_id field
                // whichever side the bubble is on.
                if (msg.length() > 4 && msg.substring(0, 4).equals("---/")) {
                    Intent intent = new Intent(context, ChatPictureBrowserActivity.class);
                    intent.putExtra("u_id", user_id);
                    intent.putExtra("msg", msg);
                    context.startActivity(intent);
                }
            }
        });
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows are not selectable as list items; taps are handled only by the listeners set on the
        // thumbnails and text views.
        return false;
    }

    /**
     * Caches one row's child views; both sides are held because one inflated layout serves left
     * and right messages.
     */
    public class Holder {
        public SimpleDraweeView iv_l_thumbnail;
        public SimpleDraweeView iv_r_thumbnail;
        public TextView tv_l_content;
        public TextView tv_r_content;
        public TextView tv_time;
        public LinearLayout ll_left;
        public RelativeLayout rl_right;
    }
}
