/*
 * Stand-in for the SMS verification SDK (a sign-in service, not rebuilt): called members only.
 */
package cn.smssdk;

public interface OnSendMessageHandler {

	/** Returns true to stop the code from being sent. */
	boolean onSendMessage(String country, String phone);
}
