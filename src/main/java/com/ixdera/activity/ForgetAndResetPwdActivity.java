/*
 * Lets a user set a new password for the account whose id arrives in the intent's "u_id" extra. An
 * EditTextWatcher watches both fields and reports complete or incomplete input, which MyHandler
 * turns into the save button's look and clickability. On save, both entries are compared after
 * trimming; if they match, AccountManager.alterPwd gets the user id and password, and a centered
 * toast reports the result.
 */
package com.ixdera.activity;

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

public class ForgetAndResetPwdActivity extends FragmentActivity {
	private Button btn_save_pwd;
	private EditText et_new_pwd, et_enter_again;
	private String user_id;
	private EditTextWatcher editTextWatcher;
	private List<EditText> editTexts = new ArrayList<EditText>();
	private MyHandler handler;
	private final int COMPLETE_ENTER = 0;
	private final int UN_COMPLETE_ENTER = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget_reset_pwd);
		user_id = getIntent().getStringExtra("u_id");
		init();
		setListener();
	}

	/**
	 * Creates the watcher and the handler before setListener registers callbacks that use them.
	 */
	private void init() {
		et_enter_again = (EditText) findViewById(R.id.et_enter_again);
		et_new_pwd = (EditText) findViewById(R.id.et_new_pwd);
		btn_save_pwd = (Button) findViewById(R.id.btn_save_pwd);
		editTexts.add(et_enter_again);
		editTexts.add(et_new_pwd);
		editTextWatcher = new EditTextWatcher(editTexts);
		handler = new MyHandler();
	}

	private void setListener() {
		editTextWatcher.setCompleteInfoListener(new EditTextWatcher.CompleInfoInput() {
			@Override
			public void completeProcess() {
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
				String pwd1 = et_new_pwd.getText().toString().trim();
				String pwd2 = et_enter_again.getText().toString().trim();
				// Mismatched entries only show a toast and send nothing.
				if (!pwd1.equals(pwd2)) {
					ToastUtil.showTextInCenter(
							ForgetAndResetPwdActivity.this, "两次输入密码不一致",
							Toast.LENGTH_SHORT);
				} else {
					try {
						AccountManager.alterPwd(user_id, pwd1);
						// The success toast follows as soon as alterPwd returns without a
						// JSONException.
						Toast toast = Toast.makeText(
								ForgetAndResetPwdActivity.this, "修改成功",
								Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			}
		});
	}

	/**
	 * Applies the watcher's reports on the main thread.
	 */
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case COMPLETE_ENTER:// 输入完成
				btn_save_pwd.setTextColor(Color.parseColor("#FFFFFF"));
				btn_save_pwd.setEnabled(true);
				btn_save_pwd.setClickable(true);
				break;
			case UN_COMPLETE_ENTER:// 未完成输入信息或者输入信息错误
				// Text turns translucent white and the button stays enabled but not clickable, so
				// taps are ignored until input is complete again.
				btn_save_pwd.setTextColor(Color.parseColor("#88FFFFFF"));
				btn_save_pwd.setEnabled(true);
				btn_save_pwd.setClickable(false);
				break;
			default:
				break;
			}
		}
	}
}
