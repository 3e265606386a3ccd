/*
 * Receives SMSSDK verification-code callbacks and forwards the outcome of requesting a code, or of
 * submitting one, to the Activity. That Activity must implement InfoDealer, or the casts throw
 * ClassCastException. Results other than complete or error are ignored, and other events are only
 * logged.
 */
package com.ixdera.smssdk;

import android.app.Activity;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.ixdera.Util.LogUtil;

public class MyEventHandler extends EventHandler {
	private Activity context;

	public MyEventHandler(Activity context) {
		this.context = context;
	}

	@Override
	public void afterEvent(int event, int result, Object data) {
		// 根据event和result区分回调的方法，做相应的处理
		// event: 3 提交验证码, 2 获取验证码; result: -1 成功, 0 失败
		if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
			if (result == SMSSDK.RESULT_COMPLETE) {
				LogUtil.logi("提交验证码成功");
				// 提交验证码成功
                ((InfoDealer)context).submitSuccess();
			} else if (result == SMSSDK.RESULT_ERROR) {
				LogUtil.logi("提交验证码失败");
				// On error, data carries the Throwable, whose message and cause are logged before
				// the Activity is told.
				Throwable throwable = (Throwable) data;
				LogUtil.logi("message:" + throwable.getMessage());
				LogUtil.logi("cause:" + throwable.getCause());
                ((InfoDealer)context).submitFailed();
			}
		} else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
			if (result == SMSSDK.RESULT_COMPLETE) {
				LogUtil.logi("获取验证码成功");
				// 获取验证码成功
                ((InfoDealer)context).getVerificationSuccess();
			} else if (result == SMSSDK.RESULT_ERROR) {
				Throwable throwable = (Throwable) data;
				LogUtil.logi("message:" + throwable.getMessage());
				LogUtil.logi("cause:" + throwable.getCause());
				LogUtil.logi("获取验证码失败");
                ((InfoDealer)context).getVerificationFailed();
			}
		} else {
			LogUtil.logi("其他事件");
		}
	}

	@Override
	public void beforeEvent(int event, Object data) {

	}

	@Override
	public void onRegister() {
		super.onRegister();
	}

	@Override
	public void onUnregister() {
		super.onUnregister();
	}

    /**
     * Implemented by the Activity passed to the constructor; each method matches one event and
     * result pair.
     */
    public interface InfoDealer{
        public void getVerificationSuccess();
        public void getVerificationFailed();
        public void submitSuccess();
        public void submitFailed();
    }
}
