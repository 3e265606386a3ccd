/*
 * Shows a user's avatar full screen, looking the user up in UsersInformation.user_infos by the
 * "u_id" extra. If the user's "thumbnail" is missing, empty or "false", the "gameIcon" URL is
 * shown in the SimpleDraweeView inside rl_thumbnail. Otherwise the cached thumbnail file is
 * decoded into the zoomable view, and onDestroy recycles that bitmap.
 */
package com.ixdera.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ixdera.R;
import com.ixdera.Util.DeviceInfo;
import com.ixdera.application.PicturesCacheManager;
import com.ixdera.application.UsersInformation;
import com.ixdera.customView.OriginZoomImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowUserOnePicActivity extends Activity{
	private Bitmap bitmap;
	private OriginZoomImageView originZoomImageView;
	private RelativeLayout rl_thumbnail;
	private SimpleDraweeView simpleDraweeView;
	private boolean destory=true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_one_pic);
		
		init();
		
		String user_id=getIntent().getStringExtra("u_id");
		JSONObject infoJson=UsersInformation.user_infos.get(user_id);
		// It stays null when getString throws for a missing key, and the null case then chooses
		// the game icon.
		String thumbnail=null;
		try {
			thumbnail=infoJson.getString("thumbnail");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(thumbnail==null||thumbnail.equals("")||thumbnail.equals("false")){//显示的是游戏的角色的头像
			rl_thumbnail.setVisibility(View.VISIBLE);
			try {
				simpleDraweeView.setImageURI(Uri.parse(infoJson.getString("gameIcon")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			// BitmapFactory.decodeFile returns null when the cached file is missing or cannot be
			// decoded.
			bitmap=BitmapFactory.decodeFile(PicturesCacheManager.getCachedThumbnailPath(user_id));
			originZoomImageView=(OriginZoomImageView) findViewById(R.id.zv_show_one_pic);
			originZoomImageView.setBitmap(bitmap,DeviceInfo.sWidth,APPEntryActivity.contentHeight);
		}
		
	}
	
	private void init(){
		rl_thumbnail=(RelativeLayout) findViewById(R.id.rl_thumbnail);
		simpleDraweeView=(SimpleDraweeView) findViewById(R.id.iv_game_thumbnail);
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		
		// destory is always true here. bitmap is null on the game-icon path, so only a decoded
		// thumbnail is recycled.
		if(destory==true){
			if(bitmap!=null){
				bitmap.recycle();	
			}
		}
	}
}
