/*
 * Binds a JSON array of comments to reusable list rows for RequirementCommentActivity, one row per
 * array element. getView reads each comment's own fields, then looks up the commenter's profile in
 * the shared UsersInformation.user_infos map to fill in rank and avatar, so that map needs an
 * entry for every commenter before the list is drawn. Tapping an avatar opens the commenter's
 * profile screen. Tapping the reply view opens an input dialog whose text goes back to the
 * activity through submitComment and commentAdd.
 */
package com.ixdera.adapter;

import IMClient.core.UserData;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.support.v4.app.DialogFragment;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ixdera.R;
import com.ixdera.Util.LogUtil;
import com.ixdera.Util.ToastUtil;
import com.ixdera.activity.MoreInfoActivity;
import com.ixdera.activity.RequirementCommentActivity;
import com.ixdera.application.PicturesCacheManager;
import com.ixdera.application.UsersInformation;
import com.ixdera.fragments.EditFragment;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsAdapter extends BaseAdapter{

	/**
	 * Comment objects, read by the keys "u_id", "gameId", "server", "thumbnail", "u_sex", "value"
	 * and "time", plus "answeredText" with "to" when the comment has a reply.
	 */
	private JSONArray data;
	private RequirementCommentActivity context;
	private LayoutInflater inflater;
	private ListView listView;
	
	/**
	 * The activity type is fixed because the reply handler calls its submitComment, getUser_id,
	 * getMember and commentAdd.
	 */
	public CommentsAdapter(JSONArray data,RequirementCommentActivity context,ListView listView){
		this.data=data;
		this.context=context;
		this.inflater=LayoutInflater.from(context);
		this.listView=listView;
	}
	
	@Override
	public int getCount() {
		return data.length();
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
		String user_id=null, gameId = null,server = null,
				sex=null, scomment=null,time=null;
		JSONObject comment=null;
		
		// Keys are read in order, so a missing key throws and leaves its field and every later
		// field null; those rows then show empty text where the null strings are set.
		try {
			comment=data.getJSONObject(position);
			user_id=comment.getString("u_id");
			gameId=comment.getString("gameId");
			server=comment.getString("server");
			comment.getString("thumbnail");
			sex=comment.getString("u_sex");
			scomment=comment.getString("value"); 
			time=comment.getString("time");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Holder holder;
		// A fresh row is inflated and its child views are looked up once, then kept in a Holder
		// tag so recycled rows skip the findViewById calls.
		if (convertView == null) {
			holder=new Holder();
		    convertView = inflater.inflate(R.layout.comment_layout, null);
		    holder.iv_thumbnail=(SimpleDraweeView) convertView.findViewById(R.id.iv_thumbnail);
		    
		    
		    holder.iv_sex=(ImageView) convertView.findViewById(R.id.iv_sex);
		    
		    holder.tv_gameId=(TextView) convertView.findViewById(R.id.tv_gameId);
		    holder.tv_rank=(TextView) convertView.findViewById(R.id.tv_rank);
		    holder.tv_time=(TextView) convertView.findViewById(R.id.tv_time);
		    holder.tv_comment=(TextView) convertView.findViewById(R.id.tv_comment);
		    holder.tv_server=(TextView) convertView.findViewById(R.id.tv_server);
		    holder.tv_answer=(TextView) convertView.findViewById(R.id.tv_answer);
		    
		    holder.tv_answerId=(TextView) convertView.findViewById(R.id.tv_answer_id);
		    holder.ll_answer=(LinearLayout) convertView.findViewById(R.id.ll_answer);
		    holder.tv_answer_content=(TextView) convertView.findViewById(R.id.tv_answer_content);
		    convertView.setTag(holder);
		}else{
		    holder = (Holder) convertView.getTag();
		}
		
		// Hidden on every bind because setAnswer only ever makes the reply block visible; a
		// recycled row would otherwise keep showing the previous comment's reply.
		holder.ll_answer.setVisibility(View.GONE);
		// Tags the avatar with a key of user id followed by time, e.g. user id "7" and time
		// "10:05" give "thumbnail_710:05".
		holder.iv_thumbnail.setTag("thumbnail_"+user_id+time);
		// Cleared first, as setThumbnail sets no image for an uncached thumbnail or a missing
		// gameIcon, and a recycled view would keep the previous user's avatar.
		holder.iv_thumbnail.setImageURI((Uri) null);
		
		holder.tv_server.setText(server);
		holder.tv_gameId.setText(gameId);
		
		UserInfoAdapter.setSexIcon(holder.iv_sex, sex);
		
		holder.tv_comment.setText(scomment);
		holder.tv_time.setText(time);
		
		// Rank and avatar come from the shared profile map, not from the comment object.
		JSONObject infoJson=UsersInformation.user_infos.get(user_id);
		
		// Both calls share one try, so a JSONException in setRank skips setThumbnail and the
		// avatar stays cleared.
		try {
			setRank(infoJson,holder);
			setThumbnail(holder,user_id, time);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Listeners are set again on every bind, so a recycled row acts for the comment it
		// currently shows.
		setMoreInfoListener(user_id, holder.iv_thumbnail);
		
		// The listener captures this comment's gameId and text, which are sent along with the
		// typed reply.
		setAnswerListener(holder.tv_answer, gameId, scomment);
		
		setAnswer(holder,comment);
		
		return convertView;
	}
	
	//设置评论回复
	public void setAnswer(Holder holder,JSONObject comment){
		
		// isNull is true for both an absent key and a JSON null, so either case leaves the reply
		// block hidden.
		if(!comment.isNull("answeredText")){
			holder.ll_answer.setVisibility(View.VISIBLE);
			
			try {
				// Shows the reply target followed by " :", e.g. a "to" of "abc" gives "abc :".
				holder.tv_answerId.setText(comment.getString("to")+" :");
				holder.tv_answer_content.setText(comment.getString("answeredText"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	//设置评论回复监听事件
	public void setAnswerListener(TextView textView,final String gameId,final String content){
		textView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Replying needs a non-empty UserData.server; otherwise only a long toast is shown
				// and no dialog opens.
				if(UserData.server!=null&&!UserData.server.equals("")){
					EditFragment editFragment=new EditFragment();
					editFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Translucent_Origin);
					editFragment.setHint("内容");
					editFragment.setComfirmHandler(new EditFragment.ConfirmHandler() {
						
						@Override
						public void handle(String text, EditFragment editFragment) {
							// Empty input only shows a toast and submits nothing; non-empty text
							// is submitted with the current user's id and member data, and then
							// the activity's commentAdd is called.
							if(text.length()==0)
								ToastUtil.showTextInCenter(context, "发表的内容不能为空", Toast.LENGTH_SHORT);
							else{
								context.submitComment(context.getUser_id(),context.getMember(),text,gameId,content);
								ToastUtil.showTextInCenter(context, "发表成功", Toast.LENGTH_SHORT);
								context.commentAdd();
							}
						}
					});
					editFragment.show(context.getSupportFragmentManager(), "editExtra");
				}
				else{
					ToastUtil.showTextInCenter(context, "请先绑定召唤师资料", Toast.LENGTH_LONG);
				}
			}
		});
	}
	
	//设置监听打开MoreInfoActivity
	public void setMoreInfoListener(final String user_id,SimpleDraweeView iv_thumbnail){
		iv_thumbnail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passes the commenter's id under "u_id" for MoreInfoActivity to read.
				Intent intent=new Intent(context,MoreInfoActivity.class);
				LogUtil.logi("放入的user_id:"+user_id);
                intent.putExtra("u_id", user_id);
                context.startActivity(intent);
			}
		});
	}
	
	//设置rank
	private void setRank(JSONObject infoJson,Holder holder) throws JSONException{
		// Level is compared as a string. Exactly "30" shows rank plus rankDetail, each taken as
		// empty when absent or null, so a level-30 profile with neither shows blank text. Any
		// other level, e.g. "12", shows "12" followed by a level suffix.
		String level=infoJson.getString("level");
		if(level.equals("30")){
			String rank="";
			if(!infoJson.isNull("rank"))
				rank=infoJson.getString("rank");
			String rankDetail="";
			if(!infoJson.isNull("rankDetail"))
				rankDetail=infoJson.getString("rankDetail");
			
			holder.tv_rank.setText(rank+rankDetail);
		}else
			holder.tv_rank.setText(level+"级");
	}
	
	//设置缩略图
	private void setThumbnail(Holder holder,String user_id,String time) throws JSONException{	
		JSONObject infoJson=UsersInformation.user_infos.get(user_id);
		// A thumbnail value of the string "false" uses the gameIcon URI when present. Any other
		// value uses the cached file, but only when UsersInformation reports that it exists;
		// otherwise nothing is set and the cleared image stays.
		if(infoJson.getString("thumbnail").equals("false")){
			if(!infoJson.isNull("gameIcon")){
				Uri uri = Uri.parse(infoJson.getString("gameIcon"));
				holder.iv_thumbnail.setImageURI(uri);
			}
		}else{
			boolean exist=UsersInformation.thumbnailExist(user_id);
			if(exist)
				holder.iv_thumbnail.setImageURI(Uri.fromFile(new File(PicturesCacheManager.getCachedThumbnailPath(user_id))));
		}
	}
	
	/**
	 * Replaces the array without notifying the list, so notifyDataSetChanged has to follow for
	 * getCount and getView to use the new data.
	 */
	public void setData(JSONArray data){
		this.data=data;
	}
	
	/**
	 * Child views of one row, stored as the row's tag.
	 */
	public class Holder{
		public SimpleDraweeView iv_thumbnail;
		public ImageView iv_sex;
		public TextView tv_gameId;
		public TextView tv_rank;
		public TextView tv_time;
		public TextView tv_comment;
		public TextView tv_server;
		public TextView tv_answer;
		
		public TextView tv_answerId;
		public LinearLayout ll_answer;
		public TextView tv_answer_content;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return false;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
}
