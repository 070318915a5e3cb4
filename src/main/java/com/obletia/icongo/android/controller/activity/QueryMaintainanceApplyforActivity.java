/*
 * Collects a registration number and a location and passes them back through the shared Session
 * rather than an intent result. onQueryClick stores them under qma_regnum and qma_location, sets
 * qma_opt to query, and finishes, so the calling screen reads these keys when it comes back.
 */
package com.obletia.icongo.android.controller.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obletia.icongo.android.util.Session;

public class QueryMaintainanceApplyforActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_query_maintainance_record);
		
		TextView title_name = (TextView)super.findViewById(R.id.tv_title_name);
		title_name.setText(R.string.title_search_maintainance);
	}
	
	public void onQueryClick(View view) {
		EditText et_regnum = (EditText) findViewById(R.id.et_regnum);
		String regnum = et_regnum.getText().toString();
		
		EditText et_location = (EditText) findViewById(R.id.et_location);
		String location = et_location.getText().toString();
		
		// The values are stored even when the fields are empty, so an empty string reaches the
		// caller rather than a missing key.
		Session.getSession().put("qma_regnum", regnum);
		Session.getSession().put("qma_location", location);
		Session.getSession().put("qma_opt", "query");
		
		finish();
	}
	
	public void processData(int reqcommand, Object result) {

	}
}
