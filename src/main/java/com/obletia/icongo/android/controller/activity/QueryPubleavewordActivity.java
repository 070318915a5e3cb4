/*
 * Search form for the public message board. It reuses the own-messages search layout and only
 * changes the title. onQueryClick leaves the typed title under publw_title_search, which
 * PubLeaveWordsActivity.onResume reads and then removes.
 */
package com.obletia.icongo.android.controller.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obletia.icongo.android.util.Session;

// 公共留言查询
public class QueryPubleavewordActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_myleaveword);
		
		TextView title_name = (TextView)super.findViewById(R.id.tv_title_name);
		title_name.setText("公共留言查询");
	}
	
	public void onQueryClick(View view) {
		EditText etlwTitle = (EditText) findViewById(R.id.et_title_leaveword);
		String titlestr = etlwTitle.getText().toString();
		// An empty title is still stored, so returning through this button always triggers a new
		// query for command 22000.
		Session.getSession().put("publw_title_search", titlestr);
		
		finish();
	}
	
	public void processData(int reqcommand, Object result) {

	}
}
