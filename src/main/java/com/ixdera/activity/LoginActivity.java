/*
 * Drives sign-in: it prefills credentials from the saved login file or from launch extras, keeps
 * the login button enabled only while both fields hold text, and sends the credentials to the
 * server on a pool thread. LoginHandler receives the reply. On success it saves the credentials,
 * and it loads the profile into the static UserData, AppManager and UsersInformation stores
 * through initUserData. It then opens the main screen and finishes this activity and every
 * activity queued in APPEntryActivity.unFinishActivities. UI changes requested from other threads
 * go through the handle Handler as message codes.
 */
package com.ixdera.activity;

import IMClient.core.Client;
import IMClient.core.LDFConnection;
import IMClient.core.UserData;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdera.R;
import com.ixdera.Util.FileUtil;
import com.ixdera.Util.FragmentUtil;
import com.ixdera.Util.GenericUtil;
import com.ixdera.Util.GetGameInfoUtil;
import com.ixdera.Util.LogUtil;
import com.ixdera.application.AppManager;
import com.ixdera.application.AsteriskPasswordTransformationMethod;
import com.ixdera.application.UsersInformation;
import com.ixdera.customView.SizeChangedListenerLinear;
import com.ixdera.fragments.LoadingFragment;
import com.ixdera.interfaceImpleter.EditTextWatcher;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录界面
 */
@SuppressLint("WorldReadableFiles")
public class LoginActivity extends FragmentActivity implements View.OnClickListener
{
	private EditText et_user_id;
	private EditText et_password;
	private ImageView iv_look_pwd;
	private Button btn_login;
	private TextView tv_register;
	private TextView tv_oneRegister;
	private TextView tv_forgetPWD;
	public static final String keyboardTag = "keyboardTag";
	private LayoutInflater inflater;
	public static boolean isUp = false;
	public static int upHeight = 0;
	public static int location = 0;
	private Bitmap bitmapEnableLookPWd;
	private Bitmap bitmapUnEnableLookPWd;
	/**
	 * Message codes dispatched by handle; the two button codes come from the text watcher's
	 * completeness callbacks.
	 */
	private final int LOGINSUCCESS = 3;
	private final int LOGINFailed = 4;
	private final int CHANGE_BUTTON_NORMAL = 102;
	private final int UN_CHANGE_BUTTON_NORMAL = 103;
	/**
	 * Set in init; used to build intents from the inner handler classes.
	 */
	private Activity context;
	/**
	 * Created on each login tap and dismissed by handle when either reply code arrives.
	 */
	private LoadingFragment loginFragment;
	private SizeChangedListenerLinear ll_container;
	private EditTextWatcher editTextWatcher;
	/**
	 * Holds both input fields in the order addToList adds them; EditTextWatcher is built over this
	 * list.
	 */
	private List<EditText> editTexts = new ArrayList<EditText>();
	private AsteriskPasswordTransformationMethod asteriskPasswordTransformationMethod;
	private Tencent mTencent;
	private Button btn_qqlogin, btn_qqshare;
	BaseUiListener baseUiListener;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		
		// Creates the QQ SDK client with the fixed id argument; the login button below starts its
		// login with scope "all" and reports to BaseUiListener, which only logs the outcome.
		mTencent = Tencent.createInstance("222222", getApplicationContext());
		btn_qqlogin = (Button) findViewById(R.id.btn_qqlogin);
		btn_qqshare = (Button) findViewById(R.id.btn_qqshare);
		baseUiListener = new BaseUiListener();

		btn_qqshare.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			}
		});

		btn_qqlogin.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mTencent.login(LoginActivity.this, "all", baseUiListener);
			}
		});

		// Order matters: views must be found before addToList puts them in the list, the list must
		// be filled before init builds the watcher over it, and the watcher must exist before
		// setListener attaches its callback.
		iniFindViewById();
		addToList();
		init();
		setListener();

		// Any failure while reading the saved login file is swallowed, and the fields stay as the
		// layout set them.
		try
		{
			autoInputUserInfo();
		} catch (Exception e)
		{
		}

		// Runs after the file prefill, so an id and password passed in the launching intent
		// replace the saved ones.
		setLoginAccountAndPwd();
		// Runs last, so the button state is computed from text already filled in by the two steps
		// above.
		initViewStatus();
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only logs the result code.
		LogUtil.logi("resultCode:"+resultCode);
	}
	private void initViewStatus()
	{
		bitmapEnableLookPWd = BitmapFactory.decodeResource(getResources(), R.mipmap.enable_look_pwd);
		bitmapUnEnableLookPWd = BitmapFactory.decodeResource(getResources(), R.mipmap.unenable_look_pwd);

		asteriskPasswordTransformationMethod = new AsteriskPasswordTransformationMethod();
		et_password.setTransformationMethod(asteriskPasswordTransformationMethod);

		// Enabled only when both fields are non-empty, which matches what the watcher reports
		// later.
		if (et_password.getText().toString().length() > 0 && et_user_id.getText().toString().length() > 0)
		{
			setBtnEnabled();
		} else
			setBtnUnEnabled();
	}

	private void setBtnUnEnabled()
	{
		// ARGB with alpha 0x88 gives semi-transparent white text for the disabled look.
		btn_login.setTextColor(Color.parseColor("#88FFFFFF"));
		btn_login.setClickable(false);
		btn_login.setEnabled(false);
	}

	private void setBtnEnabled()
	{
		btn_login.setTextColor(Color.parseColor("#FFFFFF"));
		btn_login.setClickable(true);
		btn_login.setEnabled(true);

	}

	public void init()
	{
		// Not clickable until initViewStatus or the watcher enables it.
		btn_login.setClickable(false);
		context = this;
		inflater = LayoutInflater.from(this);
		editTextWatcher = new EditTextWatcher(editTexts);
	}

	public void addToList()
	{
		editTexts.add(et_password);
		editTexts.add(et_user_id);
	}

	public void iniFindViewById()
	{
		btn_login = (Button) findViewById(R.id.btn_login);
		et_user_id = (EditText) findViewById(R.id.et_phoneNumber);
		et_password = (EditText) findViewById(R.id.et_password);
		tv_forgetPWD = (TextView) findViewById(R.id.tv_forgetPWD);
		tv_register = (TextView) findViewById(R.id.tv_register);
		ll_container = (SizeChangedListenerLinear) findViewById(R.id.ll_container);
		tv_oneRegister = (TextView) findViewById(R.id.tv_one_register);
		iv_look_pwd = (ImageView) findViewById(R.id.iv_look_pwd);
	}

	public void loginToServer()
	{
		Thread login = new Thread()
		{
			public void run()
			{
				LogUtil.logi("login");
				// Reads the trimmed fields and stores them in the static UserData before the
				// server call; the reply is delivered to a new LoginHandler.
				String user_id = et_user_id.getText().toString().trim();
				String password = et_password.getText().toString().trim();
				UserData.user_id = user_id;
				UserData.user_pwd = password;
				try
				{
					// 登录到服务端
					LDFConnection.login(user_id, password, new LoginHandler());
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		};
		// The network login runs on the shared Client pool, off the UI thread.
		Client.threadPool.submit(login);
	}

	/**
	 * Overwrites the login file with u_id, u_pwd and an autoLogin flag stored as the string "true"
	 * or "false"; for example ("a", "b", true) writes u_id "a", u_pwd "b" and autoLogin "true".
	 * autoInputUserInfo reads back only u_id and u_pwd.
	 */
	public static void saveLoginInfo(String user_id, String user_pwd, boolean autoLogin) throws JSONException
	{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("u_id", user_id);
		jsonObject.put("u_pwd", user_pwd);
		if (autoLogin)
			jsonObject.put("autoLogin", "true");
		else
			jsonObject.put("autoLogin", "false");
		FileUtil.writeFile(jsonObject.toString(), AppManager.loginInfoPath);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.iv_look_pwd:
			// Only an input type equal to exactly TYPE_CLASS_TEXT counts as visible; any other
			// value, including combined password flags, takes the reveal branch, so each tap flips
			// between the two states set below.
			int inputType = et_password.getInputType();
			// 看到密码
			if (inputType == InputType.TYPE_CLASS_TEXT)
			{
				// 设置不可见
				et_password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
				// The asterisk method masks the text, and the icon shows the hidden state.
				et_password.setTransformationMethod(asteriskPasswordTransformationMethod);
				iv_look_pwd.setImageBitmap(bitmapUnEnableLookPWd);
			} else
			{// 不可看到密码
				et_password.setInputType(InputType.TYPE_CLASS_TEXT);
				et_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				iv_look_pwd.setImageBitmap(bitmapEnableLookPWd);
			}
			break;
		case R.id.btn_login:
			// The loading dialog is shown before the login starts, so handle has a dialog to
			// dismiss when either reply code arrives.
			loginFragment = new LoadingFragment();
			loginFragment.setText("正在登录...");

			loginFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Translucent_Origin);
			loginFragment.show(getSupportFragmentManager(), "LoginFragment");

			loginToServer();

			break;
		case R.id.tv_register:
			Intent intent = new Intent(context, RegisterActivity.class);
			startActivity(intent);
			// Queued so that a later successful login finishes this screen along with the others.
			APPEntryActivity.unFinishActivities.add(this);
			break;
		case R.id.tv_one_register:
			LogUtil.logi("一键注册");

			// Registers the ids testuser1 through testuser100, each with password test, setting
			// the static UserData id and password before each register call; each reply goes to
			// its own RegisterHandler.
			for (int i = 1; i < 101; i++)
			{
				UserData.user_id = "testuser" + i;
				UserData.user_pwd = "test";
				try
				{
					LDFConnection.register(new UserData(), new RegisterHandler());
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			break;
		case R.id.tv_forgetPWD:
			// Queued before the recovery screen starts, so that a successful login later finishes
			// this screen too.
			APPEntryActivity.unFinishActivities.add(this);
			Intent forgetPwdIntent = new Intent(this, ForgetPwdActivity.class);
			startActivity(forgetPwdIntent);
			break;
		}
	}

	// 注册结果的异步处理
	public class RegisterHandler implements IMClient.UserHandler.Handler
	{
		@Override
		public void handle(JSONObject jsonObject, SocketChannel socketChannel)
		{
			try
			{
				// Reads the result field; a reply without it is caught and printed.
				jsonObject.getString("result").equals("100");
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	// 登录结果的异步处理，成功后跳到主界面
	public class LoginHandler implements IMClient.UserHandler.Handler
	{
		@Override
		public void handle(JSONObject jsonObject, SocketChannel socketChannel)
		{
			try
			{
				// Result "100" is the only success case; any other value is treated as rejected
				// credentials.
				if (jsonObject.getString("result").equals("100"))
				{
					JSONObject user_info = jsonObject.getJSONObject("login_info");
					String user_id = user_info.getString("u_id");
					String user_pwd = user_info.getString("u_pwd");
					// Saved with autoLogin true, using the id and password returned in login_info
					// rather than the typed ones.
					saveLoginInfo(user_id, user_pwd, true);
					initUserData(user_id, user_pwd, user_info, null);
					LogUtil.logi("UserData.user_id:" + UserData.user_id);
					// Posted so that the dialog is dismissed on handle's thread, the one that
					// created this activity.
					handle.sendEmptyMessage(LOGINSUCCESS);
					// 跳到主界面
					Intent winMain = new Intent(context, WinMainActivity.class);
					startActivity(winMain);
					finish();
					// Finishes every activity that the register and recovery paths queued, so back
					// navigation cannot return to them.
					for (int i = 0; i < APPEntryActivity.unFinishActivities.size(); i++)
					{
						APPEntryActivity.unFinishActivities.get(i).finish();
					}
				} else
				{
					handle.sendEmptyMessage(LOGINFailed);
					LogUtil.logi("PhoneNumber:" + UserData.user_id);
					// Deleting the saved file stops the next launch from prefilling credentials
					// the server rejected.
					FileUtil.deleteFile(AppManager.loginInfoPath);
				}
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handle = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case LOGINSUCCESS:
				loginFragment.dismiss();
				break;
			case LOGINFailed:
				FragmentUtil.showNotification(LoginActivity.this, "登录失败", "用户名或密码错误");
				// Clears the password so the user has to type it again.
				et_password.setText("");
				loginFragment.dismiss();
				break;

			// 使登入按钮处于可用状态
			case CHANGE_BUTTON_NORMAL:
				setBtnEnabled();
				break;

			// 使登入按钮处于一般状态
			case UN_CHANGE_BUTTON_NORMAL:
				setBtnUnEnabled();
				break;
			}
		};
	};

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Frees the bitmaps decoded in initViewStatus.
		bitmapUnEnableLookPWd.recycle();
		bitmapEnableLookPWd.recycle();
	}

	public void setListener()
	{
		tv_oneRegister.setOnClickListener(this);
		btn_login.setOnClickListener(this);
		tv_register.setOnClickListener(this);
		iv_look_pwd.setOnClickListener(this);
		tv_forgetPWD.setOnClickListener(this);
		// The watcher reports whether every listed field is filled, and each report is posted as a
		// button-state message instead of changing the button directly.
		editTextWatcher.setCompleteInfoListener(new EditTextWatcher.CompleInfoInput()
		{
			@Override
			public void unCompleteProcess()
			{
				handle.sendEmptyMessage(UN_CHANGE_BUTTON_NORMAL);
			}

			@Override
			public void completeProcess()
			{
				handle.sendEmptyMessage(CHANGE_BUTTON_NORMAL);
			}
		});
	}

	public void autoInputUserInfo()
	{
		String json = FileUtil.readFile(AppManager.loginInfoPath);
		// A missing or empty file clears both fields; unparsable JSON is printed and leaves the
		// fields unchanged.
		if (json != null && json.length() > 0)
		{
			try
			{
				JSONObject jsonObject = new JSONObject(json);
				String user_id = jsonObject.getString("u_id");
				String user_pwd = jsonObject.getString("u_pwd");
				et_user_id.setText(user_id);
				et_password.setText(user_pwd);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		} else
		{
			et_user_id.setText("");
			et_password.setText("");
		}
	}

	public void setLoginAccountAndPwd()
	{
		Intent intent = getIntent();
		String user_id = intent.getStringExtra("u_id");
		String pwd = intent.getStringExtra("u_pwd");
		// Applied only when the intent carries u_id; the password extra is used as given.
		if (user_id != null)
		{
			et_user_id.setText(user_id);
			et_password.setText(pwd);
		}
	}

	/**
	 * 初始化配置信息
	 * 
	 * @param user_id
	 * @param jsonObject
	 * @throws JSONException
	 */
	public static void initUserData(String user_id, String pwd, JSONObject jsonObject, IMClient.UserHandler.Handler handler)
			throws JSONException
	{
		// Copies the id, password and sex into the static UserData; u_sex is required, and a
		// missing one throws before the lists below are updated.
		UserData.user_id = user_id;
		UserData.user_pwd = pwd;
		UserData.user_sex = jsonObject.getString("u_sex");
		JSONArray newFriends = new JSONArray();
		String user_idFriend;
		// Friend ids arrive as a JSON array string, and each id is kept only when
		// GenericUtil.isExist reports it absent from the array built so far; an absent or null
		// friends field yields an empty array.
		if (jsonObject.isNull("friends"))
		{
			UserData.friends = newFriends;
		} else
		{
			String user_friends = jsonObject.getString("friends");
			JSONArray jsonAttention = new JSONArray(user_friends);

			for (int i = 0; i < jsonAttention.length(); i++) // 得到更新好友信息
			{
				user_idFriend = jsonAttention.getString(i);
				boolean exist = GenericUtil.isExist(newFriends, user_idFriend);
				if (!exist)
					newFriends.put(user_idFriend);
			}
			UserData.friends = newFriends;
		}

		JSONArray newInvite = new JSONArray();
		// Invites follow the same rule; the raw array is assigned first and then replaced by the
		// filtered one.
		if (jsonObject.isNull("invites"))
		{
			UserData.invites = new JSONArray();
		} else
		{
			String user_invite = jsonObject.getString("invites");
			JSONArray jsonInvites = new JSONArray(user_invite);
			UserData.invites = jsonInvites;
			for (int i = 0; i < jsonInvites.length(); i++) // 去重邀请信息
			{
				user_idFriend = jsonInvites.getString(i);
				boolean exist = GenericUtil.isExist(newInvite, user_idFriend);
				if (!exist)
					newInvite.put(user_idFriend);
			}
			UserData.invites = newInvite;
		}

		// A missing thumbnail is written back into jsonObject as "false", so the copy stored in
		// user_infos below carries it too.
		if (jsonObject.isNull("thumbnail"))
		{
			UserData.thumbnail = "false"; // "false" --缩略图没有更新 "true" --更新了
			jsonObject.put("thumbnail", "false");
		} else
			UserData.thumbnail = jsonObject.getString("thumbnail");

		// The version field is a JSON object encoded as a string; when it is absent, an empty
		// object is used.
		if (jsonObject.isNull("version"))
		{
			AppManager.version = new JSONObject();
		} else
		{
			String version = jsonObject.getString("version");
			AppManager.version = new JSONObject(version);
		}

		// notification keeps its previous value when the field is absent.
		if (!jsonObject.isNull("notification"))
			AppManager.notification = jsonObject.getString("notification");

		// Stores the caller's jsonObject itself, including the thumbnail default added above,
		// keyed by user id.
		UsersInformation.user_infos.put(UserData.user_id, jsonObject);

		// When gameId is present, server and instruction are also required, and a missing one
		// throws JSONException.
		if (!jsonObject.isNull("gameId"))
		{
			UserData.gameId = jsonObject.getString("gameId");
			UserData.server = jsonObject.getString("server");
			UserData.instruction = jsonObject.getString("instruction");

			// 获取游戏信息，失败时重试
			try
			{
				// Up to three attempts: the second runs only if the first throws, the third only
				// if the second does, and an exception from the third propagates to the caller.
				GetGameInfoUtil.initUserInfoNoThread(UserData.user_id, jsonObject, null, 2000);
			} catch (Exception e)
			{
				try
				{
					GetGameInfoUtil.initUserInfoNoThread(UserData.user_id, jsonObject, null, 2000);
				} catch (Exception E)
				{
					GetGameInfoUtil.initUserInfoNoThread(UserData.user_id, jsonObject, null, 2000);
					E.printStackTrace();
				}
				e.printStackTrace();
			}
		}
	}

	/**
	 * 自定义监听器实现IUiListener接口后，需要实现的3个方法
	 * <p>
	 * onComplete完成 onError错误 onCancel取消
	 */
	private class BaseUiListener implements IUiListener
	{
		@Override
		public void onComplete(Object response)
		{
			// Only logs success; the response object is not read.
			LogUtil.logi("登录成功");
		}

		protected void doComplete(JSONObject values)
		{
			
		}

		@Override
		public void onError(UiError e)
		{
			LogUtil.logi("登录失败");
		}

		@Override
		public void onCancel()
		{
			LogUtil.logi("登录取消");
		}
	}
}
