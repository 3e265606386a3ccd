/*
 * Shrinks images for storage or sending. getScaledBitmap decodes a file at a reduced sample size
 * to fit a target box, and a JPEG quality loop lowers quality until the encoded size fits a KB
 * budget. compressBitmap chains both steps into a new Bitmap. The path version of
 * writeBitmapToFile chains both into a file and then calls the handler. writeBitmap2File only
 * encodes at full quality and writes.
 */
package com.ixdera.Util;

import IMClient.UserHandler.Handler;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class CompressUtil {
	
	public static Bitmap compressImage(Bitmap image, int size) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);// 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
		int options = 100;
		// Size is compared in whole KB using integer division, so a budget of 100 accepts up to
		// 103423 bytes.
		while (baos.toByteArray().length / 1024 > size) { // 循环判断如果压缩后图片是否大于size KB,大于继续压缩
			baos.reset();// 重置baos即让下一次的写入覆盖之前的内容
			// Trace: the loop re-encodes at 100, then 95, 90 and on down to 5. If the result is
			// still too large, the next pass encodes at 1 and stops, so quality 0 is never used
			// and the output can exceed size.
			if (options <= 0) {
				options += 1;
				LogUtil.loge("options <= 0:" + options);
				image.compress(Bitmap.CompressFormat.JPEG, options, baos);
				break;
			}
			image.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
			options -= 5;// 每次都减少5
			LogUtil.logi("压缩图片中:" + baos.toByteArray().length / 1024);
		}
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中
		// The returned Bitmap is decoded from the compressed JPEG bytes, so it carries the quality
		// loss.
		return BitmapFactory.decodeStream(isBm, null, null);// 把ByteArrayInputStream数据生成图片

	}
	
	/**
	 * 压缩图片
	 * 
	 * @param srcPath 原图片路径
	 * @param outWidth 缩小到指定宽
	 * @param outHeight 缩小到指定高
	 * @param outSize 压缩到多大空间KB
	 * @param outPath 输出的压缩图片路径
	 * @param handler
	 * @throws IOException
	 */
	public static void writeBitmapToFile(String srcPath, float outWidth, float outHeight, int outSize, String outPath, Handler handler) throws IOException {  
		Bitmap bitmap = getScaledBitmap(srcPath, outWidth, outHeight); 
		writeBitmapToFile(bitmap, outSize, outPath);
		// The handler is called with null arguments after the file is written, and is not reached
		// if writing throws.
		if (handler != null) {
			handler.handle(null, null);
		}
	}  
	
	/**
	 * 压缩图片到文件
	 * 
	 * @param bitmap
	 * @param size 压缩到多大
	 * @param outPath 输出的路径
	 * @throws IOException
	 */
	public static void writeBitmapToFile(Bitmap bitmap, int size, String outPath) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);// 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
		int options = 100;
		while (baos.toByteArray().length / 1024 > size) { // 循环判断如果压缩后图片是否大于size KB,大于继续压缩
			baos.reset();// 重置baos即让下一次的写入覆盖之前的内容
			if (options <= 0) {
				LogUtil.loge("options <= 0:" + options);
				options += 1;
				bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
				break;
			}
			bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
			LogUtil.logi("压缩图片中:" + baos.toByteArray().length / 1024);
			options -= 5;// 每次都减少5
		}
		// The file is deleted first because RandomAccessFile in rw mode does not truncate, so a
		// longer old file would leave trailing bytes.
		FileUtil.deleteFile(outPath);
		RandomAccessFile file = new RandomAccessFile(outPath, "rw");
		file.write(baos.toByteArray());
		file.close();
	}
	
		
	// 获取等比例的缩放位图
	private static Bitmap getScaledBitmap(String imagePath, float newWidth, float newHeight) {
		LogUtil.logi("----------");
		BitmapFactory.Options newOpts = new BitmapFactory.Options();  
		newOpts.inJustDecodeBounds = true; // 只读取图片尺寸  
		BitmapFactory.decodeFile(imagePath, newOpts);
		newOpts.inJustDecodeBounds = false;  
		
		// 获取实际宽、高
		int picWidth = newOpts.outWidth; 
		int picHeight = newOpts.outHeight;
		int inSampleSize = 1;
		// Scales by the longer side, and a square image uses the height branch. For example,
		// 4000x3000 with a target width of 1280 gives 4000/1280 = 3.125, truncated to 3, which the
		// decoder rounds down to the power of two 2.
		if (picWidth > picHeight) {
			if (picWidth > newWidth) { // 如果存在图片放不下
				inSampleSize = (int) ((float) picWidth / newWidth);
			}
		} else {
			if (picHeight > newHeight) {
				inSampleSize = (int) ((float) picHeight / newHeight);
			}
		}
		
		if (inSampleSize <= 0) {
			inSampleSize = 1;
		}
		newOpts.inSampleSize = inSampleSize; // 设置缩放
		Bitmap bitmap = BitmapFactory.decodeFile(imagePath, newOpts);  
		
		LogUtil.logi("----------");
		return bitmap;
	}
	
	/**
	 * 压缩图片到Bitmap
	 * 
	 * @param srcPath
	 * @param outWidth
	 * @param outHeight
	 * @param outSize
	 * @return
	 */
	public static Bitmap compressBitmap(String srcPath, float outWidth, float outHeight, int outSize) {
		Bitmap bitmap = getScaledBitmap(srcPath, outWidth, outHeight);
		return compressImage(bitmap, outSize);
	}
	
	/**
	 * 输出到文件
	 * 
	 * @param bitmap
	 * @param outPath
	 * @throws IOException
	 */
	public static void writeBitmap2File(Bitmap bitmap, String outPath) throws IOException {  
		ByteArrayOutputStream baos = new ByteArrayOutputStream();  
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);  
		// Uses the same delete-then-write order as above, for the same truncation reason.
		FileUtil.deleteFile(outPath);
		RandomAccessFile file = new RandomAccessFile(outPath, "rw"); 
		file.write(baos.toByteArray());
		file.close();
	}  

}
