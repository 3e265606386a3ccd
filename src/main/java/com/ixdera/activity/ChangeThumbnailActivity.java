/*
 * Lets the user pick a new avatar from the gallery or camera, shrinks it into
 * AppManager.imagePath, previews it, and on save caches and uploads it. Picking goes through the
 * PictureSelectFragment callbacks into startActivityForResult, and onActivityResult hands the
 * chosen file to a CompressThread on Client.threadPool. Background work reaches the screen by
 * sending message codes to the main-thread handler, which redraws the preview or the loading
 * dialog. AppManager.imageUri and AppManager.imagePath are shared: the camera and crop write to
 * imageUri, compression writes imagePath, and save uploads imagePath.
 */
package com.ixdera.activity;

import IMClient.core.Client;
import IMClient.core.UserData;
import IMClient.managers.AccountManager;
import IMClient.managers.FileManager;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ixdera.R;
import com.ixdera.Util.CompressUtil;
import com.ixdera.Util.FileUtil;
import com.ixdera.Util.GenericUtil;
import com.ixdera.Util.LogUtil;
import com.ixdera.Util.PictureUtil;
import com.ixdera.Util.ToastUtil;
import com.ixdera.application.AppManager;
import com.ixdera.application.PicturesCacheManager;
import com.ixdera.application.UsersInformation;
import com.ixdera.fragments.LoadingFragment;
import com.ixdera.fragments.MainPage4;
import com.ixdera.fragments.PictureSelectFragment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeThumbnailActivity extends FragmentActivity implements View.OnClickListener, PictureSelectFragment.PictureSelector {
	
	private SimpleDraweeView iv_changeThumbnail;//缩略图
	private Button btn_save;//保存
	
	private PictureSelectFragment pictureSelectFragment;
	private LoadingFragment uploadinFragment;
	
	/**
	 * Request codes for startActivityForResult; an OPEN_CAMERA result leads on to a CROP_IMAGE
	 * request.
	 */
	private final int CHOOSE_PHOTO = 0;//打开相册
	private final int OPEN_CAMERA = 1;//打开相机
	private final int CROP_IMAGE = 2;//裁剪图片
	
	/**
	 * Message codes the handler switches on; setThumbnail redraws the current avatar from the
	 * cache.
	 */
	private final int SHOW_THUMBNAIL = 5;//表示压缩图片完毕，显示缩略图
	private final int UPLOAD_SUCCESSFUL = 6;//表示图片上传成功
	private final int UPLOAD_FAILED = 7;//表示图片上传失败
	private final static int setThumbnail=10;
	
	// 异步消息处理
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Sent once a CompressThread finishes writing the picked image to
				// AppManager.imagePath.
				case SHOW_THUMBNAIL:
					LogUtil.logi("显示头像...");
					// 显示压缩好的图片
					iv_changeThumbnail.setImageURI(Uri.fromFile(new File(AppManager.imagePath)));

					break;
				case UPLOAD_SUCCESSFUL:
					// 上传头像成功
					// 更新头像
					toggleFragment();

					// The cache file shown here was overwritten with the new image when save was
					// pressed, before the upload started.
					MainPage4.iv_game_thumbnail.setImageURI(Uri.fromFile(new File(
							PicturesCacheManager.getCachedThumbnailPath(UserData.user_id))));
					LogUtil.loge("更换头像");
					// The 500 ms delay keeps the success state set by toggleFragment visible
					// before the dialog closes and the screen finishes.
					postDelayed(new Runnable() {

						@Override
						public void run() {
							uploadinFragment.dismiss();
							// 上传头像成功
							finish();
						}
					}, 500);
					break;
				case UPLOAD_FAILED:
					uploadinFragment.dismiss();
					ToastUtil.showTextInCenter(ChangeThumbnailActivity.this, "上传失败", Toast.LENGTH_SHORT);
					break;
				case setThumbnail:
					iv_changeThumbnail.setImageURI(Uri.fromFile(new File(
							PicturesCacheManager.getCachedThumbnailPath(UserData.user_id))));
					break;
				default:
					break;
			}
		}
		
	};
	
	/**
	 * 处理图片选择
	 */
	@Override
	public void openPhoto(PictureSelectFragment pictureSelectFragment) {
		// Kept so onActivityResult can dismiss the chooser once a result arrives.
		this.pictureSelectFragment = pictureSelectFragment;
		Intent intent = PictureUtil.getBigPictureIntent(AppManager.imageUri);
		startActivityForResult(intent, CHOOSE_PHOTO);
	}

	@Override
	public void openCamera(PictureSelectFragment pictureSelectFragment) {
		this.pictureSelectFragment = pictureSelectFragment;
		// The camera writes to AppManager.imageUri, which the crop step then reads.
		Intent intent = PictureUtil.getCameraIntent(AppManager.imageUri);
		startActivityForResult(intent, OPEN_CAMERA);
	}

	@Override
	public void cancel(PictureSelectFragment pictureSelectFragment) {
		pictureSelectFragment.dismiss();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_thumbnail);
		
		init();// 初始化操作
		setListener();
		initThumbnail();
	}
	/**
	 * Loads the user's current avatar; the callback redraws the view from the cache path once
	 * GenericUtil reports back.
	 */
	private void initThumbnail()
	{
		try {
			GenericUtil.setThumbnail(UserData.user_id, iv_changeThumbnail, new IMClient.UserHandler.Handler(){
				@Override
				public void handle(JSONObject json, SocketChannel socketChannel)
				{
					handler.sendEmptyMessage(setThumbnail);
				}
			});
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	
	}
	private void init() {
		iv_changeThumbnail = (SimpleDraweeView) findViewById(R.id.iv_thumbnail);
		
		btn_save = (Button) findViewById(R.id.btn_save);
	}
	
	private void setListener() {
		btn_save.setOnClickListener(this);
		iv_changeThumbnail.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
			case R.id.btn_save:
				// 先显示上传圈圈
				uploadinFragment = new LoadingFragment();
				uploadinFragment.setText("正在上传...");
				uploadinFragment.setStyle(DialogFragment.STYLE_NORMAL,R.style.Translucent_Origin);
				uploadinFragment.show(getSupportFragmentManager(), "uploading");
				// Runs on the main thread with no callback, so the cache holds the new image
				// before the upload thread starts.
				FileUtil.copyFile(new File(AppManager.imagePath), new File(PicturesCacheManager.getCachedThumbnailPath(UserData.user_id)), null);
				Thread thread = new Thread() {
	
					@Override
					public void run() {
						try {
							
							// The callback posts UPLOAD_SUCCESSFUL first; if the stored thumbnail
							// flag is still "false" it flips it to "true" both in UserData and in
							// this user's UsersInformation entry, then saves via
							// AccountManager.setUserData.
							FileManager.uploadThumbnail(AppManager.imagePath, new IMClient.UserHandler.Handler(){
								@Override
								public void handle(JSONObject json, SocketChannel s){
									handler.sendEmptyMessage(UPLOAD_SUCCESSFUL);
									if(UserData.thumbnail.equals("false"))
									{
										UserData.thumbnail = "true";
										JSONObject userInfo = UsersInformation.user_infos.get(UserData.user_id);
										try {
											userInfo.put("thumbnail", "true");
											AccountManager.setUserData();
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}
							});
							
						} catch (JSONException e) {
							// Either failure posts UPLOAD_FAILED, which closes the loading dialog
							// and shows a toast.
							e.printStackTrace();
							handler.sendEmptyMessage(UPLOAD_FAILED);
						} catch (IOException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(UPLOAD_FAILED);
						}
					}
				};
				Client.threadPool.submit(thread);
				break;
			case R.id.iv_thumbnail:
				pictureSelectFragment = new PictureSelectFragment();
				pictureSelectFragment.preset(this, "更换头像");
				pictureSelectFragment.setStyle(DialogFragment.STYLE_NORMAL,R.style.Translucent_Origin);
				pictureSelectFragment.show(getSupportFragmentManager(), "select");
				break;
			default:
				break;
		}
	}
	// 处理相册、相机和裁剪的返回结果
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Cancelled or failed results are ignored, so the chooser dialog stays open.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case CHOOSE_PHOTO:
					// 操作完毕，隐藏dialog
					pictureSelectFragment.dismiss();
					// 从相册选择图片
					Uri uri = data.getData();
					// The gallery may return no URI, or one whose path is not an existing file; in
					// both cases the code falls back to AppManager.imageUri.
					if (uri == null) uri = AppManager.imageUri;
					File file = new File(uri.getPath());
					if (!file.exists()) {
						uri = AppManager.imageUri;
					}
					
					// 30 is the size limit in KB that CompressThread checks against.
					CompressThread ct = new CompressThread(uri, 30, new CompleteCompressHandler());
					Client.threadPool.submit(ct);
					break;
					
				case OPEN_CAMERA:
					// 打开照相机裁剪照片
					Intent intent = PictureUtil.getCropImageUriIntent(AppManager.imageUri, 500, 500);
					startActivityForResult(intent, CROP_IMAGE);
					break;
					
				case CROP_IMAGE:
					// 操作完毕，隐藏dialog
					pictureSelectFragment.dismiss();
					
					// 获取裁剪具体保存的位置
					Uri croppedUri = data.getData();
					
					// Same fallback as the gallery case when the crop returns no URI.
					if (croppedUri == null) croppedUri = AppManager.imageUri;
					
					CompressThread ct2 = new CompressThread(croppedUri, 30, new CompleteCompressHandler());
					Client.threadPool.submit(ct2);
				default:
					break;
			}
		}
	}

	// 压缩图片完毕的回调函数
	private class CompleteCompressHandler implements IMClient.UserHandler.Handler {
		
		@Override
		public void handle(JSONObject json, SocketChannel sc) {
			handler.sendEmptyMessage(SHOW_THUMBNAIL);
		}
	}
	
	// 压缩图片的线程
	public static class CompressThread extends Thread {
		
		private Uri uri;
		private int size = 0;// kb
		private IMClient.UserHandler.Handler handler;
		
		public CompressThread(Uri uri, int size, IMClient.UserHandler.Handler handler) {
			this.uri = uri;
			this.size = size;
			this.handler = handler;
		}
		
		@Override
		public void run() {
			LogUtil.logi("开始压缩图片");
			// 将图片保存在新的图片上并重新用缩略图显示
			try {
				String path = uri.getPath();
				File file = new File(path);
				// The file is opened only to read its length through the channel.
				RandomAccessFile raf = new RandomAccessFile(file, "r");
				FileChannel fileChannel = raf.getChannel();
				// 计算图片的大小
				int picSize = (int) fileChannel.size();
				// 关闭资源
				raf.close();
				fileChannel.close();
				
				if (picSize > size * 1024) {
					LogUtil.logi("图片的大小大于标准上传大小，需要压缩:" + picSize);
					CompressUtil.writeBitmapToFile(path, 500f, 500f, size, AppManager.imagePath, handler);
				} else {
					LogUtil.logi("图片的大小小标准上传大小，不需要压缩");
					// 图片不需要压缩，直接复制到目标路径
					if (!path.equals(AppManager.imagePath)) {
						FileUtil.copyFile(new File(path), new File(AppManager.imagePath), handler);
					} else {
						// The source already is the target file, so nothing is copied and
						// completion is reported at once.
						handler.handle(null, null);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			LogUtil.logi("AppManager.imagePath:" + AppManager.imagePath);
		}
	}
	// 切换fragment的方法
	private void toggleFragment() {
		uploadinFragment.tv_text.setText("上传成功");
		uploadinFragment.pb_login.setVisibility(View.GONE);
		uploadinFragment.iv_registerSuccess.setVisibility(View.VISIBLE);
	}

}
