/*
 * Reads this app's version name from the package manager; a failed lookup prints its stack trace
 * and returns null.
 */
package com.ixdera.Util;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

public class AppUtil {

	/**
	 * 获取本应用的版本名，取不到时为null
	 */
	public static String getVersionName(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}
}
