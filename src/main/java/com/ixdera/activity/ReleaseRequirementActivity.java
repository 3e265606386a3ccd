/*
 * Lets the user compose a requirement post from free text, picker-chosen fields and up to four
 * pictures, then uploads it over the shared client socket. Each picker is a ScrollView. Its
 * TextViews are collected into allLolServers and share one listener, which looks the chosen text
 * up in the known option lists to decide which field it fills. Pictures come from the gallery, or
 * from the camera followed by a crop, through onActivityResult. They are compressed on
 * Client.threadPool, and CompleteCompressHandler then posts SHOW_THUMBNAIL so handler can fill
 * slot pic_index. On release, releaseRequirement builds a JSON envelope, writes each filled bitmap
 * to a cache file through reflection, and sends the envelope followed by the file bytes; handler
 * closes the flow on RELEASE_SUCCESS or RELEASE_FAIL.
 */
package com.ixdera.activity;

import IMClient.core.ByteBufferManager;
import IMClient.core.Client;
import IMClient.core.UserData;
import IMClient.fileTransfer.FileTransferHelper;
import IMClient.util.DataUtil;
import IMClient.util.SocketChannelHelper;

import android.app.Activity;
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
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdera.R;
import com.ixdera.Util.CompressUtil;
import com.ixdera.Util.GenericUtil;
import com.ixdera.Util.LOLUtil;
import com.ixdera.Util.LogUtil;
import com.ixdera.Util.PickerUtil;
import com.ixdera.Util.PictureUtil;
import com.ixdera.Util.ToastUtil;
import com.ixdera.application.AppManager;
import com.ixdera.application.PicturesCacheManager;
import com.ixdera.fragments.EditFragment;
import com.ixdera.fragments.InstructionFragment;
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
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PictureSelector so the picture dialog can call back into openPhoto, openCamera and
 * cancel on this activity.
 */
public class ReleaseRequirementActivity extends FragmentActivity implements View.OnClickListener,PictureSelectFragment.PictureSelector
{

	private EditText et_content;
	private ImageView iv_pic_one,iv_pic_two,iv_pic_three,iv_pic_four;
	private LinearLayout ll_pic_another;
	private TextView tv_requirement_server,tv_requirement_rank,tv_requirement_sex,tv_requirement_extra,tv_requirement_type;
	private TextView tv_instruction;
	private LinearLayout ll_pic_two;
	private LinearLayout ll_pic_four;
	private Button btn_release;
	private ScrollView sv_lolserver;
	private ScrollView sv_lolrank;
	private ScrollView sv_lolsex;
	private ScrollView sv_loltype;
	private LoadingFragment loadingFragment;

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private final int CHOOSE_PHOTO = 0;
	private final int OPEN_CAMERA = 1;
	private final int CROP_IMAGE = 2;

	/**
	 * Message codes for handler, which are posted from worker threads; they do not overlap the
	 * request codes above.
	 */
	private final int SHOW_THUMBNAIL = 5;
	private final int RELEASE_SUCCESS = 6;
	private final int RELEASE_FAIL = 7;
	private PictureSelectFragment pictureSelectFragment;
	/**
	 * Number of pictures shown so far. It is also the 0-based slot the next thumbnail fills and
	 * the upper bound of the 1-based bitmap_ loops in onDestroy and the upload.
	 */
	private int pic_index = 0;
	
	/**
	 * Every option TextView from all four pickers, filled by initAllLOLServerTextView and given
	 * listeners by setSvListener.
	 */
	private List<TextView> allLolServers = new ArrayList<TextView>();
	/**
	 * Records which field opened a picker. Only the "无要求" branch reads these flags, and
	 * lolAllInvisible clears them after every choice.
	 */
	private boolean server_click = false;
	private boolean rank_click = false;
	private boolean sex_click = false;
	
	/**
	 * Public because onDestroy and the upload thread read them with Class.getField, which finds
	 * public fields only; the names must stay bitmap_1 to bitmap_4.
	 */
	public Bitmap bitmap_1;
	public Bitmap bitmap_2;
	public Bitmap bitmap_3;
	public Bitmap bitmap_4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.release_requirement);
		// Order matters: views must be found before listeners are set, and allLolServers must be
		// filled before setSvListener iterates over it.
		init();
		setListener();
		initAllLOlScroview();
		setSvListener(); 
		
		
		LogUtil.logi("bitmap122:"+bitmap_1);
		
		
	}
	private void init()
	{
		et_content = (EditText) findViewById(R.id.et_content);
		iv_pic_one = (ImageView) findViewById(R.id.iv_pic_one);
		iv_pic_two = (ImageView) findViewById(R.id.iv_pic_two);
		iv_pic_three = (ImageView) findViewById(R.id.iv_pic_three);
		iv_pic_four = (ImageView) findViewById(R.id.iv_pic_four);
		ll_pic_another = (LinearLayout) findViewById(R.id.ll_pic_another);
		tv_requirement_server = (TextView) findViewById(R.id.tv_requirement_server);
		tv_requirement_rank = (TextView) findViewById(R.id.tv_requirement_rank);
		tv_requirement_sex = (TextView) findViewById(R.id.tv_requirement_sex);
		tv_requirement_extra = (TextView) findViewById(R.id.tv_requirement_extra);
		tv_requirement_type = (TextView) findViewById(R.id.tv_requirement_type);
		tv_instruction = (TextView) findViewById(R.id.tv_instruction);
		ll_pic_two = (LinearLayout) findViewById(R.id.ll_pic_two);
		ll_pic_four = (LinearLayout) findViewById(R.id.ll_pic_four);
		btn_release = (Button) findViewById(R.id.btn_release);
		sv_lolserver = (ScrollView) findViewById(R.id.sv_lolserver);
		sv_lolrank = (ScrollView) findViewById(R.id.sv_lolrank);
		sv_lolsex = (ScrollView) findViewById(R.id.sv_lolsex);
		sv_loltype = (ScrollView) findViewById(R.id.sv_loltype);
	}
	private void setListener()
	{
		iv_pic_one.setOnClickListener(this);
		iv_pic_two.setOnClickListener(this);
		iv_pic_three.setOnClickListener(this);
		iv_pic_four.setOnClickListener(this);
		btn_release.setOnClickListener(this);
		tv_requirement_server.setOnClickListener(this);
		tv_requirement_rank.setOnClickListener(this);
		tv_requirement_sex.setOnClickListener(this);
		tv_requirement_extra.setOnClickListener(this);
		tv_instruction.setOnClickListener(this);
		tv_requirement_type.setOnClickListener(this);
	}
	private void setSvListener()
	{
		for(int i=0;i<allLolServers.size();i++)
		{
			// A final copy of the loop index lets the anonymous listener use it after the loop has
			// moved on.
			final int index = i;
			allLolServers.get(i).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					String text = allLolServers.get(index).getText().toString().trim();
					LogUtil.logi("click:"+text);
					boolean server = false;
					boolean rank = false;
					boolean sex = false;
					boolean type = false;
					try
					{
						// If a lookup throws JSONException, the later flags stay false, so the
						// text can only reach the "无要求" branch or be ignored.
						server = GenericUtil.isExist(LOLUtil.getAllLOLServer(), text);
						rank = GenericUtil.isExist(LOLUtil.getAllRanks(), text);
						sex = GenericUtil.isExist(PickerUtil.getSex(), text);
						type  = GenericUtil.isExist(LOLUtil.allRequirementType(), text);
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
					// Lists are tried in the order server, sex, rank, type, so text that appears
					// in more than one list goes to the first match.
					if(server){
						tv_requirement_server.setText(text);
					}else if(sex)
					{
						tv_requirement_sex.setText(text);
					}else if(rank)
					{
						tv_requirement_rank.setText(text);
					}else if(type)
					{
						tv_requirement_type.setText(text);
						sv_loltype.setVisibility(View.GONE);
					}
					else if(text.equals("无要求"))
					{
						// Reached only when the text matched none of the lists; it is written to
						// whichever fields had their picker opened.
						if(rank_click)
							tv_requirement_rank.setText(text);
						if(server_click)
							tv_requirement_server.setText(text);
						if(sex_click)
							tv_requirement_sex.setText(text);
					}
					// Runs for every option click, including unmatched ones, so a picker always
					// closes and the open flags reset.
					lolAllInvisible();
				}
			});
		}
	}
	private void lolAllInvisible(){
		sv_lolserver.setVisibility(View.GONE);
		sv_lolsex.setVisibility(View.GONE);
		sv_lolrank.setVisibility(View.GONE);
		sv_loltype.setVisibility(View.GONE);
		rank_click = false;
		server_click = false;
		sex_click = false;
	}
	@Override
	public void openPhoto(PictureSelectFragment pictureSelectFragment)
	{
		// Kept so onActivityResult can dismiss this dialog once a result arrives.
		this.pictureSelectFragment = pictureSelectFragment;
		Intent intent = PictureUtil.getBigPictureIntent(AppManager.imageUri);
		startActivityForResult(intent, CHOOSE_PHOTO);
	}
	@Override
	public void openCamera(PictureSelectFragment pictureSelectFragment)
	{
		this.pictureSelectFragment = pictureSelectFragment;
		Intent intent = PictureUtil.getCameraIntent(AppManager.imageUri);
		startActivityForResult(intent, OPEN_CAMERA);
	}
	@Override
	public void cancel(PictureSelectFragment pictureSelectFragment)
	{
		pictureSelectFragment.dismiss();
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The bitmap fields are numbered from 1, so slots 1 to pic_index are recycled. A missing
		// field is printed and skipped, and null bitmaps are left alone.
		for (int i = 1; i < pic_index+1; i++)
		{
			Class<ReleaseRequirementActivity> releaseRequirementActivityClass = ReleaseRequirementActivity.class;
			Field field;
			Bitmap bitmap = null;
			try
			{
				field = releaseRequirementActivityClass.getField("bitmap_" + i);
				field.setAccessible(true);
				bitmap = (Bitmap) field.get(ReleaseRequirementActivity.this);
			} 
			catch (NoSuchFieldException e)
			{
				e.printStackTrace();
			} catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
			if (bitmap != null)
				bitmap.recycle();
		}
	}
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.tv_requirement_rank:
			sv_lolrank.setVisibility(View.VISIBLE);
			rank_click = true;
			break;
		case R.id.tv_requirement_server:
			sv_lolserver.setVisibility(View.VISIBLE);
			server_click = true;
			break;
		case R.id.tv_requirement_sex:	
			sv_lolsex.setVisibility(View.VISIBLE);
			sex_click = true;
			break;
		case R.id.tv_requirement_extra:
			EditFragment editFragment = new EditFragment();
			editFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Translucent_Origin);
			//设置确定按钮
			editFragment.setComfirmHandler(new EditFragment.ConfirmHandler()
			{
				@Override
				public void handle(String text, EditFragment editFragment)
				{
					tv_requirement_extra.setText(text);
				}
			});
			editFragment.show(getSupportFragmentManager(), "editExtra");
			break;
		case R.id.tv_requirement_type:
			sv_loltype.setVisibility(View.VISIBLE);
			break;
		// Cases fall through when a slot is empty. For example, with pic_index 1, tapping
		// iv_pic_two fails pic_index>1, then >2 and >3, and reaches openPictureSelectFrag. A
		// filled slot shows its picture and breaks.
		case R.id.iv_pic_one:
			if(pic_index>0) {
				GenericUtil.showOnePicture(this, bitmap_1,false);
				break;
			}
		case R.id.iv_pic_two:
			if(pic_index>1) {
				GenericUtil.showOnePicture(this, bitmap_2,false);
				break;
			}
		case R.id.iv_pic_three:
			if(pic_index>2) {
				GenericUtil.showOnePicture(this, bitmap_3,false);
				break;
			}
		case R.id.iv_pic_four:
			if(pic_index>3) {
				GenericUtil.showOnePicture(this, bitmap_4,false);
				break;
			}
			// Reached only when the tapped slot has no picture yet.
			openPictureSelectFrag();
			break;
		case R.id.btn_release:
			String server = tv_requirement_server.getText().toString().trim();
			String rank = tv_requirement_rank.getText().toString().trim();
			String sex = tv_requirement_sex.getText().toString().trim();
			String content = et_content.getText().toString().trim();
			String type = tv_requirement_type.getText().toString().trim();
			String extraRequire = tv_requirement_extra.getText().toString().trim();
			// Content must be non-empty after trimming, and the type field must no longer show the
			// text "点击选择"; otherwise a toast is shown and nothing is sent.
			if(content.length()==0)
			{
				ToastUtil.showTextInCenter(this, "内容不能为空", Toast.LENGTH_SHORT);
				return;
			}
			if(type.equals("点击选择")){
				ToastUtil.showTextInCenter(this, "您还未设置需求类型", Toast.LENGTH_SHORT);
				return;
			}
			// The loading dialog is shown before the upload starts. It is dismissed only on
			// RELEASE_SUCCESS or RELEASE_FAIL.
			loadingFragment = new LoadingFragment();
			loadingFragment.setText("正在发布...");
			loadingFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Translucent_Origin);
			loadingFragment.show(getSupportFragmentManager(), "release");
			try
			{
				// Returns once the upload is queued; the outcome reaches the UI later through
				// handler.
				releaseRequirement(type, server, sex, rank, extraRequire, content);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			break;
		case R.id.tv_instruction:
			InstructionFragment instructionFragment = new InstructionFragment();
			instructionFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Translucent_Origin);
			instructionFragment.show(getSupportFragmentManager(), "instruction");
			break;
		default:
			break;
		}
	}
	private void initAllLOlScroview()
	{	
		initAllLOLServerTextView(sv_lolrank);
		initAllLOLServerTextView(sv_lolserver);
		initAllLOLServerTextView(sv_lolsex);
		initAllLOLServerTextView(sv_loltype);
	}
	private void initAllLOLServerTextView(ScrollView scrollView)
	{
		// Expected layout: ScrollView, then a root LinearLayout, then row LinearLayouts, then
		// LinearLayout groups of TextViews. Any other child type makes these casts throw.
		LinearLayout ll_root = (LinearLayout) scrollView.getChildAt(0);
		int rowCount = ll_root.getChildCount();
		for(int h=0;h<rowCount;h++)
		{
			LinearLayout row = (LinearLayout) ll_root.getChildAt(h);
			int rowChildCount = row.getChildCount();
			// Starts at 1, so the first child of each row is never collected as an option.
			for (int i = 1; i < rowChildCount; i++)
			{
				LinearLayout textGroup = (LinearLayout) row.getChildAt(i);
				int textCount = textGroup.getChildCount();
				for(int j=0;j<textCount;j++)
				{
					TextView textView = (TextView) textGroup.getChildAt(j);
					LogUtil.loge(textView.getText().toString());
					allLolServers.add(textView);
				}
			}
		}
	}
	//设置图片选择窗口
	private void openPictureSelectFrag()
	{
		// A new dialog is made on each call. openPhoto and openCamera store the instance they
		// receive, and onActivityResult later dismisses it.
		pictureSelectFragment = new PictureSelectFragment();
		pictureSelectFragment.preset(ReleaseRequirementActivity.this,"选择图片");
		pictureSelectFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Translucent_Origin);
		pictureSelectFragment.show(getSupportFragmentManager(), "select");
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored, so the picture dialog stays open.
		if (resultCode == Activity.RESULT_OK)
		{
			switch (requestCode)
			{
			case CHOOSE_PHOTO:
				pictureSelectFragment.dismiss();
				Uri uri = data.getData();
				LogUtil.logi("uri----:" + uri);
				// With no data URI, the result is read from AppManager.imageUri, the URI handed to
				// the picker intent.
				if (uri == null)
				{
					uri = AppManager.imageUri;
				}
				
				// The URI path is treated as a file path; when no such file exists,
				// AppManager.imageUri is used instead.
				File file = new File(uri.getPath());
				if(!file.exists())
				{
					uri = AppManager.imageUri;
					LogUtil.logi("falselllllls");
				}
				else
				{
					LogUtil.logi("图片存在："+file.length()+"   "+file.getAbsolutePath());
				}
				//压缩并显示图片
				ChangeThumbnailActivity.CompressThread compressThread = new ChangeThumbnailActivity.CompressThread(uri,30, new CompleteCompressHandler());
				Client.threadPool.submit(compressThread);
				break;
			case OPEN_CAMERA:
				// The camera wrote to AppManager.imageUri, which is now sent to a 500 by 500 crop.
				// The dialog stays open until the CROP_IMAGE result.
				Intent intent2 = PictureUtil.getCropImageUriIntent(AppManager.imageUri, 500, 500);
				startActivityForResult(intent2, CROP_IMAGE);
				break;
			case CROP_IMAGE:
				pictureSelectFragment.dismiss();
				Uri uri2 = data.getData();
				if (uri2 == null)
				{
					uri2 = AppManager.imageUri;
				}
				//压缩并显示图片
				ChangeThumbnailActivity.CompressThread compressThread2 = new ChangeThumbnailActivity.CompressThread(uri2,30, new CompleteCompressHandler());
				Client.threadPool.submit(compressThread2);
				break;
			default:
				break;
			}
		}
	}
	@Override
	public void onBackPressed()
	{
		// Back first closes any open picker and resets its flags; only when none is open does it
		// leave the activity.
		if(sv_lolrank.getVisibility()==View.VISIBLE||sv_lolserver.getVisibility()==View.VISIBLE||sv_lolsex.getVisibility()==View.VISIBLE||sv_loltype.getVisibility()==View.VISIBLE)
		{
			lolAllInvisible();
		}else
		{
			super.onBackPressed();
		}
	}
	/**
	 * 发布游戏小组的需求
	 * @param type 需求类型
	 * @param server 大区
	 * @param sex 性别
	 * @throws JSONException 
	 */
	public void releaseRequirement(final String type,final String server,final String sex,final String rank,final String extraRequire,final String content) throws JSONException
	{
		//封装要发布的需求信息
		final JSONObject contentJson = new JSONObject();
		// Inner content object keyed by Fields. It is built on the caller's thread, and the time
		// key is added later on the worker.
		contentJson.put(Fields.type, type);
		contentJson.put("u_id", UserData.user_id);
		contentJson.put(Fields.server, server);
		contentJson.put(Fields.rank, rank);
		contentJson.put(Fields.sex, sex);
		contentJson.put(Fields.extraRequire, extraRequire);
		contentJson.put(Fields.content, content);
		//开始创建线程，发送消息
		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				// Network time in yyyyMMdd_HHmmss form. The same value feeds Fields.time, member
				// and score.
				String time = DataUtil.getCurrentNetTime("yyyyMMdd_HHmmss");
				//封装文件消息的json文本
				JSONObject jsonObject = null;
				try
				{
					contentJson.put(Fields.time, time);
					jsonObject = new JSONObject();
					jsonObject.put("type", "releaseRequire");
					jsonObject.put("value", contentJson);
					jsonObject.put("u_id", UserData.user_id);
					String time2 = contentJson.getString(Fields.time);
					String type = contentJson.getString(Fields.type);
					jsonObject.put("key", type);
					jsonObject.put("member", UserData.user_id + "_" + time2);
					// substring(3, 8) keeps characters 3 to 7 of the time, which are the last
					// digit of the year, the two month digits and the two day digits.
					jsonObject.put("score", time.substring(3, 8));
				} catch (JSONException e)
				{
					e.printStackTrace();
				} 
				//文件保存的key值
				String member = UserData.user_id + "_" + time;
				//总文件大小
				long totalSize = 0;
				JSONArray fileNames = new JSONArray();
				JSONArray fileSizes = new JSONArray();
				//1.压缩图片，保存在缓存文件中
				for (int i = 1; i < pic_index+1; i++)
				{
					String key = member + "_" + i;
					Class<ReleaseRequirementActivity> releaseRequirementActivityClass = ReleaseRequirementActivity.class;
					String path = PicturesCacheManager.getCachedRequirePath(key);
					try
					{
						Field field = releaseRequirementActivityClass.getField("bitmap_" + i);
						field.setAccessible(true);
						Bitmap bitmap = (Bitmap) field.get(ReleaseRequirementActivity.this);
						
						// Quality 30, written to the cache path for this key. Exceptions are only
						// printed; File.length() is 0 for a file that does not exist, so a failed
						// write adds nothing to the sizes.
						CompressUtil.writeBitmapToFile(bitmap, 30, path);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
					File file = new File(path);
					// totalSize, fileNames and fileSizes follow slot order 1 to pic_index, the
					// same order the channels are opened in below.
					totalSize += file.length();
					//存储文件信息
					fileNames.put(key);
					fileSizes.put(file.length());
				}
				try
				{
					jsonObject.put("s", totalSize);
					jsonObject.put("fileName", fileNames);
					jsonObject.put("fileSizes", fileSizes);
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
				
				//2.读取文件并准备发送
				//得到通道
				FileChannel[] fileChannels = new FileChannel[pic_index];
				for (int i = 1; i < pic_index+1; i++)
				{
					String key = member + "_" + i;
					String path = PicturesCacheManager.getCachedRequirePath(key);
					RandomAccessFile randomAccessFile = null;
					try
					{
						randomAccessFile = new RandomAccessFile(path, "r");
					} catch (FileNotFoundException e)
					{
						e.printStackTrace();
						// One unreadable cache file aborts the whole release. The return happens
						// before the 2M buffer is taken, so there is nothing to release.
						handler.sendEmptyMessage(RELEASE_FAIL);
						return;
					}
					fileChannels[i - 1] = randomAccessFile.getChannel();
				}
				// Shared 2M buffer from ByteBufferManager; the finally block hands back whatever
				// buffer the variable holds at the end.
				ByteBuffer byteBuffer = ByteBufferManager.getByteBuffer2M();
				try
				{
					//读取通道的消息
					byteBuffer = FileTransferHelper.getReadFileByteBuffers(byteBuffer, fileChannels);
					//发送消息
					SocketChannelHelper.writeContent(Client.socketChannel, jsonObject.toString());
					SocketChannelHelper.writeBuffer(Client.socketChannel, byteBuffer, new IMClient.UserHandler.Handler()
					{
						@Override
						public void handle(JSONObject jsonObject, SocketChannel socketChannel)
						{
							// Success is reported only from the writeBuffer callback; an
							// IOException reports RELEASE_FAIL instead.
							handler.sendEmptyMessage(RELEASE_SUCCESS);
						}
					});
				} catch (IOException e)
				{
					e.printStackTrace();
					handler.sendEmptyMessage(RELEASE_FAIL);
				} finally
				{
					//释放2M字节缓冲区
					ByteBufferManager.releaseByteBuffer2M(byteBuffer);
				}
			}
		};
		Client.threadPool.submit(thread);
	}
	/**
	 * Completion callback for CompressThread that turns a finished compression into a thumbnail
	 * update.
	 */
	private class CompleteCompressHandler implements IMClient.UserHandler.Handler
	{
		@Override
		public void handle(JSONObject jsonObject, SocketChannel socketChannel)
		{
			Message message = Message.obtain();
			message.what = SHOW_THUMBNAIL; 
			// The message carries the index before the increment. The first picture sends arg1 0,
			// which fills bitmap_1 and leaves pic_index at 1.
			message.arg1 = pic_index ;
			handler.sendMessage(message);
			pic_index ++;
		}
	}
	//更新UI
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(android.os.Message msg)
		{
			switch (msg.what)
			{
			case SHOW_THUMBNAIL:
				LogUtil.logi("显示头像...:"+msg.arg1);
				switch (msg.arg1)
				{
				case 0:
					// Each slot decodes the file at AppManager.imagePath and reveals the container
					// for the next slot; slot 3 reveals nothing further.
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
				// The 500 ms delay keeps the success state visible before the dialog is dismissed
				// and the activity finishes.
				postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						loadingFragment.dismiss();
						finish();
					}
				}, 500);
				break;
			case RELEASE_FAIL:
				// On failure the dialog closes but the activity stays open with its inputs, so the
				// user can try again.
				loadingFragment.dismiss();
				ToastUtil.showTextInCenter(ReleaseRequirementActivity.this, "发布失败", Toast.LENGTH_SHORT);
				break;
			default:
				break;
			}
		};
	};
	/**
	 * 翻转弹出窗口的图片状态
	 */
	private void toggleFragment()
	{
		// Writes straight to the loading dialog's own views, so that dialog must already be shown
		// with its views created.
		loadingFragment.tv_text.setText("发布成功");
		loadingFragment.pb_login.setVisibility(View.GONE);
		loadingFragment.iv_registerSuccess.setVisibility(View.VISIBLE);
	}
	//这是需求内容json的字段
	public static class Fields
	{
		public static String type = "type";
		public static String server = "server";
		public static String sex = "sex";
		public static String rank = "rank";
		public static String extraRequire = "extraRequire";
		public static String content = "content";
		public static String time = "time";
	}
}
