/*
 * Small menu activity that closes on touches outside its panel and offers three actions. Each
 * action opens CloudCustomDetailNewActivity with a bundle holding ID "4" under the "result" extra,
 * passing its own request code, and then finishes this activity.
 */
package com.obletia.icongo.android.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class CloundCustomMenuDialog extends Activity {
	private LinearLayout layout;
	int m_menu = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.aircond_manage_top_right_dialog);		
		
		layout = (LinearLayout) findViewById(R.id.main_dialog_layout);
		// The empty click listener makes the panel consume taps, so only touches outside it reach
		// onTouchEvent and close the menu.
		layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}
	
	
	/** The bundle the detail screen reads at once: the custom sleep mode "4" (as CloudAdaptActivity names it). */
	private Bundle customMode() {
		Bundle b = new Bundle();
		b.putString("ID", "4");
		return b;
	}

	public void onBindClick(View v)
	{
		Intent intent;		
		
		intent = new Intent(this, CloudCustomDetailNewActivity.class);
		intent.putExtra("result", customMode());
		// The three handlers differ only in request code: 71001 here, 71002 for edit, 71003 for
		// unbind.
		this.startActivityForResult(intent, 71001);
		this.finish();
		
	}
	
	
	public void onEditClick(View v)
	{
		Intent intent;		
		
		intent = new Intent(this, CloudCustomDetailNewActivity.class);
		intent.putExtra("result", customMode());
		this.startActivityForResult(intent, 71002);
		this.finish();
	}
	
	public void onUnBoundClick(View v)
	{
		Intent intent;		
		
		intent = new Intent(this, CloudCustomDetailNewActivity.class);
		intent.putExtra("result", customMode());
		this.startActivityForResult(intent, 71003);
		this.finish();
	}

}
