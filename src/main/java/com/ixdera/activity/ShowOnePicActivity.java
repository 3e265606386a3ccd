/*
 * Shows the static bitmap full screen in a zoomable view sized to the device width and
 * APPEntryActivity.contentHeight. Callers set bitmap before starting this activity, and destory
 * decides whether onDestroy recycles it.
 */
package com.ixdera.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.ixdera.R;
import com.ixdera.Util.DeviceInfo;
import com.ixdera.customView.OriginZoomImageView;

/***
 * 文件描述：放大图片至全屏
 * 1、确定图片资源
 * 2、图片资源可以让缩放的view使用
 *
 */
public class ShowOnePicActivity extends Activity {
	private OriginZoomImageView originZoomImageView;
	/**
	 * Static so callers can hand a bitmap over without an intent; it must be set before onCreate
	 * runs.
	 */
	public static Bitmap bitmap;
	/**
	 * When true, onDestroy recycles bitmap, so the bitmap cannot be drawn again afterwards.
	 */
	public static boolean destory;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_one_pic);

		originZoomImageView=(OriginZoomImageView) findViewById(R.id.zv_show_one_pic);
		originZoomImageView.setBitmap(bitmap,DeviceInfo.sWidth,APPEntryActivity.contentHeight);
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		if(destory==true){
			bitmap.recycle();
		}
	}
}
