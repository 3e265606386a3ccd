/*
 * Stand-in for the SMS verification SDK (a sign-in service, not rebuilt): called members only.
 */
package cn.smssdk;

public class EventHandler {

	public void afterEvent(int event, int result, Object data) {
	}

	public void beforeEvent(int event, Object data) {
	}

	public void onRegister() {
	}

	public void onUnregister() {
	}
}
