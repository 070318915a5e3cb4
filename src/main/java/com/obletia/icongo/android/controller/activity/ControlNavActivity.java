/*
 * A menu screen that starts one control screen per button and sends no requests of its own.
 */
package com.obletia.icongo.android.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Hub of the control screens, opened from the main navigation's control menu. Each screen works
 * on APP's currently selected aircon, so none of them needs an extra.
 */
public class ControlNavActivity extends BaseActivity {

	/**
	 * Empty, because this screen never sends a command and so no reply reaches it.
	 */
	@Override
	public void processData(int cmdReq, Object obj) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.control_nav);
	}

	/**
	 * The click methods are bound from the control_nav layout; their names must match it.
	 */
	public void onControlClick(View v) {
		startActivity(new Intent(this, CloudControlActivity.class));
	}

	public void onAdaptClick(View v) {
		startActivity(new Intent(this, CloudAdaptActivity.class));
	}

	public void onSleepClick(View v) {
		startActivity(new Intent(this, SleepSettingActivity.class));
	}

	public void onDiagnosisClick(View v) {
		startActivity(new Intent(this, CloudDiagnosisActivity.class));
	}

	public void onUpdateClick(View v) {
		startActivity(new Intent(this, CloudUpdateActivity.class));
	}
}
