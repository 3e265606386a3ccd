/*
 * Shows a dialog with a title, one text box and confirm/cancel buttons, and hands the trimmed
 * input to a ConfirmHandler. setTitile and setHint only store values that onCreateView applies
 * after inflating, so they take effect only if called before the view is created. Confirm rejects
 * blank input with a centered toast and keeps the dialog open; otherwise it dismisses first and
 * then passes the text and this fragment to the handler, if one is set.
 */
package com.ixdera.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdera.R;
import com.ixdera.Util.ToastUtil;
import com.ixdera.activity.APPEntryActivity;

/**
 * 编辑fragment,提供一个可编辑框
 */
public class EditFragment extends DialogFragment {
	private View root = null;
	private TextView tv_title;
	private EditText et_edit;
	private Button btn_confirm, btn_cancel;
	private ConfirmHandler confirmHandler;
	private String hint,title;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.edit_fragment, container,
				false);
		this.init();
		this.setListener();
		
		if(title!=null){
			tv_title.setText(title);
		}
		if(hint!=null){
			et_edit.setHint(hint);
		}
		return root;
	} 
 
 
	private void init() {
		tv_title = (TextView) root.findViewById(R.id.tv_title);
		 et_edit = (EditText) root.findViewById(R.id.et_edit);
		btn_confirm = (Button) root.findViewById(R.id.btn_confirm);
		btn_cancel = (Button) root.findViewById(R.id.btn_cancel);
	}
	
	/**<p>描述:设置可编辑框提示语
	 * 返回值:无
	 */
	public void setHint(String text){
		hint = text;
	}
	
	/**<p>描述:设置标题
	 * 返回值:无
	 */
	public void setTitile(String title){
		this.title = title;
	}
	
	private void setListener() {
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		btn_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimming makes whitespace-only input count as empty. Example: "  " becomes ""
				// and is rejected by the length check.
				String content = et_edit.getText().toString().trim();
				if(content.length()==0){
					ToastUtil.showTextInCenter(APPEntryActivity.applicationContext, "内容不能为空", Toast.LENGTH_SHORT);
				}else{
					dismiss();
					if(confirmHandler !=null){
						confirmHandler.handle(content,EditFragment.this);
					}
				}
			}
		});
	}
	
	/**<p>描述:回调类
	 */
	public interface ConfirmHandler {
		/**
		 * Receives non-empty trimmed text and the fragment, which has already been dismissed.
		 */
		public void handle(String content,EditFragment editFragment);
	}
	
	/**<p>描述:点击确定按钮后的操作
	 * 返回值:无
	 */
	public void setComfirmHandler(ConfirmHandler confirmHandler){
		this.confirmHandler = confirmHandler;
	}
	
	
}
