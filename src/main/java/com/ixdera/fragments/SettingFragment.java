/*
 * Shows a search-settings dialog with four rows: server, sex, rank and level. Tapping a row opens
 * a one-list PickerFragment, and its confirm writes the picked text into that row. The confirm
 * button reads all four texts and passes them to the target fragment, which must implement
 * SettingConfirm. preset records the activity and target, and init reads both again from the
 * framework so they hold after the dialog is recreated.
 */
package com.ixdera.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdera.R;
import com.ixdera.Util.LOLUtil;
import com.ixdera.Util.PickerUtil;

import java.util.ArrayList;
import java.util.List;

public class SettingFragment extends DialogFragment implements View.OnClickListener{
	private View root;
	private LinearLayout ll_server;
	private LinearLayout ll_sex;
	private LinearLayout ll_rank;
	private LinearLayout ll_level;
	private TextView tv_server;
	private TextView tv_sex;
	private TextView tv_rank;
	private TextView tv_level;
	private Button btn_confirm;
	private FragmentActivity fragmentActivity = null;
	private Fragment fragment = null;
	private static boolean isFirst = true;
	public void preset(FragmentActivity fragmentActivity,Fragment fragment){
		this.fragmentActivity = fragmentActivity;
		this.fragment = fragment;
		// Kept by the fragment manager, so a dialog the system recreates still finds its caller.
		setTargetFragment(fragment, 0);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.search_setting, container, false);
		init();
		return root;
	}
	
	private void init(){
		// These values replace those from preset with the live activity and the stored target.
		fragmentActivity = getActivity();
		fragment = getTargetFragment();
		ll_server = (LinearLayout) root.findViewById(R.id.ll_server);
		ll_sex = (LinearLayout) root.findViewById(R.id.ll_sex);
		ll_rank = (LinearLayout) root.findViewById(R.id.ll_rank);
		ll_level = (LinearLayout) root.findViewById(R.id.ll_level);
		
		tv_server = (TextView) root.findViewById(R.id.tv_server);
		tv_sex = (TextView) root.findViewById(R.id.tv_sex);
		tv_rank = (TextView) root.findViewById(R.id.tv_rank);
		tv_level = (TextView) root.findViewById(R.id.tv_level);
		
		btn_confirm = (Button) root.findViewById(R.id.btn_confirm);
		
		setListener();
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_server:
			// Each tap builds a new picker. Its handler reads list one, writes the text into the
			// row and dismisses the picker.
			final PickerFragment serverPickerFragment = new PickerFragment();
			serverPickerFragment.setConfirmHandler(new PickerFragment.ConfirmHandler() {
				
				@Override
				public void handler(PickerFragment pickerFragment) {
					String server = pickerFragment.getListViewOneSelected();
					tv_server.setText(server);
					serverPickerFragment.dismiss();
				}
			});
			showPickerFragment(serverPickerFragment,LOLUtil.getAllLOLServer());
			break;
		case R.id.ll_sex:
			final PickerFragment sexPickerFragment = new PickerFragment();
			sexPickerFragment.setConfirmHandler(new PickerFragment.ConfirmHandler() {
				
				@Override
				public void handler(PickerFragment pickerFragment) {
					String sex = pickerFragment.getListViewOneSelected();
					tv_sex.setText(sex);
					sexPickerFragment.dismiss();
				}
			});
			showPickerFragment(sexPickerFragment,PickerUtil.getSex());
			
			
			break;
		case R.id.ll_rank:
			final PickerFragment rankPickerFragment = new PickerFragment();
			rankPickerFragment.setConfirmHandler(new PickerFragment.ConfirmHandler() {
				
				@Override
				public void handler(PickerFragment pickerFragment) {
					String rank = pickerFragment.getListViewOneSelected();
					tv_rank.setText(rank);
					rankPickerFragment.dismiss();
				}
			});
			showPickerFragment(rankPickerFragment,LOLUtil.getAllRanks());
			break;
		case R.id.ll_level:
			final PickerFragment levelPickerFragment = new PickerFragment();
			levelPickerFragment.setConfirmHandler(new PickerFragment.ConfirmHandler() {
				
				@Override
				public void handler(PickerFragment pickerFragment) {
					String level = pickerFragment.getListViewOneSelected();
					tv_level.setText(level);
					// Any level other than exactly "30级" resets the rank text to "无".
					if(!level.equals("30级")){
						tv_rank.setText("无");
					}
					levelPickerFragment.dismiss();
				}
			});
			showPickerFragment(levelPickerFragment,LOLUtil.getAllLevel());
			break;
		case R.id.btn_confirm:
			String server = tv_server.getText().toString();
			String rank = tv_rank.getText().toString();
			String level = tv_level.getText().toString();
			String sex = tv_sex.getText().toString();
			// The target must implement SettingConfirm, or this cast throws. The dialog is passed
			// along so the receiver can dismiss it.
			SettingConfirm settingConfirm = (SettingConfirm) fragment;
			settingConfirm.confirm(server, rank, level, sex,SettingFragment.this);
			break;
		default:
			break;
		}
		
	}
	
	public interface SettingConfirm{
		void confirm(String server,String rank,String level,String sex,DialogFragment dialog);
	}

	public void setListener(){
		ll_server.setOnClickListener(this);
		ll_rank.setOnClickListener(this);
		ll_level.setOnClickListener(this);
		ll_sex.setOnClickListener(this);
		btn_confirm.setOnClickListener(this);
	}
	
	/**
	 * Puts one to three lists into the picker's arguments; data[0] is always required. Each list
	 * is cast to ArrayList, so callers must pass ArrayList instances. With one list, only
	 * keyDataOne is set and the picker shows a single column.
	 */
	private void showPickerFragment(PickerFragment pickerFragment,List<String> ...data){
		Bundle bundle = new Bundle();
		bundle.putStringArrayList(PickerFragment.keyDataOne, (ArrayList<String>) data[0]);
		switch (data.length) {
		case 2:
			bundle.putStringArrayList(PickerFragment.keyDataTwo, (ArrayList<String>) data[1]);
			break;
		case 3:
			bundle.putStringArrayList(PickerFragment.keyDataTwo, (ArrayList<String>) data[1]);
			bundle.putStringArrayList(PickerFragment.keyDataThree, (ArrayList<String>) data[2]);
			break;
		default:
			break;
		}
		pickerFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Translucent_Origin);
		// Arguments must be set before show, because PickerFragment reads them in onCreateView.
		pickerFragment.setArguments(bundle);
		pickerFragment.show(fragmentActivity.getSupportFragmentManager(), "picker");
	}
	
}
