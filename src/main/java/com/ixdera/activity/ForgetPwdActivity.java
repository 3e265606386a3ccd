/*
 * Runs the logged-out password-recovery step: the user requests an SMS code for a phone number,
 * then submits the code, and a match opens the reset screen with that number. SMS results arrive
 * through MyEventHandler into the four InfoDealer methods, and those methods post message codes to
 * handler so the screen reacts in handleMessage. After a code is sent, a background countdown
 * posts button-label updates back through the same handler. The static reset flag ties each
 * verification callback to a request made from the get-code button.
 */
package com.ixdera.activity;

import IMClient.core.Client;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.smssdk.OnSendMessageHandler;
import cn.smssdk.SMSSDK;

import com.ixdera.R;
import com.ixdera.Util.LogUtil;
import com.ixdera.Util.ToastUtil;
import com.ixdera.smssdk.MyEventHandler;

/**
 * 未登录时的忘记密码
 */
public class ForgetPwdActivity extends FragmentActivity implements View.OnClickListener, MyEventHandler.InfoDealer
{
	private Button btn_get_check;
	private EditText et_user_id, et_check;
	private Button btn_next;
	private final int updateButton = 14;
	/**
	 * Static, so it is shared by every instance of this class; it is set when a code is requested
	 * and cleared by the first verification callback, so later verification callbacks are ignored
	 * until the next request.
	 */
	private static boolean reset=false;
	/**
	 * Message codes dispatched by handler; each must stay distinct from the others and from
	 * updateButton.
	 */
	private final int getVerificationSuccess = 10;
	private final int getVerificationFailed = 11;
	private final int submitSuccess = 12;
	private final int submitFailed = 13;
	// 用户账号
	private String user_id = null;
	/**
	 * Created and registered with SMSSDK on the first code request only, so repeated taps never
	 * register a second handler.
	 */
	private MyEventHandler eventHandler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget_pwd);
		// The SMS SDK is initialised with the keys RegisterActivity holds before any request can
		// be made.
		SMSSDK.initSDK(this, RegisterActivity.APPKEY, RegisterActivity.APPSECRET, false);
		init();
		setListener();
	}

	private void init()
	{
		et_check = (EditText) findViewById(R.id.et_check);
		et_user_id = (EditText) findViewById(R.id.et_user_id);

		btn_get_check = (Button) findViewById(R.id.btn_get_check);
		btn_next = (Button) findViewById(R.id.btn_next);
	}

	private void setListener()
	{
		btn_get_check.setOnClickListener(this);
		btn_next.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btn_get_check:
			reset = true;
			String phone=et_user_id.getText().toString().trim();
			getVerification(phone);
			// The button stays disabled until the countdown ends or the request fails, so a second
			// request cannot be sent meanwhile.
			btn_get_check.setClickable(false);
			// The number is captured at request time, and enterNext passes this one on even if the
			// field is edited before submitting.
			user_id=phone;
			break;
		case R.id.btn_next:
			String phone2 = et_user_id.getText().toString().trim();
			String check2 = et_check.getText().toString().trim();
			// If either field is empty after trimming, only a toast is shown; otherwise the
			// trimmed number and code are submitted, and the result comes back through
			// submitSuccess or submitFailed.
			if (phone2.equals("") || check2.equals(""))
				ToastUtil.showTextInCenter(this, "未完成内容填写", Toast.LENGTH_SHORT);
			else
				SMSSDK.submitVerificationCode("86", et_user_id.getText().toString().trim(), et_check.getText().toString().trim());
			break;
		default:
			break;
		}
	}

	private void getVerification(String phone)
	{
		if (eventHandler == null)
			SMSSDK.registerEventHandler(eventHandler = new MyEventHandler(this));
		// The fixed first argument and the trimmed phone go to the SDK; the send callback only
		// logs its two arguments.
		SMSSDK.getVerificationCode("86", phone, new OnSendMessageHandler()
		{
			@Override
			public boolean onSendMessage(String arg0, String arg1)
			{
				LogUtil.logi("onSendMessage:" + arg0 + "    " + arg1);
				return false;
			}
		});
	}

	@Override
	public void getVerificationSuccess()
	{
		// Acted on only after a request from the get-code button; clearing reset makes any second
		// callback for the same request do nothing.
		if(reset)
		{
			handler.sendEmptyMessage(getVerificationSuccess);
			reset = false;
		}
	}

	@Override
	public void getVerificationFailed()
	{
		if(reset)
		{
			// Re-enabled here so the user can request a code again after a failure.
			btn_get_check.setClickable(true);
			handler.sendEmptyMessage(getVerificationFailed);
			reset = false;
		}
	}

	@Override
	public void submitSuccess()
	{
		handler.sendEmptyMessage(submitSuccess);
	}

	@Override
	public void submitFailed()
	{
		handler.sendEmptyMessage(submitFailed);
	}

	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case getVerificationSuccess:
				ToastUtil.showTextInCenter(ForgetPwdActivity.this, "短信验证码已发送,请注意查收", Toast.LENGTH_SHORT);
				setWaiteCheck();
				break;
			case getVerificationFailed:
				ToastUtil.showTextInCenter(ForgetPwdActivity.this, "短信验证码获取失败，请检查手机号码", Toast.LENGTH_SHORT);
				break;
			case submitSuccess:
				enterNext();
				break;
			case submitFailed:
				ToastUtil.showTextInCenter(ForgetPwdActivity.this, "短信验证码错误", Toast.LENGTH_SHORT);
				break;
			// Countdown ticks carry the remaining seconds as text; only the final "获取" label,
			// which must match the string setWaiteCheck sends, makes the button clickable again.
			case updateButton:
				String resetTime = (String) msg.obj;
				if (resetTime.equals("获取"))
					btn_get_check.setClickable(true);
				btn_get_check.setText(resetTime);
				break;
			}
		}
	};

	private void setWaiteCheck()
	{
		Thread secondThread = new Thread()
		{
			@Override
			public void run()
			{
				btn_get_check.setClickable(false);
				// Sends 45, 44 and so on down to 1, waiting about one second on this thread object
				// after each, so the button stays disabled for roughly 45 seconds.
				for (int i = 45; i > 0; i--)
				{
					Message message = Message.obtain();
					message.obj = String.valueOf(i);
					message.what = updateButton;
					handler.sendMessage(message);
					synchronized (this)
					{
						try
						{
							this.wait(1000);
						} catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
				}
				Message message = Message.obtain();
				message.obj = "获取";
				message.what = updateButton;
				handler.sendMessage(message);
			}
		};
		// Runs on the shared Client pool rather than the UI thread, because it blocks for the
		// whole countdown.
		Client.threadPool.submit(secondThread);
	}

	private void enterNext()
	{
		Intent intent = new Intent(this,ForgetAndResetPwdActivity.class);
		// The reset screen receives, under the key u_id, the number stored when the code was
		// requested.
		intent.putExtra("u_id", user_id);
		startActivity(intent);
	}
}
