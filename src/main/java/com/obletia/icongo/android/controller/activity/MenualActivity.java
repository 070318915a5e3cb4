/*
 * Only inflates activity_menual; it sends nothing to the cloud.
 */
package com.obletia.icongo.android.controller.activity;

import android.os.Bundle;

/**
 * Static screen: a title bar with the return button and the screen's name. No requests.
 */
public class MenualActivity extends BaseActivity {

	/**
	 * No command is sent, so this is never called with data.
	 */
	@Override
	public void processData(int cmdReq, Object obj) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menual);
	}
}
