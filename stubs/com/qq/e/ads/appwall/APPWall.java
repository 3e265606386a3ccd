/*
 * Stand-in for the app wall ad SDK (an ad service, not rebuilt): the wall shows nothing.
 */
package com.qq.e.ads.appwall;

import android.app.Activity;

public class APPWall {

	public APPWall(Activity activity, String appId, String posId) {
	}

	public void setScreenOrientation(int orientation) {
	}

	public void doShowAppWall() {
	}
}
