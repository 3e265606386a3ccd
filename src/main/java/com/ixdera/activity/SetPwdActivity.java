/*
 * Lets the user set a new password for the account named in the launching intent, then opens the
 * login screen with that account and password filled in. The save button checks the two trimmed
 * entries. A mismatch or an empty entry sends a message to handler, which shows a centred toast.
 * Otherwise a loading dialog is shown and a SetPwdThread is submitted to Client.threadPool. That
 * worker calls AccountManager.alterPwd and then posts back through handler to close the dialog,
 * finish and start LoginActivity.
 */
package com.ixdera.activity;

import IMClient.core.Client;
import IMClient.managers.AccountManager;

import android.content.Intent;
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
import com.ixdera.Util.ToastUtil;
import com.ixdera.fragments.LoadingFragment;

/***
 * 文件描述：设置密码
 *
 */
public class SetPwdActivity extends FragmentActivity{
	private EditText et_newPwd;
	private EditText et_newPwdAgain;
	private Button btn_save_pwd;
	private String account;
	//两次密码输入不符
	private final int SHOW_PWD_NOT_ONE=0;
	//密码不能为空
	private final int SHOW_PWD_NOT_NULL=1;
	private String password=null;
	private LoadingFragment loadingFragment=null;

	@Override
	protected  void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_pwd);
	
		// getStringExtra returns null when the extra is absent, so account is then null for both
		// alterPwd and the login intent.
		account=getIntent().getStringExtra("account");

		init();
		setListener();
	}

	
	private void init(){
		et_newPwd=(EditText) findViewById(R.id.et_newPwd);
		et_newPwdAgain=(EditText) findViewById(R.id.et_newPwdAgain);
		btn_save_pwd=(Button) findViewById(R.id.btn_save_pwd);
	}

	
	private void setListener(){
		btn_save_pwd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				String firstPwd=et_newPwd.getText().toString().trim();
				String secondPwd=et_newPwdAgain.getText().toString().trim();
				
				// Mismatch is tested first, so two empty fields pass it and are caught by the
				// length check; "abc" against "abd" gives the mismatch toast.
				if(!firstPwd.equals(secondPwd)){
					handler.sendEmptyMessage(SHOW_PWD_NOT_ONE);
				}else if(firstPwd.length()==0){
					handler.sendEmptyMessage(SHOW_PWD_NOT_NULL);
				}else{
					loadingFragment=new LoadingFragment();
					loadingFragment.setText("正在保存密码...");
					loadingFragment.setStyle(DialogFragment.STYLE_NORMAL,R.style.Translucent_Origin);
					loadingFragment.show(getSupportFragmentManager(),"setPWd");
					password=firstPwd;
					SetPwdThread setPwdThread=new SetPwdThread(password);
					// SetPwdThread is run by the pool as a Runnable, so its run executes on a pool
					// thread and start is never called.
					Client.threadPool.submit(setPwdThread);
				}
			}
		});
	}
	
	private class SetPwdThread extends Thread{
		private String password=null;
		
		public SetPwdThread(String password){
			this.password=password;
		}
		
		@Override
		public void run(){
			try {
				AccountManager.alterPwd(account, password);
				// The one-second pause keeps the loading dialog visible for at least that long
				// after alterPwd returns.
				Thread.sleep(1000);
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				// The finally block runs whether alterPwd returned or threw, so the dialog is
				// always dismissed and login is always opened; posting through handler moves this
				// UI work off the pool thread.
				handler.post(new Runnable(){
					@Override
					public void run(){
						loadingFragment.dismiss();
						finish();
						Intent intent=new Intent(SetPwdActivity.this,LoginActivity.class);
						intent.putExtra("u_id", account);
						// This password is the worker's own field, which shadows the activity's
						// field of the same name.
						intent.putExtra("u_pwd", password);
						startActivity(intent);
					}
				});
			}
			
		}
	}
	
	/**
	 * Shows the toast for each validation code from the click listener; other message codes are
	 * ignored.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch (msg.what) {
				case SHOW_PWD_NOT_ONE:
					ToastUtil.showTextInCenter(SetPwdActivity.this,"两次输入的密码不同",Toast.LENGTH_SHORT);
					break;
				case SHOW_PWD_NOT_NULL:
					ToastUtil.showTextInCenter(SetPwdActivity.this,"密码不能为空",Toast.LENGTH_SHORT);
					break;
			}
		}
	};
}
