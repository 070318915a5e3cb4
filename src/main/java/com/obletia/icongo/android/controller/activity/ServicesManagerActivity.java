/*
 * Uses one layout for two menus: it hides the group that the "type" extra doesn't ask for and sets
 * the title to match. "CLOUD_SERVICE" never shows this screen at all. The buttons only start other
 * screens; the profile dialog is told what to change through an int extra.
 */
package com.obletia.icongo.android.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Entry list for one main navigation menu, chosen by the String extra "type": "CLOUD_MANAGE"
 * (my aircons, shared users) or "CLOUD_USERCENTER" (change phone, password or email).
 * "CLOUD_SERVICE" opens the service grid and closes this screen.
 */
public class ServicesManagerActivity extends BaseActivity {

	@Override
	public void processData(int cmdReq, Object obj) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String type = getIntent().getStringExtra("type");
		// finish runs right after the start, so back from the service grid skips this screen.
		if ("CLOUD_SERVICE".equals(type)) {
			startActivity(new Intent(this, CloudServicesActivity.class));
			finish();
			return;
		}

		setContentView(R.layout.services_manager);
		TextView title = (TextView) findViewById(R.id.tv_title_name);
		// Any type other than "CLOUD_USERCENTER", including a missing extra, shows the management
		// group.
		if ("CLOUD_USERCENTER".equals(type)) {
			title.setText("用户中心");
			findViewById(R.id.lay_manage).setVisibility(View.GONE);
		} else {
			title.setText("空调管理");
			findViewById(R.id.lay_usercenter).setVisibility(View.GONE);
		}
	}

	public void onMyAirconClick(View v) {
		startActivity(new Intent(this, AirCondManageInfoActivity.class));
	}

	public void onShareUserClick(View v) {
		startActivity(new Intent(this, AirCondManageAssignActivity.class));
	}

	// CloudUserProfileDialog reads the int extra "type": 1 phone, 2 password, 3 email.
	private void startProfile(int type) {
		// The dialog's int extra has the same key as this screen's String extra, "type", but a
		// different value type.
		Intent intent = new Intent(this, CloudUserProfileDialog.class);
		intent.putExtra("type", type);
		startActivity(intent);
	}

	public void onChangePhoneClick(View v) {
		startProfile(1);
	}

	public void onChangePwdClick(View v) {
		startProfile(2);
	}

	public void onChangeEmailClick(View v) {
		startProfile(3);
	}
}
