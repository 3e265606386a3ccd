/*
 * Lets the user write an exchange post, attach up to four pictures and send it over the client's
 * socket. Pictures come from the gallery, or from the camera followed by a crop step. They are
 * compressed on Client.threadPool, and CompleteCompressHandler posts SHOW_THUMBNAIL so the
 * main-thread handler decodes the result into the next bitmap_N field and reveals the next slot.
 * pic_index counts filled slots and drives the click fall-through, the upload loops and the
 * recycling in onDestroy. Releasing shows a loading dialog, then a background task writes each
 * bitmap to the cache and sends a JSON header followed by the file bytes. It reports back through
 * RELEASE_SUCCESS or RELEASE_FAIL.
 */
package com.ixdera.activity;

import IMClient.core.ByteBufferManager;
import IMClient.core.Client;
import IMClient.core.UserData;
import IMClient.fileTransfer.FileTransferHelper;
import IMClient.util.DataUtil;
import IMClient.util.SocketChannelHelper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixdera.R;
import com.ixdera.Util.CompressUtil;
import com.ixdera.Util.GenericUtil;
import com.ixdera.Util.LogUtil;
import com.ixdera.Util.PictureUtil;
import com.ixdera.Util.ToastUtil;
import com.ixdera.application.AppManager;
import com.ixdera.application.PicturesCacheManager;
import com.ixdera.fragments.LoadingFragment;
import com.ixdera.fragments.PictureSelectFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReleaseExchangeActivity extends FragmentActivity implements View.OnClickListener,PictureSelectFragment.PictureSelector {
	/**
	 * Kept public because onDestroy and releaseExchange fetch these with Class.getField, which
	 * only finds public fields. bitmap_N holds slot N-1, so fields 1 to pic_index are the filled
	 * ones.
	 */
	public Bitmap bitmap_1;
	public Bitmap bitmap_2;
	public Bitmap bitmap_3;
	public Bitmap bitmap_4;
	private EditText et_content;
	private ImageView iv_pic_one;
	private ImageView iv_pic_two;
	private ImageView iv_pic_three;
	private ImageView iv_pic_four;
	private LinearLayout ll_pic_another;
	private LinearLayout ll_pic_two;
	private LinearLayout ll_pic_four;
	private Button btn_release;

	private final int CHOOSE_PHOTO = 0;
	private final int OPEN_CAMERA = 1;
	private final int CROP_IMAGE = 2;
	private final int SHOW_THUMBNAIL = 5;
	private final int RELEASE_SUCCESS = 6;
	private final int RELEASE_FAIL = 7;

	private PictureSelectFragment pictureSelectFragment;
	private LoadingFragment loadingFragment;
	/**
	 * Number of thumbnails received so far, and also the slot the next compressed picture lands
	 * in, since CompleteCompressHandler sends it as arg1 before incrementing.
	 */
	private int pic_index = 0;

	/**
	 * Built with no Looper argument while the activity is constructed, so its messages run on the
	 * main thread, where views may be touched.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case SHOW_THUMBNAIL:
				LogUtil.logi("显示头像...:" + msg.arg1);
				// arg1 is the slot index. Each case decodes the latest compressed file at
				// AppManager.imagePath and unhides the container of the following slot, so slot 3
				// reveals nothing.
				switch (msg.arg1) {
				case 0:
					bitmap_1 = BitmapFactory.decodeFile(AppManager.imagePath);
					iv_pic_one.setImageBitmap(bitmap_1);
					ll_pic_two.setVisibility(View.VISIBLE);
					break;
				case 1:
					bitmap_2 = BitmapFactory.decodeFile(AppManager.imagePath);
					iv_pic_two.setImageBitmap(bitmap_2);
					ll_pic_another.setVisibility(View.VISIBLE);
					break;
				case 2:
					bitmap_3 = BitmapFactory.decodeFile(AppManager.imagePath);
					iv_pic_three.setImageBitmap(bitmap_3);
					ll_pic_four.setVisibility(View.VISIBLE);
					break;
				case 3:
					bitmap_4 = BitmapFactory.decodeFile(AppManager.imagePath);
					iv_pic_four.setImageBitmap(bitmap_4);
					break;
				default:
					break;

				}
				break;
			case RELEASE_SUCCESS:
				toggleFragment();
				// Shows the success state for 500 ms before closing the dialog and the screen.
				postDelayed(new Runnable() {
					public void run() {
						loadingFragment.dismiss();
						finish();
					}
				}, 500);
				break;
			case RELEASE_FAIL:
				loadingFragment.dismiss();
				ToastUtil.showTextInCenter(ReleaseExchangeActivity.this, "发布失败", Toast.LENGTH_SHORT);
				break;
			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.release_exchange);
		init();
		setListener();
	}

	private void init() {
		et_content = (EditText) findViewById(R.id.et_content);
		iv_pic_one = (ImageView) findViewById(R.id.iv_pic_one);
		iv_pic_two = (ImageView) findViewById(R.id.iv_pic_two);
		iv_pic_three = (ImageView) findViewById(R.id.iv_pic_three);
		iv_pic_four = (ImageView) findViewById(R.id.iv_pic_four);
		ll_pic_another = (LinearLayout) findViewById(R.id.ll_pic_another);
		ll_pic_two = (LinearLayout) findViewById(R.id.ll_pic_two);
		ll_pic_four = (LinearLayout) findViewById(R.id.ll_pic_four);
		btn_release = (Button) findViewById(R.id.btn_release);
	}

	private void setListener() {
		iv_pic_one.setOnClickListener(this);
		iv_pic_two.setOnClickListener(this);
		iv_pic_three.setOnClickListener(this);
		iv_pic_four.setOnClickListener(this);
		btn_release.setOnClickListener(this);
	}

	/**
	 * Called back by the picker fragment. The fragment is stored so onActivityResult can dismiss
	 * it once the image comes back.
	 */
	public void openPhoto(PictureSelectFragment pictureSelectFragment) {
		this.pictureSelectFragment = pictureSelectFragment;
		Intent intent = PictureUtil.getBigPictureIntent(AppManager.imageUri);
		startActivityForResult(intent, CHOOSE_PHOTO);
	}

	public void openCamera(PictureSelectFragment pictureSelectFragment) {
		this.pictureSelectFragment = pictureSelectFragment;
		Intent intent = PictureUtil.getCameraIntent(AppManager.imageUri);
		startActivityForResult(intent, OPEN_CAMERA);
	}

	public void cancel(PictureSelectFragment pictureSelectFragment) {
		pictureSelectFragment.dismiss();
	}

	protected void onDestroy() {
		super.onDestroy();
		// i runs from 1 to pic_index, matching the bitmap_N fields that have been filled. A field
		// that cannot be read leaves bitmap null and is skipped.
		for (int i = 1; i < pic_index + 1; i++) {
			Class mClass = ReleaseExchangeActivity.class;
			Bitmap bitmap = null;
			// bitmap_1 .. bitmap_4 are looked up by name
			try {
				Field bitmap_i_Field = mClass.getField("bitmap_" + i);
				bitmap_i_Field.setAccessible(true);
				bitmap = (Bitmap) bitmap_i_Field.get(this);
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			if (bitmap != null)
				bitmap.recycle();
		}
	}

	@Override
	public void onClick(View v) {
		String content;
		// The image cases fall through on purpose. A filled slot shows its picture, and an empty
		// one drops to the next case until openPictureSelectFrag. Example: with pic_index 1,
		// tapping iv_pic_two fails 1>1, 1>2 and 1>3, so it opens the picker.
		switch (v.getId()) {
		case R.id.iv_pic_one:
			if (pic_index > 0) {
				GenericUtil.showOnePicture(this, bitmap_1, false);
				break;
			}
		case R.id.iv_pic_two:
			if (pic_index > 1) {
				GenericUtil.showOnePicture(this, bitmap_2, false);
				break;
			}
		case R.id.iv_pic_three:
			if (pic_index > 2) {
				GenericUtil.showOnePicture(this, bitmap_3, false);
				break;
			}
		case R.id.iv_pic_four:
			if (pic_index > 3) {
				GenericUtil.showOnePicture(this, bitmap_4, false);
				break;
			}
			openPictureSelectFrag();
			break;
		case R.id.btn_release:
			content = et_content.getText().toString().trim();
			if(content.length()==0){
				ToastUtil.showTextInCenter(this, "内容不能为空", Toast.LENGTH_SHORT);
				break;
			}
			// The loading dialog stays up until RELEASE_SUCCESS switches it to the success state or
			// RELEASE_FAIL dismisses it.
			loadingFragment = new LoadingFragment();
			loadingFragment.setText("正在发布...");
			loadingFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Translucent_Origin);
			loadingFragment.show(getSupportFragmentManager(), "release");
			try {
				// The category string becomes both the type inside the value object and the key of
				// the post.
				releaseExchange("经验交流", content);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}

	}

	private void openPictureSelectFrag() {
		pictureSelectFragment = new PictureSelectFragment();
		pictureSelectFragment.preset(this, "选择图片");
		pictureSelectFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Translucent_Origin);
		pictureSelectFragment.show(getSupportFragmentManager(), "select");
	}

	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK are ignored, which leaves the picker open.
		if (resultCode == RESULT_OK)
			switch (requestCode) {
			case CHOOSE_PHOTO:
				pictureSelectFragment.dismiss();
				// Falls back to AppManager.imageUri when the result carries no uri or its path is
				// not an existing file.
				Uri uri = data.getData();
				if (uri == null) {
					uri = AppManager.imageUri;
				}
				File file = new File(uri.getPath());
				if (!file.exists()) {
					uri = AppManager.imageUri;
				} else {
					LogUtil.logi("图片存在：" + file.length() + "   " + file.getAbsolutePath());
				}
				ChangeThumbnailActivity.CompressThread compressThread = new ChangeThumbnailActivity.CompressThread(uri, 30, new CompleteCompressHandler());
				Client.threadPool.submit(compressThread);
				break;
			case OPEN_CAMERA:
				// The camera wrote to AppManager.imageUri. The picker stays open until the crop
				// result arrives under CROP_IMAGE, which dismisses it.
				Intent intent = PictureUtil.getCropImageUriIntent(AppManager.imageUri, 500, 500);
				startActivityForResult(intent, CROP_IMAGE);
				break;
			case CROP_IMAGE:
				pictureSelectFragment.dismiss();
				Uri uri2 = data.getData();
				if (uri2 == null) {
					uri2 = AppManager.imageUri;
				}
				ChangeThumbnailActivity.CompressThread compressThread2 = new ChangeThumbnailActivity.CompressThread(uri2, 30, new CompleteCompressHandler());
				Client.threadPool.submit(compressThread2);
				break;
			}
	}

	/**
	 * Key names used inside the post's value object.
	 */
	public static class Fields {
		public static String type = "type";
		public static String server = "server";
		public static String sex = "sex";
		public static String rank = "rank";
		public static String content = "content";
		public static String time = "time";
	}

	public void releaseExchange(String type, String content) throws JSONException {
		// Type, user id and content are filled on the calling thread. The time is added on the
		// worker because it comes from getCurrentNetTime.
		final JSONObject contentJson = new JSONObject();
		contentJson.put(Fields.type, type);
		contentJson.put("u_id", UserData.user_id);
		contentJson.put(Fields.content, content);
		Thread thread = new Thread() {
			public void run() {
				String time = DataUtil.getCurrentNetTime("yyyyMMdd_HHmmss");
				JSONObject jsonObject = null;
				try {
					contentJson.put(Fields.time, time);
					jsonObject = new JSONObject();
					jsonObject.put("type", "releaseExchange");
					jsonObject.put("value", contentJson);
					jsonObject.put("u_id", UserData.user_id);
					String contentTime = contentJson.getString(Fields.time);
					String type = contentJson.getString(Fields.type);
					jsonObject.put("key", type);
					jsonObject.put("member", UserData.user_id+ "_" + contentTime);
					// With the yyyyMMdd_HHmmss format, characters 3 to 7 are the last digit of the
					// year plus month and day. This needs the returned time to have at least eight
					// characters.
					String score = time.substring(3, 8);
					jsonObject.put("score", score);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Same value as the member field, so the uploaded file names member_1 to member_N
				// can be tied to this post.
				String member = UserData.user_id+ "_" + time;
				long totalSize = 0;
				JSONArray fileNames = new JSONArray();
				JSONArray fileSizes = new JSONArray();
				// write each selected bitmap to the cache and collect names and sizes
				for (int i = 1; i < pic_index + 1; i++) {
					String fileName = member + "_" + i;
					String picPath = PicturesCacheManager.getCachedRequirePath(fileName);
					Class mClass = ReleaseExchangeActivity.class;
					String field_name = "bitmap_" + i;
					Bitmap bitmap = null;
					try {
						Field bitmap_i_Field = mClass.getField(field_name);
						bitmap_i_Field.setAccessible(true);
						bitmap = (Bitmap) bitmap_i_Field.get(ReleaseExchangeActivity.this);
						CompressUtil.writeBitmapToFile(bitmap, 30, picPath);
					} catch (Exception e) {
						e.printStackTrace();
					}
					File file = new File(picPath);
					// File.length gives 0 for a file that was never written, so a failed write
					// still adds an entry. That failure then surfaces when the file is reopened
					// below and RELEASE_FAIL is sent.
					totalSize += file.length();
					fileNames.put(fileName);
					fileSizes.put(file.length());
				}
				try {
					jsonObject.put("s", totalSize);
					jsonObject.put("fileName", fileNames);
					jsonObject.put("fileSizes", fileSizes);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Channels are filled in slot order, so the bytes sent follow the same order as
				// fileName and fileSizes.
				FileChannel[] fileChannels = new FileChannel[pic_index];
				for (int i = 1; i < pic_index + 1; i++) {
					String fileName = member + "_" + i;
					String picPath = PicturesCacheManager.getCachedRequirePath(fileName);
					RandomAccessFile accessFile = null;
					try {
						accessFile = new RandomAccessFile(picPath, "r");
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(RELEASE_FAIL);
						return;
					}
					fileChannels[i-1]=accessFile.getChannel();
				}

				ByteBuffer byteBuffer = ByteBufferManager.getByteBuffer2M();
				try {
					// The JSON header goes first, carrying the total size s and the per-file sizes
					// that describe the bytes that follow. With no pictures, success is reported
					// right away.
					SocketChannelHelper.writeContent(Client.socketChannel, jsonObject.toString());
					if (pic_index > 0) {
					// The helper may return a different buffer. That is why byteBuffer is
					// reassigned, and the finally block releases whichever buffer is current.
					byteBuffer = FileTransferHelper.getReadFileByteBuffers(byteBuffer, fileChannels);
					SocketChannelHelper.writeBuffer(Client.socketChannel, byteBuffer, new IMClient.UserHandler.Handler() {
							@Override
							public void handle(JSONObject jsonObject, SocketChannel socketChannel) {
								// Success is posted only when writeBuffer invokes this callback.
								handler.sendEmptyMessage(RELEASE_SUCCESS);
							}
						});
					} else {
						handler.sendEmptyMessage(RELEASE_SUCCESS);
					}
				} catch (IOException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(RELEASE_FAIL);
				} finally {
					ByteBufferManager.releaseByteBuffer2M(byteBuffer);
				}
			}
		};
		Client.threadPool.submit(thread);
	}

	private void toggleFragment() {
		// Runs on the main thread from RELEASE_SUCCESS and changes the views of the dialog shown
		// in onClick.
		loadingFragment.tv_text.setText("发布成功");
		loadingFragment.pb_login.setVisibility(View.GONE);
		loadingFragment.iv_registerSuccess.setVisibility(View.VISIBLE);
	}

	/**
	 * Passed to each compress task. Reading pic_index into arg1 before incrementing gives the
	 * first picture slot 0, the second slot 1, and so on.
	 */
	private class CompleteCompressHandler implements IMClient.UserHandler.Handler {
		public void handle(JSONObject jsonObject, SocketChannel socketChannel) {
			Message message = Message.obtain();
			message.what = SHOW_THUMBNAIL;
			message.arg1 = pic_index;
			handler.sendMessage(message);
			pic_index++;
		}
	}

}
