/*
 * Offers three actions in a dialog (choose a photo, take one with the camera, cancel) and forwards
 * the tapped action to a PictureSelector callback. preset must be called before any tap, because
 * onClick casts the stored object at click time. The title is also taken from preset and applied
 * when the view is created.
 */
package com.ixdera.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdera.R;

public class PictureSelectFragment extends DialogFragment implements View.OnClickListener{
	private TextView tv_photo;
	private TextView tv_camera;
	private TextView tv_cancle;
	private TextView tv_title;
	private View root;
	private Object object;
	private PictureSelectFragment pictureSelectFragment;
	private String title = null;
	private Fragment fragment;
	/**
	 * The callback is kept as Object and cast only on click, so an object that does not implement
	 * PictureSelector fails there.
	 */
	public void preset(Object object,String title){
		this.object = object;
		// This is the reference handed to the callbacks, so they can dismiss this dialog.
		pictureSelectFragment = this;
		this.title = title;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.picture_select_way, container, false);
		init();
		setListener();
		tv_title.setText(title);
		return root;
	}
	
	private void init(){
		tv_photo = (TextView) root.findViewById(R.id.tv_photo);
		tv_camera = (TextView) root.findViewById(R.id.tv_camera);
		tv_cancle = (TextView) root.findViewById(R.id.tv_cancel);
		tv_title = (TextView)  root.findViewById(R.id.tv_title);
	}
	
	@Override
	public void onClick(View v) {
		// The cast runs on every click, before the id is checked.
		PictureSelector pictureSelector = (PictureSelector) object;
		switch (v.getId()) {
		case R.id.tv_cancel:
			pictureSelector.cancel(pictureSelectFragment);
			break;
		case R.id.tv_photo:
			pictureSelector.openPhoto(pictureSelectFragment);
			break;
		case R.id.tv_camera:
			pictureSelector.openCamera(pictureSelectFragment);
			break;
		default:
			break;
		}
		
	}
	
	private void setListener(){
		tv_photo.setOnClickListener(this);
		tv_camera.setOnClickListener(this);
		tv_cancle.setOnClickListener(this);
	}
	
	public interface PictureSelector{
		void openPhoto(PictureSelectFragment fragment);
		void openCamera(PictureSelectFragment fragment);
		void cancel(PictureSelectFragment fragment);
	}
}
