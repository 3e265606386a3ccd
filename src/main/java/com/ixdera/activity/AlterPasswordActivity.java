/*
 * Change-password screen with three fields: original password, new password and repeat. An
 * EditTextWatcher over the fields reports complete or incomplete input through a listener, which
 * forwards to MyHandler to restyle the save button. On save, the original is checked against
 * UserData.user_pwd, the two trimmed new entries must match, and then AccountManager.alterPwd is
 * called and UserData.user_pwd is updated.
 */
package com.ixdera.activity;

import IMClient.core.UserData;
import IMClient.managers.AccountManager;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ixdera.R;
import com.ixdera.Util.ToastUtil;
import com.ixdera.interfaceImpleter.EditTextWatcher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * 修改密码
 */
public class AlterPasswordActivity extends FragmentActivity {

	private Button btn_save_pwd;
	private EditText et_enter_again;
	private EditText et_new_pwd;
	private EditText et_pwd; // 原密码
	/**
	 * Filled in the order repeat, new, original, and handed to EditTextWatcher when it is
	 * constructed.
	 */
	private List<EditText> editTexts = new ArrayList<EditText>();
	private EditTextWatcher editTextWatcher;
	private final int COMPLETE_ENTER = 0;
	private final int UN_COMPLETE_ENTER = 1;
	private MyHandler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.alter_pwd);
		init();
		setListener();
	}

	private void init() {
		et_enter_again = (EditText) findViewById(R.id.et_enter_again);
		et_new_pwd = (EditText) findViewById(R.id.et_new_pwd);
		et_pwd = (EditText) findViewById(R.id.et_pwd);
		btn_save_pwd = (Button) findViewById(R.id.btn_save_pwd);
		editTexts.add(et_enter_again);
		editTexts.add(et_new_pwd);
		editTexts.add(et_pwd);
		// Built only after the fields are looked up, because it receives the filled list.
		editTextWatcher = new EditTextWatcher(editTexts);
		handler = new MyHandler();

	}

	private void setListener() {
		editTextWatcher.setCompleteInfoListener(new EditTextWatcher.CompleInfoInput() {

			@Override
			public void completeProcess() {
				// Button changes are routed through MyHandler messages rather than made directly
				// in the callback.
				handler.sendEmptyMessage(COMPLETE_ENTER);
			}

			@Override
			public void unCompleteProcess() {
				handler.sendEmptyMessage(UN_COMPLETE_ENTER);
			}
		});
		btn_save_pwd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String originPwd = et_pwd.getText().toString().trim();
				// Only the copy in UserData.user_pwd is checked; this step makes no server round
				// trip.
				boolean ret = checkOriginPwd(originPwd);
				if (!ret) {
					ToastUtil.showTextInCenter(AlterPasswordActivity.this, "原密码错误", Toast.LENGTH_SHORT);
				} else {
					String pwd1 = et_new_pwd.getText().toString().trim();
					String pwd2 = et_enter_again.getText().toString().trim();
					// Both entries are trimmed before comparing, so "abc " and "abc" match.
					if (!pwd1.equals(pwd2)) {
						ToastUtil.showTextInCenter(AlterPasswordActivity.this, "两次输入密码不一致", Toast.LENGTH_SHORT);
					} else {
						// 修改密码
						try {
							// If alterPwd throws JSONException, the catch skips both the
							// UserData.user_pwd update and the "saved" toast.
							AccountManager.alterPwd(UserData.user_id, pwd1);
							UserData.user_pwd = pwd1;
							Toast toast = Toast.makeText(AlterPasswordActivity.this, "保存成功", Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

			}

		});

	}

	/**
	 * 检查原密码是否正确
	 */
	private boolean checkOriginPwd(String pwd) {
		// pwd is the receiver and is non-null after trim, so a null UserData.user_pwd simply
		// yields false; the match is case-sensitive.
		if (pwd.equals(UserData.user_pwd)) {
			return true;
		} else {
			return false;
		}

	}

	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case COMPLETE_ENTER:
				// Full white text marks the button as ready; "#88FFFFFF" in the other case is the
				// same white with partial alpha.
				btn_save_pwd.setTextColor(Color.parseColor("#FFFFFF"));
				btn_save_pwd.setEnabled(true);
				btn_save_pwd.setClickable(true);
				break;
			case UN_COMPLETE_ENTER:
				btn_save_pwd.setTextColor(Color.parseColor("#88FFFFFF"));
				btn_save_pwd.setEnabled(true);
				// While input is incomplete the button stays enabled but is not clickable.
				btn_save_pwd.setClickable(false);
				break;
			}

		}
	}
}
