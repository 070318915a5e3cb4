/*
 * Search form for repair requests, built the same way as the relocation form: a two-entry
 * completion spinner plus registration number and location fields. onQueryClick writes qma_regnum,
 * qma_location, an integer status and qma_opt set to query into the Session, then finishes. The
 * caller reads these values when it resumes. onCreate also forces the spinner to its first entry.
 */
package com.obletia.icongo.android.controller.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.obletia.icongo.android.util.Session;

import java.util.ArrayList;
import java.util.List;

public class QueryRepairsApplyforActivity extends BaseActivity{

	/**
	 * Index 0 means not completed and index 1 means completed. onQueryClick stores this index as
	 * status.
	 */
	private List<CharSequence> dataStatus = new ArrayList<CharSequence>();
	private ArrayAdapter<CharSequence> adapteStatus = null;
	
	/**
	 * Selection events are ignored. The chosen position is read from the spinner only when the
	 * query button is pressed.
	 */
	private AdapterView.OnItemSelectedListener SpinnerListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	
	/**
	 * Finds the spinner by id, sets its prompt, binds the list through a standard spinner adapter
	 * with a drop-down layout, and returns the adapter.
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
		setContentView(R.layout.activity_query_repairs_applyfor);
		
		TextView title_name = (TextView)super.findViewById(R.id.tv_title_name);
		title_name.setText(R.string.title_search_repairs);
		
		dataStatus.add("未完成"); 
		dataStatus.add("已完成");
		adapteStatus   = addSpinner(R.id.sele_complete_state, R.string.name_complete_state, dataStatus);
		// setSelection(0, true) selects the first entry, so status is 0 unless the user changes
		// it.
		Spinner sele_complete_state = (Spinner) super.findViewById(R.id.sele_complete_state);
		sele_complete_state.setSelection(0, true);
		
	}
	
	public void onQueryClick(View view) {
		EditText et_regnum = (EditText) findViewById(R.id.et_regnum);
		String regnum = et_regnum.getText().toString();
		
		Spinner sele_complete_state = (Spinner) super.findViewById(R.id.sele_complete_state);
		// The position is stored as-is, so 0 means not completed and 1 means completed.
		int status = sele_complete_state.getSelectedItemPosition();
		
		EditText et_location = (EditText) findViewById(R.id.et_location);
		String location = et_location.getText().toString();
		
		Session.getSession().put("qma_regnum", regnum);
		Session.getSession().put("qma_location", location);
		Session.getSession().put("status", status);
		// qma_opt marks the Session values as a pending query. finish then returns to the calling
		// screen.
		Session.getSession().put("qma_opt", "query");
		
		finish();
	}
	
	public void processData(int reqcommand, Object result) {

	}
}
