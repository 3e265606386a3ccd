/*
 * Scales pictures and shapes them. Two methods rescale a bitmap already in memory with a scale
 * matrix, one decodes a file at a reduced sample size so a large picture is never loaded in full,
 * and one masks a bitmap to rounded corners.
 */
package com.ixdera.Util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class ImageUtil {

	/**
	 * 将图片缩放为固定的宽高
	 */
	public static Bitmap resizeImageByMatrix(Bitmap bitmap, int w, int h) {
		if (bitmap == null) {
			return null;
		}
		Matrix matrix = new Matrix();
		// Width and height are scaled separately, so the aspect ratio is not kept: 200x100 into
		// 50x50 scales by 0.25 and 0.5.
		matrix.postScale(1.0f * w / bitmap.getWidth(), 1.0f * h / bitmap.getHeight());
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * 按比例缩放图片，使其放进w*h之内
	 */
	public static Bitmap resizeImageByMatrix2(Bitmap bitmap, int w, int h) {
		if (bitmap == null) {
			return null;
		}
		// The smaller ratio keeps the aspect ratio and fits both sides: 200x100 into 50x50 gives
		// min(0.25, 0.5) = 0.25, so the result is 50x25. Small pictures are scaled up as well.
		float scale = Math.min(1.0f * w / bitmap.getWidth(), 1.0f * h / bitmap.getHeight());
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * 按采样率读取图片文件，使其不超过maxWidth*maxHeight
	 */
	public static Bitmap resizeImageByOptionsBestBitmap(String path, Resources res, int maxWidth, int maxHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass fills only outWidth and outHeight and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		// The sample size doubles until both sides fit, using integer division: 4000x3000 into
		// 1000x1000 tries 2 (2000x1500), then 4 (1000x750).
		while (options.outWidth / sampleSize > maxWidth || options.outHeight / sampleSize > maxHeight) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * 创建圆角图片
	 */
	public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
		// ARGB_8888 keeps an alpha channel, which the transparent corners need.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The rounded rectangle is drawn first as a mask. SRC_IN then keeps source pixels only
		// where the mask is opaque, so the corners stay transparent.
		canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
