/*
 * Lets the user edit one preference string: onCreate fills the text field from the "settings"
 * preferences, and the layout's save button calls onSaveClick, which stores the trimmed text under
 * the same key and closes the screen.
 */
package com.obletia.icongo.android.controller.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Sets the cloud server's address. It is kept in SharedPreferences "settings" under "url", which
 * APP.InitHttp() reads when the login page resumes.
 */
public class SetUrlActivity extends BaseActivity {
	private EditText et_url;

	@Override
	public void processData(int cmdReq, Object obj) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_url);

		et_url = (EditText) findViewById(R.id.et_url);
		// An empty default shows a blank field when nothing was ever saved.
		SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
		et_url.setText(settings.getString("url", ""));
	}

	public void onSaveClick(View v) {
		SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
		// commit writes synchronously, so the value is stored before finish returns to the
		// previous screen.
		settings.edit().putString("url", et_url.getText().toString().trim()).commit();
		finish();
	}
}
