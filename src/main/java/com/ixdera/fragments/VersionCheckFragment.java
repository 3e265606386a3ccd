/*
 * Shows the text from the "content" argument in a dialog with cancel and confirm buttons. Both
 * buttons dismiss the dialog, and confirm then calls the optional ConfirmHandler. A caller must
 * set the arguments before showing it, and set the handler if it wants confirm to do anything
 * beyond closing.
 */
package com.ixdera.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixdera.R;

public class VersionCheckFragment extends DialogFragment {
	private View root;
	private Button btn_confirm;
	private Button btn_cancel;
	private TextView tv_content;
	private String content = null;
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Requires an arguments bundle; a missing "content" key just leaves the text empty.
		Bundle bundle = getArguments();
		content = bundle.getString("content");
		root = inflater.inflate(R.layout.version_check, container, false);
		init();
		setListener();
		tv_content.setText(content);
		return root;
	}
	
	private void init(){
		tv_content = (TextView) root.findViewById(R.id.tv_content);
		btn_cancel = (Button) root.findViewById(R.id.btn_cancel);
		btn_confirm = (Button) root.findViewById(R.id.btn_confirm);
	}
	
	private void setListener(){
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				VersionCheckFragment.this.dismiss();
			}
		});
		
		btn_confirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dismiss is requested before the handler runs, so the handler should not rely
				// on this dialog still being shown.
				VersionCheckFragment.this.dismiss();
				if (confirmHandler != null) {
					confirmHandler.handle();
				}
			}
		});
	}
	
	public interface ConfirmHandler{
		void handle();
	}
	
	/**
	 * Plain field, not stored in the arguments; when it is null, confirm only closes the dialog.
	 */
	private ConfirmHandler confirmHandler;
	
	public void setConfirmHandler(ConfirmHandler confirmHandler) {
		this.confirmHandler = confirmHandler;
	}
}
