/*
 * Holds process-wide static paths, the start date and placeholder bitmaps that the rest of the app
 * reads after startup. initializeApp fills them in one pass: device info, package name, the
 * current date, then the cache directory tree, then the two decoded gender thumbnails. Every field
 * here stays null until that call, so code that builds paths from these fields, such as the
 * picture cache, must run only after it.
 */
package com.ixdera.application;

import IMClient.util.DataUtil;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import com.ixdera.R;
import com.ixdera.Util.DeviceInfo;
import com.ixdera.Util.LogUtil;

import java.io.File;

import org.json.JSONObject;

/**
 * 初始化App各项目录的类，集中管理App各项启动资源，目录等
 */
public class AppManager {

	//********************系统相关*******************//
	public static String cacheDir = null; //缓存工作目录
	/**
	 * Set through DataUtil with the pattern yyyyMMdd, so it holds eight digits of year, month and
	 * day as of the moment initializeApp ran.
	 */
	public static String currentTime = null; //APP启动日期
	public static String packageName = null; 
	public static String apkPath = null; // apk文件临时存放路径
	public static String imagePath = null; // logo头像图片文件临时存放路径
	public static String imageUriPath = null; // 存放图片路径的uri路径
	/**
	 * Parsed from imageUriPath, so it names the same temp.jpg file as imagePath, but in URI form.
	 */
	public static  Uri imageUri = null;
	public static String notification = null; //app通知
	public static JSONObject version = null; //APP最新版本信息


	//******************缓存相关********************//
	public static String chatPicDirectory = null; //聊天图片保存目录
	public static String picturesDirectory = null; // 图片缓存目录
	public static String thumbnailsDirectory = null; //缩略图缓存目录
	public static String requireDirectory = null; //需求贴图目录
	public static String loginInfoPath = null; //登陆写入文件路径


	/**************空白缩略图*****************/
	public static Bitmap thumbnail_male = null; //男-空白图
	public static Bitmap thumbnail_female = null; //女-空白图

	/**
	 * Must run before any field of this class is read; the log line at the end prints the cache
	 * root chosen by initCacheDir.
	 */
	public static void initializeApp(Activity activity) {
		
		DeviceInfo.iniDeviceInfo(activity); //获取系统信息	
		packageName = activity.getPackageName();
		currentTime = DataUtil.getCurrentTime("yyyyMMdd");
		initCacheDir(activity);
		/**
		 * 初始化性别缩略图
		 */
		initSexBitmap(activity);
		LogUtil.logi("缓存目录为:" + cacheDir);

	}
	

	/**
	 * 初始化需要用到的所有缓存目录
	 * @param activity activity对象
	 */
	private static void initCacheDir(Context activity) {
		String cachePath;
		// External cache is chosen when storage is mounted or when the external storage is built
		// in rather than removable; internal cache is used only when it is removable and not
		// mounted.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				|| !Environment.isExternalStorageRemovable()) {
			LogUtil.logi("context.getExternalCacheDir():" + activity.getExternalCacheDir());
			cachePath = activity.getExternalCacheDir().getPath();
		} else {
			cachePath = activity.getCacheDir().getPath();
		}
		cacheDir = cachePath;
		AppManager.imagePath = cacheDir + "/temp.jpg" ;
		AppManager.apkPath =  cacheDir + "/temp";
		AppManager.imageUriPath = "file://" + AppManager.cacheDir + File.separator + "temp.jpg" ;
		AppManager.imageUri = Uri.parse(AppManager.imageUriPath) ;
		AppManager.chatPicDirectory = cachePath + File.separator + "chatPic";
		// Each subdirectory is created only when it is absent; mkdirs also creates any missing
		// parents, and its boolean result is not checked.
		File chatPicDirectoryFile = new File(chatPicDirectory);
		if(!chatPicDirectoryFile.exists()){
			chatPicDirectoryFile.mkdirs();
		}

		AppManager.picturesDirectory = cachePath + File.separator + "pictures";
		File picturesDirectoryFile = new File(picturesDirectory);
		if(!picturesDirectoryFile.exists()){
			picturesDirectoryFile.mkdirs();
		}
		AppManager.thumbnailsDirectory = cachePath + File.separator + "thumbnails";
		File thumbnailsDirectoryFile = new File(thumbnailsDirectory);
		if(!thumbnailsDirectoryFile.exists()){
			thumbnailsDirectoryFile.mkdirs();
		}
		AppManager.requireDirectory = cachePath + File.separator + "requirement";
		File requireDirectoryFile = new File(requireDirectory);
		if(!requireDirectoryFile.exists()){
			requireDirectoryFile.mkdirs();
		}
		// Only the path is stored; unlike the directories above, no file or directory is created
		// for it here.
		AppManager.loginInfoPath = cachePath + File.separator + "loginInfo";
	}

	/**
	 * Decodes the two mipmap resources once into the shared static bitmaps that serve as blank
	 * placeholders for male and female thumbnails.
	 */
	private static void initSexBitmap(Activity activity){
		thumbnail_female = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_female_pic);
		thumbnail_male = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_male_pic);
	}
}
