/*
 * Collects a name and a code and hands them back to the activity that started this one.
 * OnSearchBtnClick packs them as the "name" and "code" extras under result code 10001 and
 * finishes, matching the code the info screens' onActivityResult checks for.
 */
package com.obletia.icongo.android.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public class AircondSearchDialog extends Activity {
	
	
	EditText etName;
	EditText etCode;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aircond_search_dialog);
		etName=(EditText)findViewById(R.id.tv_name);
		etCode=(EditText)findViewById(R.id.tv_code);

	}
	
	 public void OnSearchBtnClick(View v) {
		    Intent resultIntent = new Intent(); 
		    resultIntent.putExtra("name", etName.getText().toString()); 
		    resultIntent.putExtra("code", etCode.getText().toString()); 
            // 10001 is the value the callers compare resultCode against; changing it here breaks
            // that match.
            setResult(10001, resultIntent); 
            finish(); 
	}

}
