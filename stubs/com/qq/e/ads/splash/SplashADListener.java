/*
 * Stand-in for the splash ad SDK (an ad service, not rebuilt): called members only.
 */
package com.qq.e.ads.splash;

public interface SplashADListener {

	void onADDismissed();

	void onNoAD(int errorCode);

	void onADPresent();

	void onADClicked();
}
