/*
 * Opens one camera lazily and records its preview sizes as parallel JSON arrays. initCamera takes
 * the first front-facing camera, or else the first back-facing one, opens it and fills widths and
 * heigths. Both getters call initCamera while camera is null. Since initCamera does nothing once
 * camera is set, the arrays are filled only once unless camera is reset to null.
 */
package com.ixdera.Util;

import android.hardware.Camera;
import android.util.Log;

import java.util.List;

import org.json.JSONArray;

public class CameraUtil {

	private static JSONArray widths = new JSONArray();
	private static JSONArray heigths = new JSONArray();

	public static Camera camera = null;

	public static int frontId = -1;

	private static int getCameraBackId() {
		int id = -1;
		int cameraCount = Camera.getNumberOfCameras();
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		// Returns the first index in camera order that faces back, or -1 when none does.
		for (int i = 0; i < cameraCount; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				id = i;
				break;
			}
		}
		if (id == -1) {
			System.out.println("can't find back camera id");
		}
		return id;
	}

	private static int getCamerFrontId() {
		int id = -1;
		int cameraCount = Camera.getNumberOfCameras();
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		for (int i = 0; i < cameraCount; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				id = i;
				break;
			}
		}
		if (id == -1) {
			System.out.println("can't find back camera id");
		}
		return id;
	}

	public static JSONArray getWidths() {
		if (camera == null) {
			LogUtil.logi("camera is null");
			initCamera();
		}
		return widths;
	}

	public static JSONArray getHeights() {
		if (camera == null) {
			initCamera();
		}
		return heigths;
	}

	public static void initCamera() {
		if (camera == null) {
			LogUtil.logi("初始化操作...");
			frontId = getCamerFrontId();
			if (frontId == -1) {
				LogUtil.logi("没有前置摄像头，打开后置摄像头");
				frontId = getCameraBackId();
			}
			System.out.println("camera's id:" + frontId);
			camera = Camera.open(frontId);
			if (camera != null) {
				Log.i("Camera", "get camera id successfule");
			} else {
				Log.i("Camera", "get camera id failed");
			}
			Camera.Parameters parameters = camera.getParameters();
			List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
			// Index 0 holds the screen size with its axes swapped: widths takes the screen height
			// and heigths the screen width. Index i+1 holds supported preview size i.
			widths.put(DeviceInfo.sHeight);
			heigths.put(DeviceInfo.sWidth);
			for (int i = 0; i < sizes.size(); i++) {
				widths.put(sizes.get(i).width);
				heigths.put(sizes.get(i).height);
			}
		}
	}
}
