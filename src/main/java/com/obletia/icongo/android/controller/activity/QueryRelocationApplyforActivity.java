/*
 * Search form for relocation records, with a two-entry completion spinner plus registration number
 * and location fields. onQueryClick copies all three into the Session and sets qma_opt to query,
 * then finishes. It uses the qma_regnum, qma_location and qma_opt keys that the maintenance and
 * repairs query forms also write. onCreate also runs a DES round trip on a fixed sample and logs
 * the output.
 */
package com.obletia.icongo.android.controller.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.obletia.icongo.android.util.DES;
import com.obletia.icongo.android.util.Session;

import java.util.ArrayList;
import java.util.List;

public class QueryRelocationApplyforActivity extends BaseActivity{

	/**
	 * Spinner entries in display order: index 0 is 未完成 (not completed) and index 1 is 已完成
	 * (completed). onQueryClick stores that index as status.
	 */
	private List<CharSequence> dataStatus = new ArrayList<CharSequence>();
	private ArrayAdapter<CharSequence> adapteStatus = null;
	
	/**
	 * Selection events are ignored. The current choice is read directly from the spinner when the
	 * query button is pressed.
	 */
	private AdapterView.OnItemSelectedListener SpinnerListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	
	/**
	 * Finds the spinner by id, sets its prompt, and binds the given list through a standard
	 * spinner adapter with a drop-down layout. It returns that adapter.
	 */
	private ArrayAdapter<CharSequence> addSpinner(int vresid, int promptId, List<CharSequence> objects) {
		Spinner spi = (Spinner) super.findViewById(vresid);
		spi.setPromptId(promptId);
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item,
				objects);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spi.setAdapter(adapter);
		spi.setOnItemSelectedListener(SpinnerListener);
		return adapter;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_query_relocation_record);
		
		TextView title_name = (TextView)super.findViewById(R.id.tv_title_name);
		title_name.setText(R.string.title_search_relocation);
		
		dataStatus.add("未完成"); 
		dataStatus.add("已完成");
		adapteStatus  = addSpinner(R.id.sele_complete_state, R.string.name_complete_state, dataStatus);
		
		String strText   = "12345678";
		String strKey    = "KEY45678";
		// Passes the fixed sample to DES.encryptDES, feeds the output to DES.decryptDES with the
		// same key, and logs both. Any exception is printed, and activity creation continues.
		try {
			String encodeText = null;
			encodeText = DES.encryptDES(strText, strKey);
			String decodeText = DES.decryptDES(encodeText, strKey);
			
			Log.i("DES encode text is ", encodeText);
			Log.i("DES encode text is ", decodeText);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void onQueryClick(View view) {
		EditText et_regnum = (EditText) findViewById(R.id.et_regnum);
		String regnum = et_regnum.getText().toString();
		
		Spinner sele_complete_state = (Spinner) super.findViewById(R.id.sele_complete_state);
		// Stores the position, not the label, so 0 means the first entry and 1 the second. With
		// nothing selected the spinner reports AdapterView.INVALID_POSITION (-1).
		int status = sele_complete_state.getSelectedItemPosition();
		
		EditText et_location = (EditText) findViewById(R.id.et_location);
		String location = et_location.getText().toString();
		
		Session.getSession().put("qma_regnum", regnum);
		Session.getSession().put("qma_location", location);
		// status is put in as an int, unlike the string values beside it.
		Session.getSession().put("status", status);
		Session.getSession().put("qma_opt", "query");
		
		finish();
	}
	
	public void processData(int reqcommand, Object result) {

	}
}
