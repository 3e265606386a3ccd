/*
 * Menu screen with two rows, each opening a list: the requirement row starts MyRequirementActivity
 * and the exchange row starts MyExchangeActivity. init binds both rows, and setListener routes
 * their clicks to the single onClick.
 */
package com.ixdera.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixdera.R;

public class MyReleaseActivity extends FragmentActivity implements
		View.OnClickListener {
	private RelativeLayout rl_my_exchange, rl_my_requirement;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_release);
		init();
		setListener();
	}

	private void init() {
		this.rl_my_requirement = (RelativeLayout) findViewById(R.id.rl_my_requirement);
		this.rl_my_exchange = (RelativeLayout) findViewById(R.id.rl_my_exchange);
	}

	private void setListener() {
		this.rl_my_exchange.setOnClickListener(this);
		this.rl_my_requirement.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Rows are told apart by view id; any other id does nothing.
		switch (v.getId()) {
		case R.id.rl_my_requirement:
			Intent myRequireIntent = new Intent(this,
					MyRequirementActivity.class);
			startActivity(myRequireIntent);
			break;
		case R.id.rl_my_exchange:
			Intent myExchangeIntent = new Intent(this,
					MyExchangeActivity.class);
			startActivity(myExchangeIntent);
			break;
		}
	}
}
