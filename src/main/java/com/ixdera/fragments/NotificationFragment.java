/*
 * Shows a dialog with a title, a body text and a close view that dismisses the dialog when tapped.
 * The text is handed in through setTitleAndContent and copied into the views when the view is
 * created.
 */
package com.ixdera.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdera.R;

public class NotificationFragment extends DialogFragment {
	private View root;
	private TextView tv_close, tv_content, tv_title;
	private String title, content;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.notification, container, false);
		init();
		setListener();
		return root;
	}

	/**
	 * Call this before the dialog's view is created. init copies the values into the TextViews
	 * only once, so later calls don't change a dialog already on screen.
	 */
	public void setTitleAndContent(String title, String content) {
		this.title = title;
		this.content = content;
	}
	
	private void init() {
		tv_close = (TextView) root.findViewById(R.id.tv_close);
		tv_content = (TextView) root.findViewById(R.id.tv_content);
		tv_title = (TextView) root.findViewById(R.id.tv_title);
		// A title or content left unset is null here, and the TextView then shows no text.
		tv_title.setText(title);
		tv_content.setText(content);
	}

	private void setListener() {
		tv_close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
