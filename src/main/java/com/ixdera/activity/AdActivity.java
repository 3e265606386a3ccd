/*
 * Shows a splash ad, then forwards to WinMainActivity when APPEntryActivity.startWin is true, or
 * to LoginActivity otherwise. Three paths can trigger the forward: the ad being dismissed, no ad
 * being available, or a 5000 ms timer thread. hasStart is checked and set under the activity's
 * monitor in each path, so only the first of them starts a screen and finishes this one.
 */
package com.ixdera.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.ixdera.R;
import com.ixdera.Util.LogUtil;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;

public class AdActivity extends Activity implements SplashADListener {

	private SplashAD splashAD;
	private LinearLayout splash_container;
	private boolean complete = false;
	/**
	 * Set once a next screen has been started; every path checks it under the same lock, so a late
	 * ad callback after the timer fires does nothing.
	 */
	private boolean hasStart = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.ad);
		splash_container = (LinearLayout) findViewById(R.id.splash_container);
		splashAD = new SplashAD(this, splash_container, "YOUR_AD_APP_ID", "YOUR_AD_POS_ID", this);
		Thread thread = new Thread() {

			public void run() {
				try {
					// Fallback timeout: after 5000 ms the thread takes the same monitor as
					// onADDismissed and onNoAD, so it and the callbacks cannot both launch a
					// screen.
					sleep(5000);
					synchronized (AdActivity.this) {
						complete = true;
						if (!hasStart) {
							LogUtil.loge("start");
							if (APPEntryActivity.startWin) {
								Intent intent = new Intent(AdActivity.this, WinMainActivity.class);
								AdActivity.this.startActivity(intent);
								AdActivity.this.finish();
							} else {
								Intent intent = new Intent(AdActivity.this, LoginActivity.class);
								AdActivity.this.startActivity(intent);
								AdActivity.this.finish();
							}
							hasStart = true;
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}

	@Override
	public void onADDismissed() {
		synchronized (this) {
			if (hasStart) {
				return;
			}
			hasStart = true;
			LogUtil.loge("start");
			Intent intent;
			if (APPEntryActivity.startWin) {
				intent = new Intent(AdActivity.this, WinMainActivity.class);
				startActivity(intent);
				AdActivity.this.finish();
			} else {
				intent = new Intent(AdActivity.this, LoginActivity.class);
				startActivity(intent);
				AdActivity.this.finish();
			}

		}

	}

	@Override
	public synchronized void onNoAD(int errorCode) {
		if (hasStart) {
			return;
		}
		hasStart = true;
		Intent intent;
		if (APPEntryActivity.startWin) {
			intent = new Intent(AdActivity.this, WinMainActivity.class);
			startActivity(intent);
			AdActivity.this.finish();
		} else {
			intent = new Intent(AdActivity.this, LoginActivity.class);
			startActivity(intent);
			AdActivity.this.finish();
		}
	}

	@Override
	public void onADPresent() {

	}

	@Override
	public void onADClicked() {

	}

}
