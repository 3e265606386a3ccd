/*
 * Fills a list with one row per posted requirement from a JSONArray, showing the poster's profile
 * details, the requirement text, posting time, comment count and up to four pictures. getView
 * looks up the poster in UsersInformation.user_infos by the row's u_id, then settting fills the
 * row, and three click listeners open the comment screen, open the poster's profile or delete the
 * entry. Pictures are shown from the local cache when present; the others are requested in one
 * FileManager download per row, whose handler reads each file off the socket, writes it to the
 * cache path and asks the owning MyExchangeActivity to show it. The array field is the shared
 * state: deletion and setData replace it, while getCount and getView read it.
 */
package com.ixdera.adapter;

import IMClient.UserHandler.Handler;
import IMClient.core.ByteBufferManager;
import IMClient.core.UserData;
import IMClient.managers.ExchangeManager;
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
import com.ixdera.activity.ExchangeCommentActivity;
import com.ixdera.activity.MoreInfoActivity;
import com.ixdera.activity.MyExchangeActivity;
import com.ixdera.activity.ReleaseRequirementActivity;
import com.ixdera.application.PicturesCacheManager;
import com.ixdera.application.UsersInformation;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyExchangeAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * Backing data, one JSONObject per row; replaced wholesale by delete clicks and setData, never
	 * edited in place.
	 */
	private JSONArray array = new JSONArray();
	/**
	 * Owning activity, used both to start other activities and to show a picture once its download
	 * has been written to the cache.
	 */
	private MyExchangeActivity context;
	
	public MyExchangeAdapter(MyExchangeActivity context,JSONArray array){
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.array = array;
	}
	
	
	@Override
	public int getCount() {
		return array.length();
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
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}



	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		//找到item对应的需求
		JSONObject require = null;
		try {
			require = array.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String user_id = null;//用户id
		try {
			user_id = require.getString("u_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A new row inflates the layout and looks up its views once, keeping them in a Holder
		// stored as the view's tag; a recycled row reuses that Holder.
		if(convertView == null){
			holder = new Holder();
			convertView = inflater.inflate(R.layout.my_exchange_layout, null);
			holder.iv_thumbnail = (SimpleDraweeView)convertView.findViewById(R.id.iv_thumbnail);
			holder.tv_rank = (TextView)convertView.findViewById(R.id.tv_rank);
			holder.iv_sex = (ImageView)convertView.findViewById(R.id.iv_sex);
			holder.tv_server = (TextView)convertView.findViewById(R.id.tv_server);
			holder.tv_gameId = (TextView)convertView.findViewById(R.id.tv_gameId);
			holder.tv_time = (TextView)convertView.findViewById(R.id.tv_time);
			holder.tv_commentCount = (TextView)convertView.findViewById(R.id.tv_commentCount);
			holder.tv_requirement_content = (TextView)convertView.findViewById(R.id.tv_requirement_content);
			holder.ll_require_root = (LinearLayout)convertView.findViewById(R.id.ll_require_root);
			holder.tv_delete_requirement = (TextView)convertView.findViewById(R.id.tv_delete_requirement);
			holder.iv_one = (SimpleDraweeView)convertView.findViewById(R.id.iv_one);
			holder.iv_two = (SimpleDraweeView)convertView.findViewById(R.id.iv_two);
			holder.iv_three = (SimpleDraweeView)convertView.findViewById(R.id.iv_three);
			holder.iv_four = (SimpleDraweeView)convertView.findViewById(R.id.iv_four);
			holder.ll_pic_all = (LinearLayout)convertView.findViewById(R.id.ll_pic_all);
			holder.ll_pic_second = (LinearLayout)convertView.findViewById(R.id.ll_pic_second);
			convertView.setTag(holder);
		}else{
			holder = (Holder) convertView.getTag();
		}
		
		// Both picture rows are hidden before binding so a recycled row from a post with pictures
		// shows none for a post without; settting makes them visible again as needed.
		holder.ll_pic_all.setVisibility(View.GONE);
		holder.ll_pic_second.setVisibility(View.GONE);

		/**设置基本信息**/
		JSONObject user_info = UsersInformation.user_infos.get(user_id);//得到用户的信息json
		
		settting(holder,user_info, require, user_id);

		/**设置点击事件，获取评论者信息**/
		setCommentClickListener(holder.ll_require_root,user_id,require);

		/**设置点击头像获取信息**/
		setMoreInfoListener(user_id, holder.iv_thumbnail);
		
		/**设置删除需求的点击事件*/
		String time = null;
		String type = null;
		try {
			time = require.getString(ReleaseRequirementActivity.Fields.time);
			type = require.getString(ReleaseRequirementActivity.Fields.type);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		// The listener captures this position, the row's index when it was last bound; after a
		// delete, notifyDataSetChanged rebinds every visible row so later clicks use the shifted
		// indexes.
		setDeleteRequirementListener(time,position,type,holder.tv_delete_requirement);
		
		
		return convertView;
	}

	
	public void setMoreInfoListener(final String user_id,
			SimpleDraweeView iv_thumbnail) {
		iv_thumbnail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,MoreInfoActivity.class);
				LogUtil.logi("放入的user_id:"+user_id);
				intent.putExtra("u_id", user_id);
				context.startActivity(intent);
			}
		});
	}

	public void setDeleteRequirementListener(final String time,final int position,final String what,TextView textView){
		textView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// The server is asked to delete by the current user's id joined to the post
					// time with an underscore, for example user "42" and time T give "42_T"; only
					// after that call returns without throwing is the local array replaced and the
					// list redrawn.
					ExchangeManager.deleteExchange(UserData.user_id +"_"+time, what);//给服务器发送请求删除改变数据库
					array = deleteItem(array,position);//删除自身当前数组的值
					notifyDataSetChanged();//进行表item的更新，重绘
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		});
		
	}
	/**
	 * Builds a new array that holds every entry except the one at position, so later entries move
	 * down by one; the array passed in is left unchanged.
	 */
	private JSONArray deleteItem(JSONArray jsonArray,int position) throws JSONException{
		List<JSONObject> temp_list = new ArrayList<JSONObject>();
		for(int i=0;i < jsonArray.length();i++){
			temp_list.add(jsonArray.getJSONObject(i));
		}
		temp_list.remove(position);
		JSONArray temp_json = new JSONArray();
		for(int i=0;i < temp_list.size();i++){
			temp_json.put(temp_list.get(i));
		}
		return temp_json;
	}
	
	
	
	/**
	 * 设置点击事件
	 * @param linearLayout 设置的控件
	 * @param user_id 要传递的用户id
	 * @param require 要传递的需求
	 */
	public void setCommentClickListener(final LinearLayout linearLayout,final String user_id,final JSONObject require){
		linearLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,ExchangeCommentActivity.class);
				intent.putExtra("u_id", user_id);
				// The whole requirement travels as its JSON text, since an Intent extra here holds
				// a String.
				intent.putExtra("require", require.toString());
				context.startActivity(intent);
			}
		});
	}
	/**封装获取图片的操作：本地有缓存则直接显示，否则记录需要下载的文件名和大小
	 * @param fileName 图片文件名
	 * @param fileSize 图片文件大小
	 * @param needToGetFileNames 需要下载的文件名
	 * @param needToGetFileSizes 需要下载的文件大小
	 * @param simpleDraweeView 显示图片的控件 */
	public void getPicProcess(String fileName, long fileSize, JSONArray needToGetFileNames,JSONArray needToGetFileSizes,SimpleDraweeView simpleDraweeView) {
		if(PicturesCacheManager.isExistReuirementPic(fileName)){//获得本地图片;
			// The tag is cleared so a recycled view's pending download cannot paint over it.
			simpleDraweeView.setTag(null);
			simpleDraweeView.setImageURI(Uri.fromFile(new File(PicturesCacheManager.getCachedRequirePath(fileName))));						
		}else{
			
			// Uncached pictures get only their file name as the view tag here, and the view is
			// cleared of a recycled row's picture. The image itself is shown after the download
			// arrives.
			simpleDraweeView.setImageURI((Uri) null);
			simpleDraweeView.setTag(fileName);
			needToGetFileNames.put(fileName);
			needToGetFileSizes.put(fileSize);
		}
	}

	/**
	 * Accepts only a bare name with no directory part: it must be non-empty, not "." or "..", and
	 * equal to its own last path element, so "a/b.jpg" is rejected because its last element is
	 * "b.jpg".
	 */
	private static boolean isPlainFileName(String name) {
		return name != null && name.length() > 0 && !name.equals(".") && !name.equals("..")
				&& name.equals(new File(name).getName());
	}
	

	public class Holder{
		public SimpleDraweeView iv_thumbnail;
		public TextView tv_rank;//等级段位
		public ImageView iv_sex;//性别的图标
		public TextView tv_server;//服务器
		public TextView tv_gameId;//游戏昵称
		public TextView tv_time;//时间
		public TextView tv_commentCount;//用户评论数目
		public TextView tv_requirement_content;//游戏需求信息
		public LinearLayout ll_require_root;//整个根值
		public TextView tv_delete_requirement;//删除自身的需求
		//图片相关
		public LinearLayout ll_pic_all;
		public SimpleDraweeView iv_one;
		public SimpleDraweeView iv_two;
		public SimpleDraweeView iv_three;
		public SimpleDraweeView iv_four;
		public LinearLayout ll_pic_second;
	}



	/**
	 * Only swaps the array; the list shows the new data after notifyDataSetChanged is called.
	 */
	public void setData(JSONArray array) {
		this.array = array;
		
	}
	
	/**
	 * Fills one row from the poster's info and the requirement; any missing key throws
	 * JSONException, which is caught at the end, so the fields after the failing one stay as they
	 * were.
	 */
	public void settting(Holder holder,JSONObject user_info,JSONObject require,final String user_id){
		try {
			
			
			if(!require.isNull("fileName")){
				JSONArray jsonArray = require.getJSONArray("fileName");
				JSONArray fileSizes = require.getJSONArray("fileSizes");
				final JSONArray needToGetFileNames = new JSONArray();
				final JSONArray needToGetFileSizes = new JSONArray();
				if(jsonArray.length()>0){
					holder.ll_pic_all.setVisibility(View.VISIBLE);
					// The picture count picks the layout: one uses iv_one with iv_two hidden, two
					// uses the first row only, three and four also show the second row with
					// iv_four hidden for three. Each shown picture goes through getPicProcess,
					// which collects uncached names and sizes.
					switch (jsonArray.length()) {
					case 1:
						holder.iv_two.setVisibility(View.GONE);
						getPicProcess(jsonArray.getString(0),fileSizes.getLong(0),needToGetFileNames,needToGetFileSizes,holder.iv_one);
						break;
					case 2:
						holder.iv_two.setVisibility(View.VISIBLE);
						getPicProcess(jsonArray.getString(0),fileSizes.getLong(0),needToGetFileNames,needToGetFileSizes,holder.iv_one);
						getPicProcess(jsonArray.getString(1),fileSizes.getLong(1),needToGetFileNames,needToGetFileSizes,holder.iv_two);
						break;
					case 3:
						holder.ll_pic_second.setVisibility(View.VISIBLE);
						holder.iv_two.setVisibility(View.VISIBLE);
						holder.iv_three.setVisibility(View.VISIBLE);
						holder.iv_four.setVisibility(View.GONE);
						getPicProcess(jsonArray.getString(0),fileSizes.getLong(0),needToGetFileNames,needToGetFileSizes,holder.iv_one);
						getPicProcess(jsonArray.getString(1),fileSizes.getLong(1),needToGetFileNames,needToGetFileSizes,holder.iv_two);
						getPicProcess(jsonArray.getString(2),fileSizes.getLong(2),needToGetFileNames,needToGetFileSizes,holder.iv_three);
						
						break;
					case 4:
						
						holder.ll_pic_second.setVisibility(View.VISIBLE);
						holder.iv_two.setVisibility(View.VISIBLE);
						holder.iv_three.setVisibility(View.VISIBLE);
						holder.iv_four.setVisibility(View.VISIBLE);
						getPicProcess(jsonArray.getString(0),fileSizes.getLong(0),needToGetFileNames,needToGetFileSizes,holder.iv_one);
						getPicProcess(jsonArray.getString(1),fileSizes.getLong(1),needToGetFileNames,needToGetFileSizes,holder.iv_two);
						getPicProcess(jsonArray.getString(2),fileSizes.getLong(2),needToGetFileNames,needToGetFileSizes,holder.iv_three);
						getPicProcess(jsonArray.getString(3),fileSizes.getLong(3),needToGetFileNames,needToGetFileSizes,holder.iv_four);
						
						break;

					default:
						break;
					}
					// A download is started only when at least one shown picture was not found in
					// the cache.
					if (needToGetFileNames.length() > 0){
						FileManager.downloadRequirementPic(user_id,needToGetFileNames,needToGetFileSizes,new Handler(){
							@Override
							public void handle(JSONObject json,
									SocketChannel socketChannel) {
								JSONArray fileNames = null;
								JSONArray fileSizes = null;
								try {
									fileNames = json.getJSONArray("fileName");
									fileSizes = json.getJSONArray("fileSizes");
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
								
								// The reply's fileName and fileSizes arrays describe, in order,
								// the file bodies that follow on the socket, so each body is read
								// in that order.
								for (int j = 0; j < fileNames.length(); j++) {
									ByteBuffer byteBuffer2M = ByteBufferManager.getByteBuffer2M();
									try {
										long fileSize = fileSizes.getLong(j);
										String fileName =  fileNames.getString(j);
										// The shared 2M buffer is reset and limited to this file's
										// size so the read takes exactly this file's bytes and
										// leaves the next file's bytes on the socket.
										byteBuffer2M.position(0);
										byteBuffer2M.limit((int) fileSize);
										byteBuffer2M = SocketChannelHelper.readBuffer(byteBuffer2M, socketChannel, (int)fileSize);
										// The name check comes after the read so that a rejected
										// name still consumes its bytes and the following files
										// stay aligned with their names.
										if (!isPlainFileName(fileName)) {
											continue;
										}
										String filePath = PicturesCacheManager.getCachedRequirePath(fileName);
										// The file is written at the start of the cache path; the
										// buffer is given back in finally whether or not the write
										// succeeds.
										RandomAccessFile raf = new RandomAccessFile(filePath, "rw");
										raf.write(byteBuffer2M.array(), 0, (int) fileSize);
										raf.close();
										//更新图片
										context.showPicture(fileName);
									} catch (Exception e) {
										e.printStackTrace();
									}finally{
										ByteBufferManager.releaseByteBuffer2M(byteBuffer2M);
									}
									
								}
							}
					});
					}
				}
			}
			
			/**设置头像信息**/
			UserInfoAdapter.setThumbnail(holder.iv_thumbnail, user_id);
					
			/**设置rank信息**/
			String level = user_info.getString("level");
			// Level "30" shows rank plus rankDetail; any other level shows the number followed by
			// 级, for example "18" gives "18级".
			if(level.equals("30")){
				holder.tv_rank.setText(user_info.getString("rank")+user_info.getString("rankDetail"));
			}else{
				holder.tv_rank.setText(level+"级");
			}
					
			/**设置服务器和游戏昵称的信息**/
			String gameId = user_info.getString("gameId");
			holder.tv_server.setText(user_info.getString("server"));
			holder.tv_gameId.setText(gameId);
					
			/**设置性别的头像信息**/
			UserInfoAdapter.setSexIcon(holder.iv_sex,user_info.getString("u_sex"));
					
			/**设置用户需求信息**/
			holder.tv_requirement_content.setText(require.getString(ReleaseRequirementActivity.Fields.content));
					
			/**设置时间**/
			String time = require.getString(ReleaseRequirementActivity.Fields.time);
			//判断是否存在评论信息，若无，则默认无评论
			int commentCount = 0;
			// A missing or null commentCount is shown as 0 comments.
			if(!require.isNull("commentCount")){
				commentCount = require.getInt("commentCount");
			}
			holder.tv_commentCount.setText(String.valueOf(commentCount)+"条评论");
					
			// Time is read by fixed character positions: month 4–5, day 6–7, hour 9–10, minute
			// 11–12, with the character at 8 skipped; for a value like "20150307 142530" this
			// gives month "03", day "07", hour "14", minute "25".
			String month = time.substring(4, 6);
			String day = time.substring(6, 8);
			String hour = time.substring(9, 11);
			String min = time.substring(11, 13);
			// Only the month's leading zero is dropped, so the example above is displayed as
			// "3月07日  14:25".
			if(month.substring(0, 1).equals("0")){
				month = month.substring(1, 2);
			}
			//显示发布的时间
			holder.tv_time.setText(month+"月"+day+"日  "+hour+":"+min);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
