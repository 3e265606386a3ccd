/*
 * Entry screen that starts the client's worker pool, submits a server connection task to it, and
 * chooses the next screen once the connection is made. The connect thread reports its outcome to
 * the main-thread handler as a message code. On success, the saved login file is read and either
 * an automatic login is sent through LDFConnection or the login screen is opened. The static
 * fields filled here (context, asset manager, screen heights, startWin) are shared with other
 * activities; AdActivity, for example, reads startWin. Client.initThreadPool runs before
 * connToServer and startThread because both submit work to Client.threadPool.
 */
package com.ixdera.activity;

import IMClient.MsgDispatcher.OutMsgQueueHandler;
import IMClient.core.Client;
import IMClient.core.LDFConnection;
import IMClient.core.UserData;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.ixdera.R;
import com.ixdera.Util.DeviceInfo;
import com.ixdera.Util.FileUtil;
import com.ixdera.Util.LogUtil;
import com.ixdera.Util.NetUtil;
import com.ixdera.Util.ScreenUtil;
import com.ixdera.Util.ToastUtil;
import com.ixdera.application.AppManager;
import com.ixdera.chatMessage.MessageRecoder;
import com.ixdera.chatMessage.OutChatMsgQueueHandler;
import com.ixdera.queue.GetThumbnailQueueHandler;

import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class APPEntryActivity extends FragmentActivity {
	public static FragmentActivity applicationContext = null;// 上下文
	public static AssetManager assetManager = null;
	public static int statusHeight = 0;// 状态栏的高度
	public static int contentHeight = 0;// 所有Activity所在的高度,只用于获理status bar的高度后的Window所在的高度
	protected static List<Activity> unFinishActivities = new ArrayList<Activity>();
	/**
	 * True only after an automatic login succeeds in LoginHandler, and reset to false by
	 * startLoginActivity; AdActivity reads it to choose between WinMainActivity and LoginActivity.
	 */
	public static boolean startWin = false;
	private static final int CONNECTION_SUCCESS = 0;// 连接上服务器
	private static final int CONNECTION_FAILED_NO_NET = 1;// 连接服务器失败，无网络
	private static final int CONNECTION_FAILED_SERVER_REFUSE = 2;// 连接服务器失败，服务器拒绝
	private static final int LOGINFailed = 3;// 登录失败
	@SuppressLint("HandlerLeak")
	private Handler handle = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CONNECTION_SUCCESS: // 连接
				startLoginActivityOrMainActivity();
				break;

			case CONNECTION_FAILED_NO_NET:

				ToastUtil.showTextInCenter(APPEntryActivity.this, "连接失败，请检查您的网络", Toast.LENGTH_SHORT);
				break;
			case CONNECTION_FAILED_SERVER_REFUSE:
				ToastUtil.showTextInCenter(APPEntryActivity.this, "服务器无法连接", Toast.LENGTH_SHORT);
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.app_entry);
		// Has to run before connToServer and startThread, which both hand work to
		// Client.threadPool.
		Client.initThreadPool();// 初始化Client的线程池
		initApplication();
		connToServer();// 连接到服务器
		applicationContext = this;

		assetManager = applicationContext.getResources().getAssets(); // 获取assets对象
		initVariables();
		startThread();
	}

	/**
	 * 在线程池中开启各个守护类服务
	 */
	private void startThread() {
		// A fresh set of four queue workers is created on each onCreate and handed to the pool; no
		// reference to them is kept here.
		OutMsgQueueHandler outMsgQueueHandler = new OutMsgQueueHandler();
		GetThumbnailQueueHandler downloadThumbnailThread = new GetThumbnailQueueHandler();
		OutChatMsgQueueHandler chatMsgQueueHandler = new OutChatMsgQueueHandler();
		MessageRecoder messageRecoder = new MessageRecoder();
		Client.threadPool.submit(messageRecoder);
		Client.threadPool.submit(outMsgQueueHandler); // 发送请求到server端
		Client.threadPool.submit(downloadThumbnailThread); // 下载Thumbnail线程
		Client.threadPool.submit(chatMsgQueueHandler); // 聊天消息发送线程
	}

	private void initVariables() {
		statusHeight = ScreenUtil.getStatusHeight(this);
		// Window height left below the status bar, e.g. a DeviceInfo.sHeight of 1920 with a status
		// bar of 72 gives 1848.
		contentHeight = DeviceInfo.sHeight - statusHeight;
	}

	/**
	 * 初始化Application
	 */
	private void initApplication() {
		AppManager.initializeApp(this);
	}

	/**
	 * 连接服务器
	 */
	public void connToServer() {
		ConnectToServerThread connecToServerThread = new ConnectToServerThread();
		Client.threadPool.submit(connecToServerThread);
	}

	/**
	 * 连接服务器成功，开启登录activity或主Activity
	 */
	private void startLoginActivityOrMainActivity() {
		LogUtil.logi("startLoginActivityOrMainActivity");
		// The saved login info is parsed as a JSON object with string fields autoLogin, u_id and
		// u_pwd; a null or empty read goes straight to the login screen.
		String json = FileUtil.readFile(AppManager.loginInfoPath);
		if (json != null && json.length() > 0) {
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(json);
				// autoLogin is compared as the string "true"; a missing key throws JSONException,
				// which is caught and also leads to the login screen.
				if (jsonObject.getString("autoLogin").equals("true")) {
					String u_id = jsonObject.getString("u_id");
					String u_pwd = jsonObject.getString("u_pwd");
					// The answer arrives later in LoginHandler, which opens either the main window
					// or the login screen.
					LDFConnection.login(u_id, u_pwd, new LoginHandler());
				} else {
					startLoginActivity();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				startLoginActivity();
			}

		} else {
			startLoginActivity();
		}
	}

	@SuppressWarnings("rawtypes")
	private void startLoginActivity() {
		// Clearing startWin marks the session as not logged in for AdActivity; finish removes this
		// entry screen so Back does not return to it.
		startWin = false;
		Intent intent = new Intent(APPEntryActivity.this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * 连接服务器，并把结果发给handle
	 */
	private class ConnectToServerThread extends Thread {
		@Override
		public void run() {
			boolean concRet;
			// On failure, NetUtil.isConnected separates "no network" from "server refused", so the
			// user sees the matching toast.
			concRet = LDFConnection.getConnection();

			if (!concRet) {
				boolean ret = NetUtil.isConnected(APPEntryActivity.this);
				if (!ret) {
					APPEntryActivity.this.handle.sendEmptyMessage(CONNECTION_FAILED_NO_NET);
				} else {
					APPEntryActivity.this.handle.sendEmptyMessage(CONNECTION_FAILED_SERVER_REFUSE);
				}
			} else {
				APPEntryActivity.this.handle.sendEmptyMessage(CONNECTION_SUCCESS);
			}

		}
	}

	/**
	 * 登录
	 */
	private class LoginHandler implements IMClient.UserHandler.Handler {
		@SuppressWarnings("rawtypes")
		@Override
		public void handle(JSONObject jsonObject, SocketChannel s) {
			try {
				// A result of "100" counts as success and any other value opens the login screen;
				// a JSONException (missing result or login_info) is only printed, so no screen is
				// opened.
				final String result = jsonObject.getString("result");
				if (result.equals("100")) {
					// 成功
					JSONObject userInfo = jsonObject.getJSONObject("login_info");
					String u_id = userInfo.getString("u_id");
					String u_pwd = userInfo.getString("u_pwd");
					// Fills UserData from the server's login_info, which is why UserData.user_id
					// can be logged right after.
					LoginActivity.initUserData(u_id, u_pwd, userInfo, null);
					LogUtil.logi("UserData.user_id:" + UserData.user_id);
					// Set before WinMainActivity is started so AdActivity sees the logged-in
					// state.
					startWin = true;
					Intent intent = new Intent(APPEntryActivity.this, WinMainActivity.class);
					APPEntryActivity.this.startActivity(intent);
					APPEntryActivity.this.finish();
				} else {
					// 失败
					startLoginActivity();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}
}
