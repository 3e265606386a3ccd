/*
 * Lets the user enter a short self-introduction of at most 40 characters, submits it through
 * AccountManager.setInstruction and then closes the screen.
 */
package com.ixdera.activity;

import IMClient.managers.AccountManager;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ixdera.R;
import com.ixdera.Util.ToastUtil;

import org.json.JSONException;

public class SetInstructionActivity extends FragmentActivity implements View.OnClickListener{

	private Button btn_save;
	private EditText et_instruction;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.instruction);
		init();
		setListener();
	}
	private void init() {
		btn_save = (Button)findViewById(R.id.btn_save);
		et_instruction = (EditText)findViewById(R.id.et_instruction);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_save:
			String text = et_instruction.getText().toString().trim();
			// The limit counts characters after trimming, so exactly 40 is accepted, and an empty
			// text passes as well.
			if(text.length()>40){
				ToastUtil.showTextInCenter(this, "输入的字数不得大于40个字", Toast.LENGTH_SHORT);
				break;
			}
			try {
				AccountManager.setInstruction(text);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The toast and finish follow whether or not the call threw, since the catch only
			// prints the exception.
			ToastUtil.showTextInCenter(this, "提交成功", Toast.LENGTH_SHORT);
			finish();
			break;
		}
		
	}
	private void setListener() {
		btn_save.setOnClickListener(this);
	}
}
