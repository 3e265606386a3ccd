/*
 * Settings screen whose rows all route through the one onClick: an invitation on/off toggle,
 * friend management, instructions, password change, a version check and an exit dialog. The
 * toggle's label follows the "openOrCloseInvite" string in the current user's JSON in
 * UsersInformation.user_infos: initValues reads it, and onClick sends the new state through
 * RequestManager and writes it back. The version check compares AppManager.version's "versionName"
 * with the installed one. On a difference it shows a VersionCheckFragment carrying
 * HasVersionConfirmHandler, which downloads the APK on a Client.threadPool thread, reports
 * progress in a status notification and then opens the package installer.
 */
package com.ixdera.activity;

import IMClient.core.Client;
import IMClient.core.UserData;
import IMClient.managers.RequestManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdera.R;
import com.ixdera.Util.AppUtil;
import com.ixdera.Util.LogUtil;
import com.ixdera.Util.StreamUtil;
import com.ixdera.application.AppManager;
import com.ixdera.application.UsersInformation;
import com.ixdera.fragments.ExitFragment;
import com.ixdera.fragments.VersionCheckFragment;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends FragmentActivity implements View.OnClickListener{
	private TextView tv_decline_toggle;
	private RelativeLayout rl_kaiheisay;
	private RelativeLayout rl_manage_fiends;
	private RelativeLayout rl_checkVersion;
	private RelativeLayout rl_alter_pwd;
	private TextView btn_exitApp;
	/**
	 * These three are static and shared by every instance, so the static showStatusProgressBar can
	 * reach them from the download thread.
	 */
	private static Notification notification;
	private static NotificationCompat.Builder builder;
	private static NotificationManager notificationManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		
		// Assigned here because showStatusProgressBar depends on it; that method needs a
		// SettingActivity to have been created first.
		notificationManager=(NotificationManager) APPEntryActivity.applicationContext.getSystemService(NOTIFICATION_SERVICE);
		init();
		initValues();
		setListener();
	}
	
	private void init(){
		tv_decline_toggle=(TextView) findViewById(R.id.tv_decline_toggle);
		rl_kaiheisay=(RelativeLayout) findViewById(R.id.rl_kaiheisay);
		rl_manage_fiends=(RelativeLayout) findViewById(R.id.rl_manage_fiends);
		rl_checkVersion=(RelativeLayout) findViewById(R.id.rl_checkVersion);
		rl_alter_pwd=(RelativeLayout) findViewById(R.id.rl_alter_pwd);
		btn_exitApp=(TextView) findViewById(R.id.btn_exitApp);
	}
	
	private void setListener(){
		tv_decline_toggle.setOnClickListener(this);
		rl_kaiheisay.setOnClickListener(this);
		rl_manage_fiends.setOnClickListener(this);
		rl_checkVersion.setOnClickListener(this);
		rl_alter_pwd.setOnClickListener(this);
		btn_exitApp.setOnClickListener(this);
	}
	
	/**
	 * 初始化值
	 */
	private void initValues(){
		JSONObject infoJson=UsersInformation.user_infos.get(UserData.user_id);
		// A missing or JSON-null key counts as invitations open, so the label offers "关闭".
		if(infoJson.isNull("openOrCloseInvite")){//代表开启状态
			tv_decline_toggle.setText("关闭");
		}else{
			String closeOrOpenInvite= null;
			try {
				closeOrOpenInvite = infoJson.getString("openOrCloseInvite");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Only the exact string "true" keeps the "关闭" label; any other stored value shows
			// "开启".
			if(closeOrOpenInvite.equals("true")){
				tv_decline_toggle.setText("关闭");
			}else{
				tv_decline_toggle.setText("开启");
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			//拒绝邀请的开关（这里要改变文字）
			case R.id.tv_decline_toggle:
				try {
					// The label names the action on offer: "关闭" means invitations are open, so a
					// click sends false, stores "false" and flips the label to "开启", and the
					// reverse on the other branch.
					if(tv_decline_toggle.getText().equals("关闭")){
						RequestManager.setopenOrCloseInvite(false);
						// The stored copy is updated too, so initValues shows the same state the
						// next time this screen opens.
						UsersInformation.user_infos.get(UserData.user_id).put("openOrCloseInvite", "false");
						tv_decline_toggle.setText("开启");
					}else{
						RequestManager.setopenOrCloseInvite(true);
						UsersInformation.user_infos.get(UserData.user_id).put("openOrCloseInvite", "true");
						tv_decline_toggle.setText("关闭");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				break;
			case R.id.rl_manage_fiends:
				Intent manageFriendIntent=new Intent(SettingActivity.this,ManageFriendActivity.class);
				startActivity(manageFriendIntent);
				break;
			case R.id.rl_kaiheisay:
				Intent instructionIntent=new Intent(SettingActivity.this,SetInstructionActivity.class);
				startActivity(instructionIntent);
				break;
			case R.id.rl_alter_pwd:
				 Intent intent = new Intent(SettingActivity.this, AlterPasswordActivity.class);
	             startActivity(intent);
				break;
			//检测版本
			case R.id.rl_checkVersion:
				String versionName=null;
				try {
					versionName = AppManager.version.getString("versionName");
				} catch (JSONException e3) {
					e3.printStackTrace();
				}
				String installedVersionName = AppUtil.getVersionName(APPEntryActivity.applicationContext);
				LogUtil.logi("sversionName:"+installedVersionName);
				// Any difference triggers the prompt, not just a newer server version: server
				// "1.2" against installed "1.3" still offers a download. If versionName could not
				// be read it stays null and "already latest" is shown.
				if(versionName!=null&&!versionName.equals(installedVersionName)){
					showVersionCheckFragment(new HasVersionConfirmHandler(),"有新版本"+versionName+",点击确定下载最新版本");
				}else{
					showVersionCheckFragment(null,"已是最新版本");
				}
				
				break;
			case R.id.btn_exitApp:
				ExitFragment exitFragment=new ExitFragment();
				exitFragment.setStyle(DialogFragment.STYLE_NORMAL,R.style.Translucent_Origin);
				exitFragment.show(getSupportFragmentManager(),"exit");
				break;
		}
	}
	
	/**
	 * The text is passed under "content" in the arguments bundle; a null handler is passed for the
	 * "already latest" dialog.
	 */
	private void showVersionCheckFragment(VersionCheckFragment.ConfirmHandler confirmHandler,String content){
		VersionCheckFragment versionCheckFragment=new VersionCheckFragment();
		Bundle bundle=new Bundle();
		bundle.putString("content", content);
		versionCheckFragment.setArguments(bundle);
		versionCheckFragment.setConfirmHandler(confirmHandler);
		versionCheckFragment.setStyle(DialogFragment.STYLE_NORMAL,R.style.Translucent_Origin);
		versionCheckFragment.show(getSupportFragmentManager(),"check'");
	}
	
	private class HasVersionConfirmHandler implements VersionCheckFragment.ConfirmHandler{
		@Override
		public void handle() {
			
			try {
				final String versionName = AppManager.version.getString("versionName");
				final String downloadSite = AppManager.version.getString("downloadSite");
				// The APK path must resolve, after canonicalisation, into the same folder as
				// AppManager.apkPath; a versionName holding "../" would land elsewhere, so the
				// handler returns without downloading.
				if(!isInApkFolder(getApkDownloadPath(versionName))){
					LogUtil.logi("下载失败");
					return;
				}
				Thread downloadThread=new Thread(){
					// current is the last reported progress threshold and moves in steps of 5,
					// independent of the actual percentage.
					int current=0;
					@Override
					public void run(){
						boolean downloaded= StreamUtil.downloadFile(downloadSite,getApkDownloadPath(versionName), new StreamUtil.DownloadMonitor() {
							
							@Override
							public void downlaod(int total, int downloadSize,boolean fail,String failContent) {
								// Worked case: total 2,000,000 and downloadSize 500,000 give 0.25,
								// so download is 25.
								float progress=downloadSize/(float)total;
								int download=(int) (progress*100);
								LogUtil.logi("download:"+download);
								// The notification updates only while the percentage is more than
								// 5 above current. After a jump from 0 to 40, current rises by
								// only 5 per callback, so later callbacks keep posting until it
								// catches up. 100 always posts.
								if(download-current>5){
									showStatusProgressBar(download,fail,failContent);
									current=current+5;
								}else if(download==100){
									showStatusProgressBar(download,fail,failContent);
								}
							}
						});
						
						if(downloaded==true){
							LogUtil.logi("下载成功");
							LogUtil.logi("AppManager.apkPath:"+AppManager.apkPath);
							// The installer is started from the download thread once downloadFile
							// reports success.
							startInstallActivity(getApkDownloadPath(versionName));
						}else{
							LogUtil.logi("下载失败");
						}
					}
				};
				File file=new File(getApkDownloadPath(versionName));
				// A file already at the path is reused as is and sent straight to the installer.
				if(!file.exists()){//文件不存在时下载，已下载好就直接安装
					Client.threadPool.submit(downloadThread);
				}else{
					startInstallActivity(getApkDownloadPath(versionName));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}


		}
	}
	/**
	 * Every outcome is shown in one notification. A failure shows failContent. 100 shows a full
	 * bar marked complete. Anything else shows the bar at progress.
	 */
	public static void showStatusProgressBar(int progress,boolean fail,String failContent){
		builder = new NotificationCompat.Builder(APPEntryActivity.applicationContext);
		builder.setContentTitle("当前进度:" + progress + "%").setSmallIcon(R.mipmap.kaihei128).setDefaults(16);
		if(fail==true){
			notification =builder.setTicker("下载失败").setContentText(failContent).build();
		}else{
			if (progress == 100) {
				notification = builder.setProgress(100, 100, false).setTicker("下载完成").build();
			} else {
				notification = builder.setProgress(100, progress, false).setTicker("正在下载新版本").build();
			}
		}
		// The fixed id 8 makes each call replace the same notification rather than add a new one.
		notificationManager.notify(8, notification);

		
	}
	
	/**
	 * 获得下载的文件名字
	 */
	private String getApkDownloadPath(String newVersion){
		// Worked case: apkPath "/d/app" and version "2.0" give "/d/app~2.0.apk".
		return AppManager.apkPath+"~"+newVersion+".apk";
	}
	
	private boolean isInApkFolder(String path){
		try {
			// base is the folder that holds AppManager.apkPath+"~". Each side is null only when
			// its path has no parent, and two nulls count as a match.
			File base=new File(AppManager.apkPath+"~").getCanonicalFile().getParentFile();
			File parent=new File(path).getCanonicalFile().getParentFile();
			return base==null?parent==null:base.equals(parent);
		} catch (IOException e) {
			// A path that cannot be canonicalised is treated as outside the folder, so no download
			// starts.
			return false;
		}
	}
	
	//开始安装应用程序
	private void startInstallActivity(String apkPath){
		File apkFile = new File(apkPath);
		Intent install = new Intent();
		// The installer is launched in a new task.
		install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		install.setAction(Intent.ACTION_VIEW);
		// A file URI with the APK MIME type lets the system package installer handle this intent.
		install.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		startActivity(install);
	}
}
