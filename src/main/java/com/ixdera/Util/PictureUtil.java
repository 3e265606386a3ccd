/*
 * Builds intents that ask other apps to pick, take or crop a picture. Each intent has the result
 * written to the given URI.
 */
package com.ixdera.Util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

public class PictureUtil {

	/**
	 * 从相册选择图片，裁剪后存到uri
	 */
	public static Intent getBigPictureIntent(Uri uri) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("scale", true);
		// With return-data set to false, no bitmap comes back in the result intent; the picture
		// goes to EXTRA_OUTPUT instead.
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		return intent;
	}

	/**
	 * 拍照，照片存到uri
	 */
	public static Intent getCameraIntent(Uri uri) {
		// The camera saves the full photo at the output URI, and the caller reads it from there.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		return intent;
	}

	/**
	 * 裁剪uri处的图片为outputX*outputY，结果仍存到uri
	 */
	public static Intent getCropImageUriIntent(Uri uri, int outputX, int outputY) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// An aspect of 1:1 fixes a square crop box, and outputX and outputY set its final size in
		// pixels.
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		return intent;
	}
}
