/*
 * Maps user, requirement and chat identifiers to file paths inside the cache directories set up by
 * AppManager, and reads cached bitmaps from those paths. Each identifier is Base64-encoded with
 * the same encoder before it becomes a path component, so a given id always maps to the same file.
 * The static block builds and creates the msg directory from AppManager.cacheDir when the class is
 * first used, so that first use must come after AppManager.initializeApp.
 */
package com.ixdera.application;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import sun.misc.BASE64Encoder;

/**
 * 图片缓存管理器
 */
public class PicturesCacheManager { 
	
	private static BASE64Encoder base64Encoder = null;
	private static String msgCachePath = null;
	private static String suffix = null;
	static{
		base64Encoder = new BASE64Encoder();
		msgCachePath = AppManager.cacheDir + File.separator+"msg"+File.separator;
		initFile(msgCachePath);
		suffix = "_msg";
	}
	/**
	 * 读取缓存图片
	 * user_id和index是预先统一好的
	 */
	public static Bitmap getCachedPicture(String user_id,String index) {
		// For example, user_id "42" and index "1" give picturesDirectory/NDI=/NDI=_1. decodeFile
		// returns null when that file is missing or cannot be decoded.
		String path = getCachedPicturePath(user_id, index);
		return BitmapFactory.decodeFile(path);
		
	}
		/**
		 *用于获取图片缓存缩略图，返回结果为null用于通知刷新图片 
		 */
	public static Bitmap getCachedThumbnail(String user_id) {
		// A null result means no readable thumbnail exists at the path, and callers take that as
		// the cue to refresh the picture.
		String cachedThumbnailPath = getCachedThumbnailPath(user_id);
		return BitmapFactory.decodeFile(cachedThumbnailPath);
	}
	/**
	 * 用于验证是否存在缓存缩略图
	 */
	public static boolean isExistThumbnail(String user_id) {
		String cachedThumbnailPath = getCachedThumbnailPath(user_id);
		File file = new File(cachedThumbnailPath);
		if(file.exists()){
			return true;
		}
		return false;
	}
	/**
	 * 用于验证是否存在缓存图片
	 */
	public static boolean isExistPic(String user_id,String index) {
		String cachedPicturePath = getCachedPicturePath(user_id, index);
		File file = new File(cachedPicturePath);
		if(file.exists()){
			return true;
		}
		return false;
	}
	/**
	 * 用于验证需求单缓存图
	 */
	public static boolean isExistReuirementPic(String require_id) {
		String requirePicPath = getCachedRequirePath(require_id);
		File file = new File(requirePicPath);
		if(file.exists()){
			return true;
		}
		return false;
	}
	/**
	 * 获得缓存图片本地绝对路径
	 */
	public static String getCachedPicturePath(String user_id,String index) {
		// Building the path also creates the per-user directory, so even an existence check
		// through isExistPic leaves that directory on disk.
		String directory = AppManager.picturesDirectory + File.separator +base64Encode(user_id) + File.separator;
		File file = new File(directory);
		if(!file.exists()){
			file.mkdirs();
		}
		String cachedPicturePath = "";
		try {
			cachedPicturePath = directory + base64Encode(user_id)+"_"+index;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cachedPicturePath;
	}
	/**
	 * 获得缓存图片本地目录
	 */
	public static String getCachedPictureDirectory(String user_id) {
		return AppManager.picturesDirectory + File.separator +base64Encode(user_id);
	}
	/**
	 * 获得缓存缩略图路径
	 */
	public static String getCachedThumbnailPath(String user_id) {
		String cachedThumbnailPath = "";
		try {
			cachedThumbnailPath = AppManager.thumbnailsDirectory + File.separator +base64Encode(user_id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cachedThumbnailPath;
	}
	/**
	 * 获得缓存需求单图片本地绝对路径
	 */
	public static String getCachedRequirePath(String require_id) {
		String cachedRequirePath = "";
		try {
			cachedRequirePath = AppManager.requireDirectory + File.separator +base64Encode(require_id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cachedRequirePath;
	}
	/**
	 * 用于BASE64缓存方案给出统一的编码方式
	 */
	private static String base64Encode(String str) {
		// getBytes uses the platform default charset, so for non-ASCII ids the encoded name
		// depends on that charset.
		byte[] bytes = str.getBytes();
		return base64Encoder.encode(bytes);
	}
	
	/**
	 * 根据对方id和当前的时间戳产生的聊天图片名字
	 */
	public static String getChatPicPath(String him,String time) {
		// Unlike getCachedPicturePath, this creates no directory; chatPicDirectory itself is
		// created by AppManager.
		return AppManager.chatPicDirectory + File.separator + base64Encode(him)+"_null_"+time;
	}
	
	/**
	 * 获得消息文件存取路径
	 */
	public static String getChatMsgPath(String user_id) {
		// Builds a path of the form msg/<encoded id>_msg under the cache root; no file is created
		// here.
		return msgCachePath + File.separator +base64Encode(user_id) + suffix;
	}
	
	private static void initFile(String path){
		File file = new File(path);
		if(!file.exists()){
			file.mkdirs();
		}
	}
}
