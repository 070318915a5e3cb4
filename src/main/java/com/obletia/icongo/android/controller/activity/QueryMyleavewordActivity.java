/*
 * Search form for the user's own messages. onQueryClick stores the typed title in the Session
 * under mlw_title_search and closes, so the screen that opened it can read that key when it
 * resumes.
 */
package com.obletia.icongo.android.controller.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obletia.icongo.android.util.Session;

// 查询我的留言
public class QueryMyleavewordActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_myleaveword);
		
		TextView title_name = (TextView)super.findViewById(R.id.tv_title_name);
		title_name.setText(R.string.title_search_myleaveword);
	}
	
	public void onQueryClick(View view) {
		EditText etlwTitle = (EditText) findViewById(R.id.et_title_leaveword);
		String titlestr = etlwTitle.getText().toString();
		// The title is stored even when it is empty, so pressing the button always leaves a
		// non-null key behind.
		Session.getSession().put("mlw_title_search", titlestr);
		finish();
	}
	
	public void processData(int reqcommand, Object result) {

	}
}
