/*
 * Provides two static logging calls, logi and loge, each taking one message string.
 */
package com.ixdera.Util;

public class LogUtil {

	private static String tag = "xinchat";
	
	public static void logi(String msg) {
	}
	
	public static void loge(String msg) {
	}
}
