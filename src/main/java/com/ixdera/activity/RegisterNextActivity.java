/*
 * Gathers age, sex and province through picker dialogs and sends them as a registration request
 * through LDFConnection. Each row opens a PickerFragment that is built on the first click and
 * reused afterwards; its confirm handler writes the chosen text to a label and to a matching
 * field. The complete button checks that each label has left its placeholder, copies the fields
 * into the static UserData, shows a loading dialog and calls register. RegisterHandler maps the
 * reply code to a message for handler. handler then shows success, closes earlier screens and
 * opens LoginActivity, or dismisses the dialog with a toast.
 */
package com.ixdera.activity;

import IMClient.core.LDFConnection;
import IMClient.core.UserData;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdera.R;
import com.ixdera.Util.AreaUtil;
import com.ixdera.Util.LogUtil;
import com.ixdera.Util.PickerUtil;
import com.ixdera.Util.ToastUtil;
import com.ixdera.fragments.LoadingFragment;
import com.ixdera.fragments.PickerFragment;

import java.nio.channels.SocketChannel;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 完成注册的界面
 */
public class RegisterNextActivity extends FragmentActivity implements
		View.OnClickListener {
	/**
	 * Made anew on each send; handler cases 0, 1 and 6 dismiss it and rely on it having been set.
	 */
	private LoadingFragment registerFragment = null;
	private LinearLayout ll_sex = null;
	private LinearLayout ll_birthday = null;
	private LinearLayout ll_province = null;
	/**
	 * Created on first click and then reused, so the arguments, title and confirm handler are set
	 * only once per picker.
	 */
	private PickerFragment sexPicker;
	private PickerFragment agePicker;
	private PickerFragment provincePicker;
	private TextView tv_sex = null;
	private TextView tv_age = null;
	private TextView tv_province = null;
	private Button btn_complete = null;
	/**
	 * Picker results; each stays null until its confirm handler runs, and initUserData copies them
	 * as they are.
	 */
	private String age;
	private String sex;
	private String province;
	private final int USER_EXIT = 6;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Success: the dialog switches to its success state at once, earlier screens close,
			// and login opens 1000 ms later, so the success view stays for about one second.
			case 1:
				//如果是注册成功
				toggleFragment();
				// 结束前面登录 和注册的页面
				for (int i = 0; i < APPEntryActivity.unFinishActivities.size(); i++) {
					APPEntryActivity.unFinishActivities.get(i).finish();
				}
				postDelayed(new Runnable() {
					@Override
					public void run() {
						registerFragment.dismiss();
						Intent intent = new Intent(RegisterNextActivity.this, LoginActivity.class);
						// user_id and user_pwd are not set in this activity; they carry whatever
						// UserData already holds.
						intent.putExtra("u_id", UserData.user_id);
						intent.putExtra("u_pwd", UserData.user_pwd);
						startActivity(intent);
						finish();
					}
				}, 1000);
				break;
			case 0:
				registerFragment.dismiss();
				ToastUtil.showTextInCenter(RegisterNextActivity.this, "注册失败", Toast.LENGTH_SHORT);
				break;
			case USER_EXIT:
				registerFragment.dismiss();
				ToastUtil.showTextInCenter(RegisterNextActivity.this, "用户已存在", Toast.LENGTH_SHORT);
				break;

			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_next);
		// init() has to come before setListener(), which attaches listeners to the views init()
		// looks up.
		init();
		setListener();
	}

	/**
	 * 初始化
	 */
	private void init() {
		// 初始化控件
		btn_complete = (Button) findViewById(R.id.btn_completeReg);
		ll_birthday = (LinearLayout) findViewById(R.id.ll_birthday);
		ll_province = (LinearLayout) findViewById(R.id.ll_province);
		ll_sex = (LinearLayout) findViewById(R.id.ll_sex);

		tv_age = (TextView) findViewById(R.id.tv_age);
		tv_province = (TextView) findViewById(R.id.tv_province);
		tv_sex = (TextView) findViewById(R.id.tv_sex);
	}

	/**
	 * 事件监听
	 */
	private void setListener() {
		btn_complete.setOnClickListener(this);
		ll_birthday.setOnClickListener(this);
		ll_sex.setOnClickListener(this);
		ll_province.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_province:
			if (provincePicker == null) {
				provincePicker = new PickerFragment();
				Bundle bundleProvince = new Bundle();
				// putStringArrayList takes an ArrayList, hence the cast of the returned list.
				bundleProvince.putStringArrayList("keyDataOne", (ArrayList<String>) AreaUtil.getProvinces());
				provincePicker.setArguments(bundleProvince);
				provincePicker.setTitle("选择地区");
				provincePicker.setConfirmHandler(new PickerFragment.ConfirmHandler() {
					@Override
					public void handler(PickerFragment pickerFragment) {
						String province = pickerFragment.getListViewOneSelected();
						tv_province.setText(province);
						// The local variable shadows the field, so the field is set through
						// RegisterNextActivity.this.
						RegisterNextActivity.this.province = province;
						pickerFragment.dismiss();
					}
				});
			}
			provincePicker.setStyle(DialogFragment.STYLE_NORMAL, R.style.Translucent_Origin);
			provincePicker.show(getSupportFragmentManager(), "province");
			break;
		case R.id.ll_birthday:
			if (agePicker == null) {
				agePicker = new PickerFragment();
				Bundle bundle = new Bundle();
				bundle.putStringArrayList("keyDataOne", (ArrayList<String>) PickerUtil.getList(
						12, 75, null));
				agePicker.setArguments(bundle);
				agePicker.setTitle("选择年龄");
				agePicker.setConfirmHandler(new PickerFragment.ConfirmHandler() {
					@Override
					public void handler(PickerFragment pickerFragment) {
						// age keeps the bare picked text; only the label gets the 岁 suffix, so
						// initUserData sends the value without it.
						age = pickerFragment.getListViewOneSelected();
						tv_age.setText(age + "岁");
						pickerFragment.dismiss();
					}
				});
			}
			// Runs before every show, not only at creation, so each opening sets selection 12
			// again instead of keeping the last choice.
			agePicker.setListViewOneSelected(12);
			agePicker.setStyle(DialogFragment.STYLE_NORMAL, R.style.Translucent_Origin);
			agePicker.show(getSupportFragmentManager(), "birthday");
			break;

		case R.id.ll_sex:
			if (sexPicker == null) {
				sexPicker = new PickerFragment();
				Bundle bundleSex = new Bundle();
				bundleSex.putStringArrayList("keyDataOne", (ArrayList<String>) PickerUtil.getSex());
				sexPicker.setArguments(bundleSex);
				sexPicker.setTitle("选择性别");
				sexPicker.setConfirmHandler(new PickerFragment.ConfirmHandler() {
					@Override
					public void handler(PickerFragment pickerFragment) {
						String sex = pickerFragment.getListViewOneSelected();
						RegisterNextActivity.this.sex = sex;
						tv_sex.setText(sex);
						pickerFragment.dismiss();
					}
				});
			}
			sexPicker.setStyle(DialogFragment.STYLE_NORMAL, R.style.Translucent_Origin);
			sexPicker.show(getSupportFragmentManager(), "province");
			break;

		// 点击完成注册按钮
		case R.id.btn_completeReg:
			// Each label is compared with its placeholder word; while any label still shows its
			// placeholder, nothing is sent.
			if (tv_age.getText().equals("年龄") || tv_province.getText().equals("地区") || tv_sex.getText().equals("性别")) {
				ToastUtil.showTextInCenter(RegisterNextActivity.this, "您还未完成信息填写", Toast.LENGTH_SHORT);
			} else {
				registerFragment = new LoadingFragment();
				registerFragment.setText("正在注册...");
				registerFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Translucent_Origin);
				registerFragment.show(getSupportFragmentManager(), "register");
				try {
					// Fields reach UserData only after the dialog is shown; an exception here or
					// in register becomes message 0.
					initUserData();
					LDFConnection.register(new UserData(), new RegisterHandler());
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(0);
				}
			}
			break;
		}
	}

	/**
	 * 用来转换fragment显示效果
	 */
	private void toggleFragment() {
		// Needs the dialog's views to exist; unlike a delayed switch, it runs as soon as the
		// success message is handled.
		registerFragment.tv_text.setText("注册成功");
		registerFragment.pb_login.setVisibility(View.GONE);
		registerFragment.iv_registerSuccess.setVisibility(View.VISIBLE);
	}

	private void initUserData() {
		// Only age, sex and province are written; every other UserData value is left as it was.
		UserData.user_age = age;
		UserData.user_sex = sex;
		UserData.user_province = province;
	}

	private class RegisterHandler implements IMClient.UserHandler.Handler {
		public void handle(JSONObject data, final SocketChannel socketChannel) {

			try {
				LogUtil.logi("handler--:" + data);
				// A reply without "result" throws JSONException; the catch only logs, so handler
				// gets no message and the dialog remains.
				String result = data.getString("result");
				// "100" is success, "108" an existing user, and any other value is a failure.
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
