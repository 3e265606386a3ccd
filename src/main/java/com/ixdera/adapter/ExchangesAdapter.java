/*
 * Binds an array of posted requirements to list rows, each showing the poster's avatar, rank,
 * server, game id and sex, the post text, its time, its comment count and up to four pictures.
 * getView reuses a Holder of view references, resets the picture rows and calls settting to fill
 * them. Pictures already in the cache are shown at once. The rest are gathered into one download
 * request whose handler reads each file's bytes from the socket in turn, writes them into the
 * cache and asks ExchangeActivity to show them. Row and avatar taps open the comment and profile
 * screens.
 */
package com.ixdera.adapter;

import IMClient.UserHandler.Handler;
import IMClient.core.ByteBufferManager;
import IMClient.managers.FileManager;
import IMClient.util.SocketChannelHelper;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ixdera.R;
import com.ixdera.Util.LogUtil;
import com.ixdera.activity.ExchangeActivity;
import com.ixdera.activity.ExchangeCommentActivity;
import com.ixdera.activity.MoreInfoActivity;
import com.ixdera.activity.ReleaseRequirementActivity;
import com.ixdera.application.PicturesCacheManager;
import com.ixdera.application.UsersInformation;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExchangesAdapter extends BaseAdapter {

	private ExchangeActivity context;
	private LayoutInflater inflater;
	/**
	 * The constructor always replaces this empty array, and setData swaps in a copy later.
	 */
	private JSONArray array = new JSONArray();

	public ExchangesAdapter(ExchangeActivity context, JSONArray array) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.array = array;
	}

	@Override
	public int getCount() {
		return array.length();
	}

	/**
	 * Returns the position itself, not the JSON object, so callers must read the array to get the
	 * data.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * No row is enabled, so the list never treats a whole row as selectable; taps reach only the
	 * listeners set on the inner views.
	 */
	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject jsonObject = null;
		try {
			jsonObject = array.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The user id keys the cached profile lookup, the avatar, both click listeners and the
		// picture download.
		String user_id = null;
		try {
			user_id = jsonObject.getString("u_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		final Holder holder;

		// A new row inflates the layout once and stores its child views in a Holder tag, so
		// recycled rows skip findViewById.
		if (convertView == null) {
			holder = new Holder();
			convertView = inflater.inflate(R.layout.exchange_layout, null);
			holder.iv_thumbnail = (SimpleDraweeView) convertView
					.findViewById(R.id.iv_thumbnail);
			holder.tv_rank = (TextView) convertView.findViewById(R.id.tv_rank);
			holder.iv_sex = (ImageView) convertView.findViewById(R.id.iv_sex);
			holder.tv_server = (TextView) convertView
					.findViewById(R.id.tv_server);
			holder.tv_gameId = (TextView) convertView
					.findViewById(R.id.tv_gameId);

			holder.tv_requirement_content = (TextView) convertView
					.findViewById(R.id.tv_requirement_content);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.tv_commentCount = (TextView) convertView
					.findViewById(R.id.tv_commentCount);
			holder.ll_require_root = (LinearLayout) convertView
					.findViewById(R.id.ll_require_root);

			holder.iv_one = (SimpleDraweeView) convertView
					.findViewById(R.id.iv_one);
			holder.iv_two = (SimpleDraweeView) convertView
					.findViewById(R.id.iv_two);
			holder.iv_three = (SimpleDraweeView) convertView
					.findViewById(R.id.iv_three);
			holder.iv_four = (SimpleDraweeView) convertView
					.findViewById(R.id.iv_four);

			holder.ll_pic_all = (LinearLayout) convertView
					.findViewById(R.id.ll_pic_all);
			holder.ll_pic_second = (LinearLayout) convertView
					.findViewById(R.id.ll_pic_second);

			convertView.setTag(holder);

		} else {
			holder = (Holder) convertView.getTag();
		}

		// A recycled row keeps the visibility left by its last post, so both picture rows are
		// hidden here and settting reopens only what the current post needs.
		holder.ll_pic_all.setVisibility(View.GONE);
		holder.ll_pic_second.setVisibility(View.GONE);

		JSONObject infoJson = UsersInformation.user_infos.get(user_id);
		settting(holder, infoJson, jsonObject, user_id);

		// Listeners are set again on every bind so a recycled row opens the screens for its
		// current post, not its old one.
		setCommentClickListener(holder.ll_require_root, user_id, jsonObject);

		setMoreInfoListener(user_id, holder.iv_thumbnail);

		return convertView;
	}

	public void setMoreInfoListener(final String user_id,
			SimpleDraweeView iv_thumbnail) {
		iv_thumbnail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, MoreInfoActivity.class);
				LogUtil.logi("放入的user_id:" + user_id);
				intent.putExtra("u_id", user_id);
				ExchangesAdapter.this.context.startActivity(intent);
			}
		});
	}

	/**
	 * The post is passed as its string form, since an Intent extra cannot carry a JSONObject
	 * directly.
	 */
	public void setCommentClickListener(LinearLayout linearLayout,
			final String user_id, final JSONObject require) {
		linearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,
						ExchangeCommentActivity.class);
				intent.putExtra("u_id", user_id);
				intent.putExtra("require", require.toString());
				context.startActivity(intent);
			}
		});
	}

	/**
	 * A cached picture is shown at once and the view's tag is cleared, so a recycled view's pending
	 * download cannot paint over it. Otherwise the view is cleared and tagged with the file name,
	 * and the name and size are queued together so the two arrays stay index-aligned.
	 */
	public void getPicProcess(String fileName, long fileSize,
			JSONArray fileNames, JSONArray fileSizes, SimpleDraweeView simpleDraweeView) {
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
	 * Profile fields come from jsonObject, which is the cached user info, and post fields come
	 * from require. A JSONException at any step stops the rest of the binding for that row.
	 */
	public void settting(Holder holder, JSONObject jsonObject,
			JSONObject require, String user_id) {

		try {

			UserInfoAdapter.setThumbnail(holder.iv_thumbnail, user_id);

			// A post with no fileName key skips pictures entirely. When the key is present,
			// fileSizes is read by the same index, so both arrays must be the same length.
			if (!require.isNull("fileName")) {
				JSONArray fileNames = require.getJSONArray("fileName");
				JSONArray fileSizes = require.getJSONArray("fileSizes");

				// Only pictures missing from the cache are collected here, so one request fetches
				// all of them together.
				final JSONArray needToGetFileNames = new JSONArray();
				final JSONArray needToGetFileSizes = new JSONArray();

				if (fileNames.length() > 0) {
					holder.ll_pic_all.setVisibility(View.VISIBLE);
					// One picture hides iv_two, and two pictures show iv_one and iv_two with the
					// second row left hidden. Three show the second row but hide iv_four, and four
					// show every view. More than four reaches default, so the first row is shown
					// but no picture is set.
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
					default:
						break;
					}
					if(needToGetFileNames.length() > 0){
						// The handler receives the reply header and the socket. The picture bytes
						// follow on that socket, one file after another, in the order of the
						// header's fileName list.
						FileManager.downloadRequirementPic(user_id, needToGetFileNames, needToGetFileSizes, new Handler() {
							@Override
							public void handle(JSONObject jsonObject,SocketChannel socketChannel) {
								JSONArray fileNames = null;
								JSONArray fileSizes = null;
								try {
									fileNames = jsonObject.getJSONArray("fileName");
									fileSizes = jsonObject.getJSONArray("fileSizes");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// For each file, exactly size bytes are read into a pooled buffer
								// before the name is checked. A rejected name therefore still
								// consumes its bytes, and the next file starts at the right place
								// in the stream.
								for (int j = 0; j < fileNames.length(); j++) {
									ByteBuffer byteBuffer = ByteBufferManager.getByteBuffer2M();
									try {
										long size = fileSizes.getLong(j); // 得到图片的大小
										String fileName = fileNames.getString(j);

										byteBuffer.position(0);
										// The size is cast to int and used as the limit, so a file
										// larger than the pooled buffer's capacity throws here.
										// The catch below logs it and moves on to the next file.
										byteBuffer.limit((int) size);
										byteBuffer = SocketChannelHelper.readBuffer(byteBuffer, socketChannel,(int) size);
										// Only a bare name passes: not empty, not "." or "..",
										// with no slash or backslash, and equal to its own
										// File.getName(). So the cache path is built from a name
										// with no directory part.
										if (!isPlainFileName(fileName)) {
											continue;
										}
										String path = PicturesCacheManager.getCachedRequirePath(fileName);
										RandomAccessFile randomAccessFile = new RandomAccessFile(path, "rw");
										randomAccessFile.write(byteBuffer.array(), 0,(int) size);
										randomAccessFile.close();
										// The activity is told the name after the file is written.
										// That name matches the tag getPicProcess set on a waiting
										// view.
										context.showPicture(fileName);
									} catch (Exception e) {
										e.printStackTrace();
									} finally{
										// Runs even if the read or write fails, so the pooled
										// buffer goes back after every file.
										ByteBufferManager.releaseByteBuffer2M(byteBuffer);
									}
								}
							}
						});
					}
				}
			}
			
			String level = jsonObject.getString("level");
			// A level of "30" shows rank plus rankDetail instead of the level. For example, level
			// "12" shows "12级".
			if (level.equals("30")) {
				String rank = jsonObject.getString("rank");
				String rankDetail = jsonObject.getString("rankDetail");
				holder.tv_rank.setText(rank + rankDetail);
			} else {
				holder.tv_rank.setText(level + "级");
			}
			String gameId = jsonObject.getString("gameId");

			String server = jsonObject.getString("server");

			holder.tv_server.setText(server);
			holder.tv_gameId.setText(gameId);

			String sex = jsonObject.getString("u_sex");
			UserInfoAdapter.setSexIcon(holder.iv_sex, sex);

			// 设置发布的内容
			String content = require
					.getString(ReleaseRequirementActivity.Fields.content);
			holder.tv_requirement_content.setText(content);

			String time = require
					.getString(ReleaseRequirementActivity.Fields.time);

			// A post with no commentCount shows "0条评论".
			int commentCount = 0;
			if (!require.isNull("commentCount")) {
				commentCount = require.getInt("commentCount");
			}
			holder.tv_commentCount.setText(String.valueOf(commentCount)
					+ "条评论");
			// The time string is cut at fixed positions: month at 4–5, day at 6–7, hour at 9–10
			// and minute at 11–12. A string shorter than 13 characters throws
			// StringIndexOutOfBoundsException, which this catch does not handle.
			String month = time.substring(4, 6);
			String day = time.substring(6, 8);
			String hour = time.substring(9, 11);
			String min = time.substring(11, 13);
			// Only the month drops a leading zero. For example, month "07", day "09", hour "08"
			// and minute "05" show as "7月09日  08:05".
			if (month.substring(0, 1).equals("0")) {
				month = month.substring(1, 2);
			}
			holder.tv_time.setText(month + "月" + day + "日" + "  " + hour
					+ ":" + min);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public class Holder {
		public SimpleDraweeView iv_thumbnail;
		public ImageView iv_sex;
		public TextView tv_rank;
		public TextView tv_server;
		public TextView tv_gameId;

		public TextView tv_requirement_content;
		public TextView tv_time;
		public TextView tv_commentCount;

		public LinearLayout ll_require_root;

		public SimpleDraweeView iv_one;
		public SimpleDraweeView iv_two;
		public SimpleDraweeView iv_three;
		public SimpleDraweeView iv_four;

		public LinearLayout ll_pic_all;
		public LinearLayout ll_pic_second;
	}

	/**
	 * Checked after the bytes are read, so skipping a name never desynchronises the socket.
	 */
	private static boolean isPlainFileName(String fileName) {
		return fileName != null && fileName.length() > 0
				&& !fileName.equals(".") && !fileName.equals("..")
				&& fileName.indexOf('/') < 0 && fileName.indexOf('\\') < 0
				&& new File(fileName).getName().equals(fileName);
	}

	/**
	 * Every element is copied into a new array before the field is set. If any element is not an
	 * object, getJSONObject throws and the previous data stays in place. The adapter is not
	 * notified here.
	 */
	public void setData(JSONArray array) throws JSONException {
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < array.length(); i++) {
			jsonArray.put(array.getJSONObject(i));
		}
		this.array = jsonArray;
	}
}
