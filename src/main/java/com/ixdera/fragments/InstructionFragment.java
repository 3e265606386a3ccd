/*
 * Shows a dialog with a fixed title and text about publishing, built from the notification layout.
 * The dialog dismisses itself when the close text is tapped.
 */
package com.ixdera.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdera.R;

/**
 * 发布需求的说明，点关闭消失
 */
public class InstructionFragment extends DialogFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the dialog fragment attaches the returned view itself.
		View root = inflater.inflate(R.layout.notification, container, false);
		((TextView) root.findViewById(R.id.tv_title)).setText("发布说明");
		((TextView) root.findViewById(R.id.tv_content)).setText(
				"选择需求类型并填写内容，可以要求区服、段位、性别，也可以写附加要求，最多附上四张图片。发布后其他玩家在该类需求中可以看到并评论。");
		root.findViewById(R.id.tv_close).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return root;
	}
}
