/*
 * Binds a game account to the current user. The user picks a server from LOLUtil.getAllLOLServer
 * in a PickerFragment and types a game id. Complete writes both into the user's JSON in
 * UsersInformation.user_infos and passes it to GetGameInfoUtil.initUserInfo. Its callback treats a
 * usable "level" as proof the account exists; it then stores server and id in UserData, sends them
 * and the score through RequestManager, and signals handler to toast, finish and refresh
 * MainPage4. Otherwise handler shows the "not found" toast.
 */
package com.ixdera.activity;

import IMClient.core.UserData;
import IMClient.managers.RequestManager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdera.R;
import com.ixdera.Util.GetGameInfoUtil;
import com.ixdera.Util.LOLUtil;
import com.ixdera.Util.LogUtil;
import com.ixdera.Util.ToastUtil;
import com.ixdera.application.UsersInformation;
import com.ixdera.fragments.LoadingFragment;
import com.ixdera.fragments.MainPage4;
import com.ixdera.fragments.PickerFragment;

import java.nio.channels.SocketChannel;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * 文件描述：编辑游戏资料
 *
 */
public class SettingGameInfoActivity extends FragmentActivity implements View.OnClickListener{
	private EditText et_gameId;
	private TextView tv_server;
	private Button btn_complete;

	/**
	 * Message codes sent from the lookup callback to handler.
	 */
	private final int BAND_FAIL=1;
	private final int BAND_SUCCESS=0;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_game_info);
		
		init();
		setListener();
	}
	
	private void setListener(){
		tv_server.setOnClickListener(this);
		btn_complete.setOnClickListener(this);
	}

	private void init(){
		et_gameId=(EditText) findViewById(R.id.et_gameId);
		tv_server=(TextView) findViewById(R.id.tv_server);
		btn_complete=(Button) findViewById(R.id.btn_complete);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_server:
				final PickerFragment serverPicker=new PickerFragment();
				Bundle bundle=new Bundle();
				// The cast needs getAllLOLServer to return an ArrayList; the picker reads its list
				// under "keyDataOne".
				bundle.putStringArrayList("keyDataOne", (ArrayList<String>) LOLUtil.getAllLOLServer());
				serverPicker.setArguments(bundle);
				serverPicker.setTitle("选择");
				serverPicker.setConfirmHandler(new PickerFragment.ConfirmHandler() {
					@Override
					public void handler(PickerFragment pickerFragment) {
						// The picked server becomes tv_server's text, which Complete later reads
						// back as the server to bind.
						String server=pickerFragment.getListViewOneSelected();
						tv_server.setText(server);
						pickerFragment.dismiss();
					}
				});
				serverPicker.setStyle(DialogFragment.STYLE_NORMAL,R.style.Translucent_Origin);
				serverPicker.show(getSupportFragmentManager(),"server");
				break;
			case R.id.btn_complete:
				final LoadingFragment bandingFragment=new LoadingFragment();
				bandingFragment.setText("正在绑定...");
				bandingFragment.setStyle(DialogFragment.STYLE_NORMAL,R.style.Translucent_Origin);
				bandingFragment.show(getSupportFragmentManager(),"band");
				try {
					final String server=tv_server.getText().toString().trim();
					final String gameId=et_gameId.getText().toString().trim();
					// server and gameId go into the shared user JSON before the lookup, so they
					// remain there even when the lookup fails.
					JSONObject jsonObject=UsersInformation.user_infos.get(UserData.user_id);
					jsonObject.put("server",server);
					jsonObject.put("gameId",gameId);
					GetGameInfoUtil.initUserInfo(UserData.user_id,jsonObject,new IMClient.UserHandler.Handler() {
						@Override
						public void handle(JSONObject jsonObject, SocketChannel socketChannel) {
							// The dialog is closed before the level is checked, so it disappears
							// on success, on failure and when reading "level" throws.
							bandingFragment.dismiss();
							try {
								String level=UsersInformation.user_infos.get(UserData.user_id).getString("level");
								// An empty level or "无" means no account was found and gives
								// BAND_FAIL. A missing "level" key throws JSONException, so
								// neither toast is shown.
								if(level!=null&&!level.equals("")&&!level.equals("无")){
									handler.sendEmptyMessage(BAND_SUCCESS);
									UserData.server=server;
									UserData.gameId=gameId;
									//发送个人信息
									RequestManager.setGameInfo(gameId, server);
									//发送自己的段位
									RequestManager.setScore(UserData.user_id);
								}else{
									handler.sendEmptyMessage(BAND_FAIL);
								}
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
		}
	}

	
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch (msg.what) {
				case BAND_SUCCESS:
					ToastUtil.showTextInCenter(SettingGameInfoActivity.this,"绑定资料成功", Toast.LENGTH_SHORT);
					// The activity finishes before the static MainPage4.initValues refreshes the
					// profile page from the updated data.
					finish();
					try {
						MainPage4.initValues();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case BAND_FAIL:
					LogUtil.logi("sadf");
					ToastUtil.showTextInCenter(SettingGameInfoActivity.this,"您输入的帐号不存在", Toast.LENGTH_SHORT);
					LogUtil.logi("sadf");
					break;
			}
		}	
	};
}
