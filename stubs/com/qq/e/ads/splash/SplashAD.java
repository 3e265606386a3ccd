/*
 * Stand-in for the splash ad SDK (an ad service, not rebuilt): there is never an ad, so the
 * listener is told so once the activity's start has finished.
 */
package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

public class SplashAD {
	private static final int NO_AD = 501;

	public SplashAD(Activity activity, ViewGroup container, String appId, String posId, final SplashADListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				listener.onNoAD(NO_AD);
			}
		});
	}
}
