/*
 * Lists the current user's published requirements from a JSONArray, binding each row from the
 * requirement object and from the poster's profile, which is looked up in
 * UsersInformation.user_infos by the row's "u_id". getView resets the recycled row and lets
 * settting fill in the text and pictures. It then wires three clicks: the thumbnail opens the
 * profile screen, the row opens the comment screen, and the delete label removes the requirement
 * on the server and from the local array. Pictures missing from the cache are collected and
 * fetched in one FileManager request. Its handler reads each file's bytes off the socket in order,
 * writes them under the cache directory and asks the activity to show them.
 */
package com.ixdera.adapter;

import IMClient.UserHandler.Handler;
import IMClient.core.ByteBufferManager;
import IMClient.core.UserData;
import IMClient.managers.FileManager;
import IMClient.managers.RequirementManager;
import IMClient.util.SocketChannelHelper;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ixdera.R;
import com.ixdera.Util.LogUtil;
import com.ixdera.activity.MoreInfoActivity;
import com.ixdera.activity.MyRequirementActivity;
import com.ixdera.activity.ReleaseRequirementActivity;
import com.ixdera.activity.RequirementCommentActivity;
import com.ixdera.application.PicturesCacheManager;
import com.ixdera.application.UsersInformation;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyRequirementAdapter extends BaseAdapter {

    /**
     * Replaced by the constructor and by setData; its length is the row count. Deletions swap in a
     * fresh array instead of editing this one.
     */
    private JSONArray array = new JSONArray();
    private LayoutInflater inflater;
    /**
     * Held as the concrete activity type because the download handler calls its showPicture once a
     * picture file is written.
     */
    private MyRequirementActivity context;

    public MyRequirementAdapter(MyRequirementActivity context, JSONArray array) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.array = array;
    }

    @Override
    public int getCount() {
        return this.array.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position rather than the JSON object, so row data is read through the array,
        // not through getItem.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row reports itself disabled, so the list handles no item clicks of its own; only
        // the listeners set on child views in getView respond.
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        JSONObject jsonObject = null;
        try {
            jsonObject = this.array.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String user_id = null;
        try {
            user_id = jsonObject.getString("u_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Holder holder = null;
        // A new row inflates the layout once and caches every child in a Holder stored as the
        // view's tag. A recycled row fetches that Holder back, so all per-row state has to be
        // rewritten below.
        if (convertView == null) {
            holder = new Holder();
            convertView = this.inflater.inflate(R.layout.my_requirement_layout, null);
            holder.iv_thumbnail = (SimpleDraweeView) convertView.findViewById(R.id.iv_thumbnail);
            holder.tv_rank = (TextView) convertView.findViewById(R.id.tv_rank);
            holder.iv_sex = (ImageView) convertView.findViewById(R.id.iv_sex);
            holder.tv_server = (TextView) convertView.findViewById(R.id.tv_server);
            holder.tv_gameId = (TextView) convertView.findViewById(R.id.tv_gameId);
            holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.tv_commentCount = (TextView) convertView.findViewById(R.id.tv_commentCount);
            holder.tv_requirement_content = (TextView) convertView.findViewById(R.id.tv_requirement_content);
            holder.tv_requirement_server = (TextView) convertView.findViewById(R.id.tv_requirement_server);
            holder.tv_requirement_rank = (TextView) convertView.findViewById(R.id.tv_requirement_rank);
            holder.tv_requirement_sex = (TextView) convertView.findViewById(R.id.tv_requirement_sex);
            holder.tv_requirement_extra = (TextView) convertView.findViewById(R.id.tv_requirement_extra);
            holder.rl_extra_requirement = (RelativeLayout) convertView.findViewById(R.id.rl_extra_requirement);
            holder.ll_require_root = (LinearLayout) convertView.findViewById(R.id.ll_require_root);
            holder.tv_delete_requirement = (TextView) convertView.findViewById(R.id.tv_delete_requirement);
            holder.tv_requirement_type = (TextView) convertView.findViewById(R.id.tv_requirement_type);
            holder.iv_one = (SimpleDraweeView) convertView.findViewById(R.id.iv_one);
            holder.iv_two = (SimpleDraweeView) convertView.findViewById(R.id.iv_two);
            holder.iv_three = (SimpleDraweeView) convertView.findViewById(R.id.iv_three);
            holder.iv_four = (SimpleDraweeView) convertView.findViewById(R.id.iv_four);
            holder.ll_pic_all = (LinearLayout) convertView.findViewById(R.id.ll_pic_all);
            holder.ll_pic_second = (LinearLayout) convertView.findViewById(R.id.ll_pic_second);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // Views are recycled, and settting only shows the picture rows, only hides the extra
        // row and only writes the conditions that are set. So these are reset before every bind.
        holder.rl_extra_requirement.setVisibility(View.VISIBLE);
        holder.tv_requirement_server.setText("");
        holder.tv_requirement_rank.setText("");
        holder.tv_requirement_sex.setText("");
        holder.ll_pic_all.setVisibility(View.GONE);
        holder.ll_pic_second.setVisibility(View.GONE);

        // Profile of the requirement's poster, keyed by the same id that the click listeners below
        // receive.
        JSONObject infoJson = UsersInformation.user_infos.get(user_id);
        settting(holder, infoJson, jsonObject, user_id);

        setCommentClickListener(holder.ll_require_root, user_id, jsonObject);

        setMoreInfoListener(user_id, holder.iv_thumbnail);

        String time = null;
        String type = null;
        try {
            // Both values are kept for the delete listener, which needs them to name the
            // requirement on the server.
            time = jsonObject.getString(ReleaseRequirementActivity.Fields.time);
            type = jsonObject.getString(ReleaseRequirementActivity.Fields.type);
            holder.tv_requirement_type.setText(type);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The position is captured at bind time; after a delete, notifyDataSetChanged rebinds
        // every visible row, so each listener gets a current position.
        setDeleteRequirementListener(time, position, type, holder.tv_delete_requirement);

        return convertView;
    }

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

    public void setDeleteRequirementListener(final String time, final int position, final String what, TextView textView) {
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The server id is the signed-in user's id, an underscore and the
                    // requirement's time, so user "12" and time t send "12_t", along with the type
                    // string. The local array is then rebuilt without the row and the list
                    // redrawn. If deleteItem throws, the server call has already been made.
                    RequirementManager.deleteRequirement(UserData.user_id + "_" + time, what);
                    array = deleteItem(array, position);
                    notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Copies every object into a list, drops the one at index and builds a new JSONArray, leaving
     * the passed array unchanged. For example, length 3 and index 1 keep objects 0 and 2 as the
     * new indexes 0 and 1.
     */
    private JSONArray deleteItem(final JSONArray jsonArray, final int index) throws JSONException {
        List<JSONObject> all = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            all.add(jsonArray.getJSONObject(i));
        }
        all.remove(index);
        JSONArray result = new JSONArray();
        for (int i = 0; i < all.size(); i++) {
            result.put(all.get(i));
        }
        return result;
    }

    /**
     * The whole row opens RequirementCommentActivity with the poster id and the requirement
     * serialized by toString, so that screen gets a snapshot rather than the live object.
     */
    public void setCommentClickListener(LinearLayout linearLayout, final String user_id, final JSONObject require) {
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, RequirementCommentActivity.class);
                intent.putExtra("u_id", user_id);
                intent.putExtra("require", require.toString());
                context.startActivity(intent);
            }
        });
    }

    /**
     * Swaps in the new array without notifying the list, so the caller has to call
     * notifyDataSetChanged for the rows to refresh.
     */
    public void setData(JSONArray array) {
        this.array = array;
    }

    /**
     * View references found once per inflated row and reused each time that row is recycled.
     */
    public class Holder {
        public SimpleDraweeView iv_thumbnail;
        public TextView tv_rank;
        public ImageView iv_sex;
        public TextView tv_server;
        public TextView tv_gameId;
        public TextView tv_time;
        public TextView tv_commentCount;
        public TextView tv_requirement_content;
        public TextView tv_requirement_server;
        public TextView tv_requirement_rank;
        public TextView tv_requirement_sex;
        public TextView tv_requirement_extra;
        public RelativeLayout rl_extra_requirement;
        public LinearLayout ll_require_root;
        public TextView tv_delete_requirement;
        public TextView tv_requirement_type;
        public SimpleDraweeView iv_one;
        public SimpleDraweeView iv_two;
        public SimpleDraweeView iv_three;
        public SimpleDraweeView iv_four;
        public LinearLayout ll_pic_all;
        public LinearLayout ll_pic_second;
    }

    /**
     * Resolves the cache path for the name's last path component alone and takes that path's
     * parent as the cache directory. It then checks that the canonical form of path starts with
     * that directory plus a separator. The added separator stops a sibling such as ".../req2" from
     * matching the base ".../req". A path whose canonical form leaves the directory returns false.
     */
    private static boolean isInsideCacheDir(String fileName, String path) throws IOException {
        File base = new File(PicturesCacheManager.getCachedRequirePath(new File(fileName).getName())).getAbsoluteFile().getParentFile();
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return new File(path).getCanonicalPath().startsWith(basePath);
    }

    /**
     * Shows a cached picture at once and clears the view's tag, so a recycled view's pending
     * download cannot paint over it. Otherwise it clears the view, tags it with its file name and
     * appends the name and size at the same index of the two output arrays, keeping them aligned
     * for one download request.
     */
    public void getPicProcess(String fileName, long fileSize, JSONArray fileNames, JSONArray fileSizes, SimpleDraweeView simpleDraweeView) {
        if (PicturesCacheManager.isExistReuirementPic(fileName)) {
            simpleDraweeView.setTag(null);
            simpleDraweeView.setImageURI(Uri.fromFile(new File(PicturesCacheManager.getCachedRequirePath(fileName))));
        } else {
            simpleDraweeView.setImageURI((Uri) null);
            simpleDraweeView.setTag(fileName);
            fileNames.put(fileName);
            fileSizes.put(fileSize);
        }
    }

    /**
     * Binds the pictures first, then the poster profile from jsonObject, then the requirement
     * fields from require. A JSONException stops binding at that point, so later views keep
     * whatever the reset or the previous row left in them.
     */
    public void settting(final Holder holder, JSONObject jsonObject, JSONObject require, final String user_id) {
        try {

            // ==================================照片存放==================================
            // =================================照片存放开始================================
            if (!require.isNull("fileName")) {
                JSONArray fileNames = require.getJSONArray("fileName");
                JSONArray fileSizes = require.getJSONArray("fileSizes");
                // Collects, in display order, only the files that are not cached yet, so one
                // request fetches all of them.
                JSONArray needToGetFileNames = new JSONArray();
                JSONArray needToGetFileSizes = new JSONArray();
                if (fileNames.length() > 0) {
                    holder.ll_pic_all.setVisibility(View.VISIBLE);
                    // One or two pictures use only the first row; the second row stays hidden from
                    // the reset in getView. Three or four pictures also show the second row, and
                    // three hides iv_four. A length above four matches no case, so the picture
                    // area shows with nothing newly bound.
                    switch (fileNames.length()) {
                        case 1:
                            holder.iv_two.setVisibility(View.GONE);
                            getPicProcess(fileNames.getString(0), fileSizes.getLong(0), needToGetFileNames, needToGetFileSizes, holder.iv_one);
                            break;
                        case 2:
                            holder.iv_two.setVisibility(View.VISIBLE);
                            getPicProcess(fileNames.getString(0), fileSizes.getLong(0), needToGetFileNames, needToGetFileSizes, holder.iv_one);
                            getPicProcess(fileNames.getString(1), fileSizes.getLong(1), needToGetFileNames, needToGetFileSizes, holder.iv_two);
                            break;
                        case 3:
                            holder.ll_pic_second.setVisibility(View.VISIBLE);
                            holder.iv_two.setVisibility(View.VISIBLE);
                            holder.iv_three.setVisibility(View.VISIBLE);
                            holder.iv_four.setVisibility(View.GONE);
                            getPicProcess(fileNames.getString(0), fileSizes.getLong(0), needToGetFileNames, needToGetFileSizes, holder.iv_one);
                            getPicProcess(fileNames.getString(1), fileSizes.getLong(1), needToGetFileNames, needToGetFileSizes, holder.iv_two);
                            getPicProcess(fileNames.getString(2), fileSizes.getLong(2), needToGetFileNames, needToGetFileSizes, holder.iv_three);
                            break;
                        case 4:
                            holder.ll_pic_second.setVisibility(View.VISIBLE);
                            holder.iv_two.setVisibility(View.VISIBLE);
                            holder.iv_three.setVisibility(View.VISIBLE);
                            holder.iv_four.setVisibility(View.VISIBLE);
                            getPicProcess(fileNames.getString(0), fileSizes.getLong(0), needToGetFileNames, needToGetFileSizes, holder.iv_one);
                            getPicProcess(fileNames.getString(1), fileSizes.getLong(1), needToGetFileNames, needToGetFileSizes, holder.iv_two);
                            getPicProcess(fileNames.getString(2), fileSizes.getLong(2), needToGetFileNames, needToGetFileSizes, holder.iv_three);
                            getPicProcess(fileNames.getString(3), fileSizes.getLong(3), needToGetFileNames, needToGetFileSizes, holder.iv_four);
                            break;
                    }
                    // Sent only when at least one file was missing; the request carries user_id,
                    // the poster whose files are wanted.
                    if (needToGetFileNames.length() > 0) {
                        FileManager.downloadRequirementPic(user_id, needToGetFileNames, needToGetFileSizes, new Handler() {

                            @Override
                            public void handle(JSONObject jsonObject, SocketChannel socketChannel) {
                                JSONArray fileNames = null;
                                JSONArray fileSizes = null;
                                try {
                                    fileNames = jsonObject.getJSONArray("fileName");
                                    fileSizes = jsonObject.getJSONArray("fileSizes");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                for (int j = 0; j < fileNames.length(); j++) {

                                    // Each iteration borrows a shared 2M buffer, and the finally
                                    // block returns it, including after the continue and after an
                                    // exception.
                                    ByteBuffer byteBuffer = ByteBufferManager.getByteBuffer2M();

                                    try {
                                        long size = fileSizes.getLong(j);
                                        String fileName = fileNames.getString(j);
                                        // Setting position 0 and limit size bounds the read to
                                        // exactly this file's bytes. For example, sizes 1000 and
                                        // 2500 read 1000 bytes and then 2500 bytes in turn.
                                        byteBuffer.position(0);
                                        byteBuffer.limit((int) size);
                                        byteBuffer = SocketChannelHelper.readBuffer(byteBuffer, socketChannel, (int) size);
                                        String path = PicturesCacheManager.getCachedRequirePath(fileName);
                                        // The bytes were already consumed above, so a rejected
                                        // name is dropped without shifting the stream position for
                                        // the files after it.
                                        if (!isInsideCacheDir(fileName, path)) {
                                            LogUtil.loge("invalid file name:" + fileName);
                                            continue;
                                        }
                                        RandomAccessFile randomAccessFile = new RandomAccessFile(path, "rw");
                                        // Writes size bytes from the start of the buffer's backing
                                        // array, then closes the file before the activity is told
                                        // about it.
                                        randomAccessFile.write(byteBuffer.array(), 0, (int) size);
                                        randomAccessFile.close();
                                        // Notifies the activity by file name; getPicProcess tagged
                                        // each waiting view with that same name.
                                        context.showPicture(fileName);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        ByteBufferManager.releaseByteBuffer2M(byteBuffer);
                                    }
                                }
                            }
                        });
                    }
                }
            }
            // ===================================照片存放结束===============================


            UserInfoAdapter.setThumbnail(holder.iv_thumbnail, user_id);

            // Level "30" shows rank followed by rankDetail; any other level shows the number with
            // the 级 suffix, so "12" becomes "12级".
            String level = jsonObject.getString("level");
            if (level.equals("30")) {
                holder.tv_rank.setText(jsonObject.getString("rank") + jsonObject.getString("rankDetail"));
            } else {
                holder.tv_rank.setText(level + "级");
            }
            String gameId = jsonObject.getString("gameId");
            holder.tv_server.setText(jsonObject.getString("server"));
            holder.tv_gameId.setText(gameId);

            UserInfoAdapter.setSexIcon(holder.iv_sex, jsonObject.getString("u_sex"));

            holder.tv_requirement_content.setText(require.getString(ReleaseRequirementActivity.Fields.content));
            String server = require.getString(ReleaseRequirementActivity.Fields.server);
            String rank = require.getString(ReleaseRequirementActivity.Fields.rank);
            String sex = require.getString(ReleaseRequirementActivity.Fields.sex);
            String time = require.getString(ReleaseRequirementActivity.Fields.time);
            // A missing or null "commentCount" counts as 0, so the label reads "0条评论".
            int commentCount = 0;
            if (!require.isNull("commentCount")) {
                commentCount = require.getInt("commentCount");
            }
            holder.tv_commentCount.setText(String.valueOf(commentCount) + "条评论");
            // When server, rank and sex all hold the no-requirement value, that value is written
            // once, in the server view. Otherwise only the conditions that differ from it are
            // written, and the other views stay empty from the reset.
            if (server.equals("无要求") && rank.equals("无要求") && sex.equals("无要求")) {
                holder.tv_requirement_server.setText(server);
            } else {
                if (!server.equals("无要求")) {
                    holder.tv_requirement_server.setText(server);
                }
                if (!rank.equals("无要求")) {
                    holder.tv_requirement_rank.setText(rank);
                }
                if (!sex.equals("无要求")) {
                    holder.tv_requirement_sex.setText(sex);
                }
            }
            String extra = require.getString(ReleaseRequirementActivity.Fields.extraRequire);
            // The no-requirement-at-all value hides the extra row; getView makes the row visible
            // again on the next bind.
            if (extra.equals("无任何要求")) {
                holder.rl_extra_requirement.setVisibility(View.GONE);
            } else {
                holder.tv_requirement_extra.setText(extra);
            }
            // time is read at fixed offsets: characters 4–5 give the month, 6–7 the day, 9–10 the
            // hour and 11–12 the minute, with index 8 skipped. Only the month loses a leading
            // zero, so month "03", day "05", hour "14" and minute "07" display as "3月05日  14:07".
            String month = time.substring(4, 6);
            final String day = time.substring(6, 8);
            final String hour = time.substring(9, 11);
            final String min = time.substring(11, 13);
            if (month.subSequence(0, 1).equals("0")) {
                month = month.substring(1, 2);
            }
            holder.tv_time.setText(month + "月" + day + "日  " + hour + ":" + min);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
