/*
 * Collects an account, password and sex, checks them, and sends a registration request through
 * LDFConnection. complete() checks in order: the trimmed account is exactly 11 characters, it
 * holds no character from hasSpecialChar's set, and a sex other than the placeholder is chosen;
 * only then is the loading dialog shown and the request sent. RegisterHandler turns the server's
 * result code into a message for handler. handler then updates the dialog and shows a toast, or on
 * success closes earlier screens and opens LoginActivity with the entered values. Text-watcher
 * callbacks use the same handler to switch the button's look.
 */
package com.ixdera.activity;

import IMClient.core.LDFConnection;
import IMClient.core.UserData;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdera.R;
import com.ixdera.Util.LogUtil;
import com.ixdera.Util.PickerUtil;
import com.ixdera.Util.ToastUtil;
import com.ixdera.fragments.LoadingFragment;
import com.ixdera.fragments.PickerFragment;
import com.ixdera.interfaceImpleter.EditTextWatcher;

import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户注册activity
 */
public class RegisterActivity extends FragmentActivity implements
		View.OnClickListener {
	public static String APPKEY = "YOUR_APP_KEY";
	public static String APPSECRET = "YOUR_APP_SECRET";
	/**
	 * Created anew in complete() each time a request is sent; handler cases 0, 1 and 6 dismiss it,
	 * so they rely on complete() having run first.
	 */
	private LoadingFragment registerFragment = null;
	private EditText et_user_id = null;
	private EditText et_user_pwd = null;
	private LinearLayout ll_sex = null;
	private TextView tv_sex = null;
	private Button btn_registerNext = null;
	/**
	 * Fields watched by EditTextWatcher; both are added in init() before the watcher is built from
	 * this list.
	 */
	private List<EditText> editTexts = new ArrayList<EditText>();
	private EditTextWatcher editTextWatcher;
	/**
	 * Message codes for handler; success and failure use the bare numbers 1 and 0 instead.
	 */
	private final int COMPLETE_ENTER = 4;
	private final int UN_COMPLETE_ENTER = 5;
	private final int USER_EXIT = 6;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Both delays count from this moment: the success state shows at 300 ms and login
				// opens at 700 ms, so the success icon is visible for about 400 ms before the
				// dialog is dismissed.
				postDelayed(new Runnable() {

					@Override
					public void run() {
						toggleFragment();
					}
				}, 300);

				// 结束前面登录 和注册的页面
				for (int i = 0; i < APPEntryActivity.unFinishActivities.size(); i++) {
					// Closes every activity held in APPEntryActivity.unFinishActivities before
					// login opens.
					APPEntryActivity.unFinishActivities.get(i).finish();
				}
				// 延迟跳转
				postDelayed(new Runnable() {
					@Override
					public void run() {
						registerFragment.dismiss();
						Intent intent = new Intent(RegisterActivity.this,
								LoginActivity.class);
						// The login screen receives the values initUserData() copied into
						// UserData, not a fresh read of the input fields.
						intent.putExtra("u_id", UserData.user_id);
						intent.putExtra("u_pwd", UserData.user_pwd);
						startActivity(intent);
						finish();
					}
				}, 700);
				break;
			case 0:
				registerFragment.dismiss();
				ToastUtil.showTextInCenter(RegisterActivity.this, "注册失败", Toast.LENGTH_SHORT);
				break;
			case USER_EXIT:
				registerFragment.dismiss();
				ToastUtil.showTextInCenter(RegisterActivity.this, "用户已存在", Toast.LENGTH_SHORT);
				break;
			case COMPLETE_ENTER:
				btn_registerNext.setTextColor(Color.parseColor("#FFFFFF"));
				btn_registerNext.setEnabled(true);
				btn_registerNext.setClickable(true);
				break;
			case UN_COMPLETE_ENTER:
				// Alpha 0x88 (136 of 255, about 53%) dims the text; the button stays enabled but
				// no longer accepts clicks.
				btn_registerNext.setTextColor(Color.parseColor("#88FFFFFF"));
				btn_registerNext.setEnabled(true);
				btn_registerNext.setClickable(false);
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		// init() must run before setListener(), which uses the button, the sex row and the watcher
		// that init() creates.
		init();
		setListener();
	}

	/**
	 * 初始化控件
	 */
	private void init() {
		et_user_id = (EditText) findViewById(R.id.et_user_id);
		et_user_pwd = (EditText) findViewById(R.id.et_user_pwd);
		tv_sex = (TextView) findViewById(R.id.tv_sex);
		ll_sex = (LinearLayout) findViewById(R.id.ll_sex);
		btn_registerNext = (Button) findViewById(R.id.btn_registerNext);

		editTexts.add(et_user_id);
		editTexts.add(et_user_pwd);
		editTextWatcher = new EditTextWatcher(editTexts);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_sex:
			// A new picker is built on every click, so no selection state is kept on this object
			// between openings.
			PickerFragment sexPicker = new PickerFragment();
			Bundle bundleSex = new Bundle();
			bundleSex.putStringArrayList("keyDataOne",
					(ArrayList<String>) PickerUtil.getSex());
			sexPicker.setArguments(bundleSex);
			sexPicker.setTitle("选择性别");
			sexPicker.setConfirmHandler(new PickerFragment.ConfirmHandler() {
				@Override
				public void handler(PickerFragment pickerFragment) {
					String sex = pickerFragment.getListViewOneSelected();
					tv_sex.setText(sex);
					pickerFragment.dismiss();
				}
			});
			sexPicker.setStyle(DialogFragment.STYLE_NORMAL,
					R.style.Translucent_Origin);
			sexPicker.show(getSupportFragmentManager(), "sex");
			break;
		case R.id.btn_registerNext:// 完成注册
			complete();
			break;
		}
	}

	/**
	 * 完成注册
	 */
	private void complete() {
		String user_id = et_user_id.getText().toString().trim();
		// Any other length, for example 10 characters after trimming, stops here with a toast, and
		// nothing is stored in UserData.
		if (user_id.length() != 11) {
			ToastUtil.showTextInCenter(RegisterActivity.this,
					"您输入的帐号有误,请重新输入", Toast.LENGTH_SHORT);
		} else {
			// UserData is filled before the remaining checks because hasSpecialChar and the sex
			// test read from it.
			initUserData();
			// 判断用户名字里面是否有特殊字符
			if (hasSpecialChar(UserData.user_id)) {
				ToastUtil.showTextInCenter(RegisterActivity.this, "帐号含有特殊字符",
						Toast.LENGTH_SHORT);
			} else {
				// Placeholder text of tv_sex; it changes only when the picker's confirm handler
				// writes a value.
				if (UserData.user_sex.equals("性别")) {
					ToastUtil.showTextInCenter(RegisterActivity.this,
							"您还未设置性别", Toast.LENGTH_SHORT);
				} else {
					registerFragment = new LoadingFragment();
					registerFragment.setText("正在注册...");
					registerFragment.setStyle(
							DialogFragment.STYLE_NORMAL,
							R.style.Translucent_Origin);
					registerFragment.show(getSupportFragmentManager(),
							"register");
					// 填充userData
					try {
						// register receives a new UserData, while the entered values sit in the
						// static UserData fields refreshed here after the dialog is shown.
						initUserData();
						LDFConnection.register(new UserData(),
								new RegisterHandler());
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(0);
					}
				}
			}
		}
	}

	private void setListener() {
		btn_registerNext.setOnClickListener(this);
		editTextWatcher
				.setCompleteInfoListener(new EditTextWatcher.CompleInfoInput() {

					@Override
					public void unCompleteProcess() {
						handler.sendEmptyMessage(UN_COMPLETE_ENTER);
					}

					@Override
					public void completeProcess() {
						handler.sendEmptyMessage(COMPLETE_ENTER);
					}
				});
		ll_sex.setOnClickListener(this);
	}

	private void initUserData() {
		UserData.user_id = et_user_id.getText().toString().trim();
		UserData.user_pwd = et_user_pwd.getText().toString().trim();
		UserData.user_sex = tv_sex.getText().toString().trim();
	}

	/**
	 * 判断帐号是否含有特殊字符
	 * 
	 * @param str
	 * @return true为包含，false为不包含
	 * @throws PatternSyntaxException
	 */
	private static boolean hasSpecialChar(String str)
			throws PatternSyntaxException {
		// A single character class: find() returns true at the first character of str that falls
		// in it, e.g. "abc#" is true because of '#', while ASCII letters and digits are not in it.
		String regEx = "[ `~!#$%^&*()+=|{}':;',\\[\\]<>/?~！#￥%……&*（）——+|{}【】‘；：”“’。，、？一-龥]";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(str);
		return m.find();
	}

	/**
	 * 用来转换fragment显示效果
	 */
	private void toggleFragment() {
		// Writes LoadingFragment's view fields directly, so the dialog shown in complete() must
		// already have created its views.
		registerFragment.tv_text.setText("注册成功");
		registerFragment.pb_login.setVisibility(View.GONE);
		registerFragment.iv_registerSuccess.setVisibility(View.VISIBLE);
	}

	private class RegisterHandler implements IMClient.UserHandler.Handler {
		public void handle(JSONObject data, final SocketChannel socketChannel) {
			try {
				LogUtil.logi("handler--:" + data);
				// getString throws JSONException when "result" is absent; the catch only logs, so
				// no message is sent and the loading dialog stays up.
				String result = data.getString("result");
				// "100" means success and "108" an existing user; any other code maps to message
				// 0.
				if (result.equals("100")) {// 注册成功!
					handler.sendEmptyMessage(1);
				} else if (result.equals("108")) {// 注册用户已存在
					handler.sendEmptyMessage(USER_EXIT);
				} else {
					handler.sendEmptyMessage(0);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

}
