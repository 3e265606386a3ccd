/*
 * Binds a JSONArray of requirement posts to list rows. Each row combines a post with its poster's
 * profile, which is looked up by "u_id" in the shared UsersInformation.user_infos map. getView
 * inflates a row or reuses one through Holder, resets the state left by the previous row and hands
 * off to settting. settting fills the text and picture slots and asks FileManager to download
 * pictures missing from PicturesCacheManager; each downloaded file is written into that cache and
 * reported to mainpage3.showPicture. Tapping the avatar opens MoreInfoActivity, and tapping the
 * row body opens RequirementCommentActivity.
 */
package com.ixdera.adapter;

import IMClient.UserHandler.Handler;
import IMClient.core.ByteBufferManager;
import IMClient.managers.FileManager;
import IMClient.util.SocketChannelHelper;

import android.content.Context;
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
import com.ixdera.activity.ReleaseRequirementActivity;
import com.ixdera.activity.RequirementCommentActivity;
import com.ixdera.application.PicturesCacheManager;
import com.ixdera.application.UsersInformation;
import com.ixdera.fragments.Mainpage3;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserRequireAdapter extends BaseAdapter
{

	private LayoutInflater inflater;
	/**
	 * Post objects in row order; getView reads them by position, and setData replaces the whole
	 * array.
	 */
	private JSONArray array = new JSONArray();
	private Context context;
	private UserRequireAdapter userRequireAdapter;
	/**
	 * Receives showPicture(fileName) after each downloaded picture has been written to the cache.
	 */
	private Mainpage3 mainpage3;

	/**
	 * The given array is kept as is here, whereas setData builds a new array from the elements it
	 * is given.
	 */
	public UserRequireAdapter( Context context, JSONArray array,
			UserRequireAdapter userRequireAdapter,Mainpage3 mainpage3)
	{
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.array = array;
		this.userRequireAdapter = userRequireAdapter;
		this.mainpage3 = mainpage3;
	}

	@Override
	public int getCount()
	{
		return array.length();
	}

	/**
	 * Returns the position itself rather than the post object, so callers must index the array
	 * themselves.
	 */
	@Override
	public Object getItem(int position)
	{
		return position;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Looks up the post at this position and its "u_id", then binds the row to both the post and
	 * that user's cached profile.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Holder holder = null;
		JSONObject jsonObject = null;
		try
		{
			jsonObject = array.getJSONObject(position);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		String user_id = null;
		try
		{
			user_id = jsonObject.getString("u_id");
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
		}

		if (convertView == null)
		{
			holder = new Holder();
			// Rows are inflated only when the list has none to recycle, and the found views are
			// cached in a Holder stored as the row's tag.
			convertView = inflater.inflate(R.layout.requirement_layout, null);
			holder.iv_thumbnail = (SimpleDraweeView) convertView
					.findViewById(R.id.iv_thumbnail);
			holder.tv_rank = (TextView) convertView.findViewById(R.id.tv_rank);
			holder.iv_sex = (ImageView) convertView.findViewById(R.id.iv_sex);
			holder.tv_server = (TextView) convertView
					.findViewById(R.id.tv_server);
			holder.tv_gameId = (TextView) convertView
					.findViewById(R.id.tv_gameId);
			holder.tv_time = (TextView) convertView
					.findViewById(R.id.tv_time);
			holder.tv_commentCount = (TextView) convertView
					.findViewById(R.id.tv_commentCount);
			holder.tv_requirement_content = (TextView) convertView
					.findViewById(R.id.tv_requirement_content);
			holder.tv_requirement_server = (TextView) convertView
					.findViewById(R.id.tv_requirement_server);
			holder.tv_requirement_rank = (TextView) convertView
					.findViewById(R.id.tv_requirement_rank);
			holder.tv_requirement_sex = (TextView) convertView
					.findViewById(R.id.tv_requirement_sex);
			holder.tv_requirement_extra = (TextView) convertView
					.findViewById(R.id.tv_requirement_extra);
			holder.rl_extra_requirement = (RelativeLayout) convertView
					.findViewById(R.id.rl_extra_requirement);
			holder.ll_require_root = (LinearLayout) convertView
					.findViewById(R.id.ll_require_root);

			holder.iv_one = (SimpleDraweeView) convertView.findViewById(R.id.iv_one);
			holder.iv_two = (SimpleDraweeView) convertView.findViewById(R.id.iv_two);
			holder.iv_three = (SimpleDraweeView) convertView.findViewById(R.id.iv_three);
			holder.iv_four = (SimpleDraweeView) convertView.findViewById(R.id.iv_four);
			holder.ll_pic_all = (LinearLayout) convertView.findViewById(R.id.ll_pic_all);
			holder.ll_pic_second = (LinearLayout) convertView.findViewById(R.id.ll_pic_second);

			convertView.setTag(holder);
		}
		else
		{

			holder = (Holder) convertView.getTag();
		}
		// Recycled rows keep the previous post's state, so everything settting changes only
		// conditionally is reset here: the extra block may have been hidden, requirement fields
		// are only set when they carry a value, and picture rows only reappear when the post has
		// files.
		holder.rl_extra_requirement.setVisibility(View.VISIBLE);
		holder.tv_requirement_server.setText("");
		holder.tv_requirement_rank.setText("");
		holder.tv_requirement_sex.setText("");
		holder.ll_pic_all.setVisibility(View.GONE);
		holder.ll_pic_second.setVisibility(View.GONE);

		// infoJson is the poster's profile, jsonObject is the post itself.
		JSONObject infoJson = UsersInformation.user_infos.get(user_id);
		settting(holder, infoJson, jsonObject, user_id);
		setCommentClickListener(holder.ll_require_root, user_id, jsonObject);

		setMoreInfoListener(user_id, holder.iv_thumbnail);

		return convertView;
	}

	/**
	 * Sets the listener again on every bind so a recycled avatar opens the profile of the row it
	 * now shows.
	 */
	public void setMoreInfoListener(final String user_id,
			SimpleDraweeView iv_thumbnail)
	{
		iv_thumbnail.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(context, MoreInfoActivity.class);
				LogUtil.logi("放入的user_id:" + user_id);
				intent.putExtra("u_id", user_id);
				context.startActivity(intent);
			}

		});
	}
	
	/**
	 * The post is passed as its JSON text, since a JSONObject cannot be put into an Intent
	 * directly.
	 */
	public void setCommentClickListener(LinearLayout linearLayout,
			final String user_id , final JSONObject require)
	{
		linearLayout.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(context, RequirementCommentActivity.class);
				intent.putExtra("u_id", user_id);
				intent.putExtra("require", require.toString());
				context.startActivity(intent);
			}

		});
	}
	
	/**
	 * Accepts only a non-empty single path component. For example, "a.jpg" passes, but "x/a.jpg"
	 * fails because getName gives "a.jpg", and "." and ".." are rejected outright.
	 */
	private static boolean isPlainFileName(String fileName) {
		return fileName != null && fileName.length() > 0
				&& !fileName.equals(".") && !fileName.equals("..")
				&& new File(fileName).getName().equals(fileName);
	}

	/**
	 * A cached picture is shown from its file and the tag is cleared. Otherwise the image is
	 * cleared, the view is tagged with the file name, and the name and size are appended to the
	 * pending lists. The lists stay index-aligned because both are always appended together.
	 */
	public void getPicProcess(String fileName, long fileSize,JSONArray fileNames ,JSONArray fileSizes , SimpleDraweeView simpleDraweeView){
		if (PicturesCacheManager.isExistReuirementPic(fileName))
		{
			// A recycled view may still carry the tag of a pending download.
			simpleDraweeView.setTag(null);
			simpleDraweeView.setImageURI(Uri.fromFile(new File(
					PicturesCacheManager.getCachedRequirePath(fileName))));
		}
		else
		{
			// A recycled view may still show the previous row's picture.
			simpleDraweeView.setImageURI((Uri) null);
			simpleDraweeView.setTag(fileName);
			fileNames.put(fileName);
			fileSizes.put(fileSize);
		}
	}

	/**
	 * jsonObject is the poster's profile; require is the post. Any JSONException stops the binding
	 * at that point, leaving the views set so far in place.
	 */
	public void settting(Holder holder, JSONObject jsonObject,
			JSONObject require, String user_id)
	{
		String server, rank, sex, time, content;
		try
		{
			UserInfoAdapter.setThumbnail(holder.iv_thumbnail,
					user_id);
			//首先搜查一下直接图片附带过来的图片
			if(!require.isNull("fileName")){
				// "fileName" and "fileSizes" are parallel arrays, so fileSizes must have an entry
				// for every name read below.
				JSONArray fileNames = require.getJSONArray("fileName");
				JSONArray fileSizes = require.getJSONArray("fileSizes");
				JSONArray needToGetFileNames = new JSONArray();
				JSONArray needToGetFileSizes = new JSONArray();
				if(fileNames.length()>0){
					holder.ll_pic_all.setVisibility(View.VISIBLE);
					// One or two pictures use only the first row; ll_pic_second stays GONE from
					// the reset in getView. Three or four pictures also show the second row, and
					// iv_four is hidden when there are three.
					switch(fileNames.length()){
					case 1:
						holder.iv_two.setVisibility(View.GONE);
						getPicProcess(fileNames.getString(0),fileSizes.getLong(0),needToGetFileNames,needToGetFileSizes,holder.iv_one);
						break;
					case 2:
						holder.iv_two.setVisibility(View.VISIBLE);
						getPicProcess(fileNames.getString(0),fileSizes.getLong(0),needToGetFileNames,needToGetFileSizes,holder.iv_one);
						getPicProcess(fileNames.getString(1),fileSizes.getLong(1),needToGetFileNames,needToGetFileSizes,holder.iv_two);
						break;
					case 3:
						holder.ll_pic_second.setVisibility(View.VISIBLE);
						holder.iv_two.setVisibility(View.VISIBLE);
						holder.iv_three.setVisibility(View.VISIBLE);
						holder.iv_four.setVisibility(View.GONE);
						getPicProcess(fileNames.getString(0),fileSizes.getLong(0),needToGetFileNames,needToGetFileSizes,holder.iv_one);
						getPicProcess(fileNames.getString(1),fileSizes.getLong(1),needToGetFileNames,needToGetFileSizes,holder.iv_two);
						getPicProcess(fileNames.getString(2),fileSizes.getLong(2),needToGetFileNames,needToGetFileSizes,holder.iv_three);
						break;
					case 4:
						holder.ll_pic_second.setVisibility(View.VISIBLE);
						holder.iv_two.setVisibility(View.VISIBLE);
						holder.iv_three.setVisibility(View.VISIBLE);
						holder.iv_four.setVisibility(View.VISIBLE);
						getPicProcess(fileNames.getString(0),fileSizes.getLong(0),needToGetFileNames,needToGetFileSizes,holder.iv_one);
						getPicProcess(fileNames.getString(1),fileSizes.getLong(1),needToGetFileNames,needToGetFileSizes,holder.iv_two);
						getPicProcess(fileNames.getString(2),fileSizes.getLong(2),needToGetFileNames,needToGetFileSizes,holder.iv_three);
						getPicProcess(fileNames.getString(3),fileSizes.getLong(3),needToGetFileNames,needToGetFileSizes,holder.iv_four);
						break;
					}
					//获取这些没有的图片
					if(needToGetFileNames.length()>0){
						FileManager.downloadRequirementPic(user_id, needToGetFileNames, needToGetFileSizes,new Handler(){
							@Override
							public void handle(JSONObject jsonObject,
									SocketChannel socketChannel) {
								// The reply lists names and sizes in the order the file bytes
								// follow on the channel, and each file is read in full before the
								// next.
								JSONArray fileNames = null;
								JSONArray fileSizes = null;
								try {
									fileNames = jsonObject.getJSONArray("fileName");
									fileSizes = jsonObject.getJSONArray("fileSizes");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								for(int j=0;j<fileNames.length();j++){
									// A pooled buffer is taken per file and returned in finally. A
									// size beyond its capacity makes limit throw, which the catch
									// logs before the loop moves on.
									ByteBuffer byteBuffer = ByteBufferManager
											.getByteBuffer2M();
									try {
										long size = fileSizes.getLong(j);
										String fileName = fileNames.getString(j);
										byteBuffer.position(0);
										byteBuffer.limit((int) size);
										// The bytes are read before the name is checked, so a
										// rejected name still consumes its data and the next file
										// starts at its own offset. The buffer returned here is
										// the one written and released.
										byteBuffer = SocketChannelHelper.readBuffer(
												byteBuffer, socketChannel, (int) size);
										if (!isPlainFileName(fileName)) {
											continue;
										}
										// The name has passed isPlainFileName, so it is a single
										// path component when it is passed to
										// getCachedRequirePath.
										String path = PicturesCacheManager
												.getCachedRequirePath(fileName);
										RandomAccessFile randomAccessFile;
										randomAccessFile = new RandomAccessFile(path, "rw");
										randomAccessFile.write(byteBuffer.array(), 0,
												(int) size);
										randomAccessFile.close();
										// Called only after the file has been written and closed.
										mainpage3.showPicture(fileName);
									}catch(Exception e){
										e.printStackTrace();
									}finally {
										ByteBufferManager.releaseByteBuffer2M(byteBuffer);
									}
								}
							}
						});
					}
				}
			}
			
			String level = jsonObject.getString("level");
			// Only when level is exactly "30" does the badge show rank plus rankDetail; any other
			// value shows the level with "级", for example "12" becomes "12级".
			if (level.equals("30"))
			{
				holder.tv_rank
						.setText(jsonObject.getString("rank") + jsonObject.getString("rankDetail"));
			}
			else
			{
				holder.tv_rank.setText(level + "级");
			}
			String gameId = jsonObject.getString("gameId");
			holder.tv_server.setText(jsonObject.getString("server"));
			holder.tv_gameId.setText(gameId);

			UserInfoAdapter.setSexIcon(holder.iv_sex,
					jsonObject.getString("u_sex"));

			content = require
					.getString(ReleaseRequirementActivity.Fields.content);
			holder.tv_requirement_content.setText(content);

			server = require
					.getString(ReleaseRequirementActivity.Fields.server);
			rank = require
					.getString(ReleaseRequirementActivity.Fields.rank);
			sex = require.getString(ReleaseRequirementActivity.Fields.sex);
			time = require.getString(ReleaseRequirementActivity.Fields.time);
			
			// A missing or null count shows "0条评论".
			int commentCount = 0;
			if (!require.isNull("commentCount"))
			{
				commentCount = require
						.getInt("commentCount");
			}
			holder.tv_commentCount.setText(String
					.valueOf(commentCount) + "条评论");

			// When server, rank and sex are all "无要求", that text is shown once in the server
			// field. Otherwise only fields with a real value are filled, and the rest stay blank
			// from the reset in getView.
			if (server.equals("无要求") && rank.equals("无要求")
					&& sex.equals("无要求"))
			{
				holder.tv_requirement_server.setText(server);
			}
			else
			{
				if (!server.equals("无要求"))
				{
					holder.tv_requirement_server.setText(server);
				}
				if (!rank.equals("无要求"))
				{
					holder.tv_requirement_rank.setText(rank);
				}
				if (!sex.equals("无要求"))
				{
					holder.tv_requirement_sex.setText(sex);
				}
			}
			String extra = require
					.getString(ReleaseRequirementActivity.Fields.extraRequire);
			// "无任何要求" hides the extra block; getView makes it visible again on the next bind.
			if (extra.equals("无任何要求"))
			{
				holder.rl_extra_requirement.setVisibility(View.GONE);
			}
			else
			{
				holder.tv_requirement_extra.setText(extra);
			}

			// The time string needs at least 13 characters: month at 4–5, day at 6–7, hour at 9–10
			// and minute at 11–12.
			String month = time.substring(4, 6);
			String day = time.substring(6, 8);
			String hour = time.substring(9, 11);
			String min = time.substring(11, 13);
			// Only the month loses a leading zero, so "03" becomes "3", while the day keeps its
			// zero.
			if (month.substring(0, 1).equals("0"))
			{
				month = month.substring(1, 2);
			}
			holder.tv_time.setText(month + "月" + day + "日  " + hour + ":"
					+ min);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Views looked up once per inflated row and reused while the row is recycled.
	 */
	public class Holder
	{
		public SimpleDraweeView iv_thumbnail;
		public TextView tv_rank;
		public ImageView iv_sex;
		public TextView tv_server;
		public TextView tv_gameId;
		public TextView tv_time;
		
		public TextView tv_requirement_content;
		public TextView tv_requirement_server;
		public TextView tv_requirement_rank;
		public TextView tv_requirement_sex;
		public TextView tv_requirement_extra;
		
		public TextView tv_commentCount;
		
		public RelativeLayout rl_extra_requirement;
		public LinearLayout ll_require_root;
		
		public LinearLayout ll_pic_all;
		public LinearLayout ll_pic_second;

		public SimpleDraweeView iv_one;
		public SimpleDraweeView iv_two;
		public SimpleDraweeView iv_three;
		public SimpleDraweeView iv_four;
		
		
	}

	/**
	 * Copies each element into a new array. A non-object element throws before this.array is
	 * assigned, so the old data stays in place.
	 */
	public void setData(JSONArray array) throws JSONException
	{
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < array.length(); i++)
		{
			jsonArray.put(array.getJSONObject(i));
		}
		this.array = jsonArray;
	}

	/**
	 * The list itself treats no row as selectable, so taps are handled only by the listeners set
	 * on the avatar and the row body.
	 */
	@Override
	public boolean isEnabled(int position)
	{
		return false;
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}
}
