/*
 * Feedback screen: the save button mails the trimmed text, prefixed by UserData.user_id, from a
 * pool thread. While the mail is sent, a LoadingFragment dialog is shown. The worker posts
 * SUBMIT_SUCCESSFUL or SUBMIT_FAILED to a main-thread handler, which switches the dialog to a
 * result text and dismisses it 300 ms later. loadingFragment is shared by onClick, the handler and
 * toggleFragment, and is replaced on each submit.
 */
package com.ixdera.activity;

import IMClient.core.Client;
import IMClient.core.UserData;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ixdera.R;
import com.ixdera.Util.LogUtil;
import com.ixdera.Util.MailUtil;
import com.ixdera.Util.ToastUtil;
import com.ixdera.fragments.LoadingFragment;

public class AdviceActivity extends FragmentActivity implements View.OnClickListener {

	private Button btn_save;
	private EditText et_advice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.advice);
		init();
		setListener();
	}

	private void init() {

		btn_save = (Button) findViewById(R.id.btn_save);
		et_advice = (EditText) findViewById(R.id.et_advice);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_save:

			// Whitespace-only input counts as empty: a toast is shown and the method returns
			// without opening the dialog or sending.
			if (et_advice.getText().toString().trim().length() == 0) {
				ToastUtil.showTextInCenter(AdviceActivity.this, "提交内容不能为空", Toast.LENGTH_SHORT);
				break;
			}
			loadingFragment = new LoadingFragment();
			loadingFragment.setText("正在提交");
			loadingFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Translucent_Origin);
			loadingFragment.show(getSupportFragmentManager(), "advice"); // 启动加载器
			// The text is read on the UI thread into a final local, so the worker never touches
			// the view.
			final String advice = et_advice.getText().toString().trim();
			Thread thread = new Thread() {
				public void run() {
					try {
						// 200 ms pause before sending; an interrupt is only printed and the send
						// still goes ahead.
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					boolean ret = sendMail(advice);

					if (ret) {
						LogUtil.logi("提交成功");
						handler.sendEmptyMessage(SUBMIT_SUCCESSFUL);
					} else {
						LogUtil.logi("提交失败");
						handler.sendEmptyMessage(SUBMIT_FAILED);
					}
				}

			};
			// The Thread is only used as a Runnable: the pool calls its run method, so start is
			// never called on it.
			Client.threadPool.submit(thread);

			break;
		default:
			break;
		}
	}

	private static final int SUBMIT_SUCCESSFUL = 0;
	private static final int SUBMIT_FAILED = 1;
	/**
	 * Created on the main thread, so its messages run there, which lets toggleFragment and dismiss
	 * change views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUBMIT_SUCCESSFUL:
				toggleFragment("提交成功");
				// The 300 ms delay keeps the result text visible before the dialog closes.
				postDelayed(new Runnable() {

					@Override
					public void run() {
						loadingFragment.dismiss();
					}
				}, 300);
				break;
			case SUBMIT_FAILED:
				toggleFragment("提交失败");
				postDelayed(new Runnable() {

					@Override
					public void run() {
						loadingFragment.dismiss();
					}
				}, 300);
				break;

			}
		}

	};

	private LoadingFragment loadingFragment;

	private void setListener() {
		btn_save.setOnClickListener(this);
	}

	private boolean sendMail(String advice) {

		String smtp = "smtp.sina.com";
		String from = "feedback.sender@mail.example";
		String to = "feedback.inbox@mail.example";
		String subject = "意见,bug反馈";
		// The body is the user id, " :", then the advice, e.g. "u1 :hello".
		String content = UserData.user_id + " :" + advice;
		String username = "feedback.sender@mail.example";
		String password = "YOUR_MAIL_PASSWORD";
		// MailUtil.send's boolean decides which message code the worker posts.
		return MailUtil.send(smtp, from, to, subject, content, username, password);
	}

	/**
	 * Switches the dialog to its finished state: str as the text, progress bar hidden, success
	 * image shown.
	 */
	private void toggleFragment(String str) {
		if (loadingFragment == null || loadingFragment.tv_text == null) {
			LogUtil.logi("uploadFragment:" + loadingFragment);
			LogUtil.logi("uploadFragment.tv_text:" + loadingFragment.tv_text);
		}
		loadingFragment.tv_text.setText(str);
		loadingFragment.pb_login.setVisibility(View.GONE);
		loadingFragment.iv_registerSuccess.setVisibility(View.VISIBLE);
	}

}
