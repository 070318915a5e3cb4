/*
 * Locks an air conditioner to a chosen work mode and temperature. onCreate reads the record ID
 * from the "info" bundle and looks up the aircon in the app's manager. It collects the five mode
 * labels and binds a 0–100 seek bar that maps linearly onto 16–32 degrees, shown as two digit
 * images. Tapping a mode highlights it and stores its list index in m_workmode. onLockClick sends
 * request 5126 with the mode, the temperature and tmLock=1. processData then shows the server
 * message and closes the screen when the result code is 0.
 */
package com.obletia.icongo.android.controller.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.obletia.icongo.android.model.bll.CloudAircon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

//空调锁定
public class AirCondManageInfoStatusLockActivity extends BaseActivity {

	TextView tv_name;
	TextView tv_regcode;
	TextView tv_mainuser;
	EditText et_vefcode;

	TableRow tr_vefcode;
	String strRecodeID;
	CloudAircon m_aricond;

	SeekBar skb_temp;

	/**
	 * Temperature range for the seek bar mapping. Changing either bound changes both
	 * onProgressChanged and SetTemp, which must stay inverse to each other.
	 */
	int temp_max = 32;
	int temp_min = 16;
	int m_temp = 25;

	/**
	 * List order defines the work mode number: index 0 is the first label added, up to index 4 for
	 * the last.
	 */
	ArrayList<TextView> arrFunc1 = new ArrayList<TextView>();

	/**
	 * Defaults to index 1, one of the two modes that keep the temperature bar visible.
	 */
	int m_workmode = 1;
	
	LinearLayout lay_temp1;
	LinearLayout lay_temp2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aircondmanage_info_stauslock);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		Bundle bundle=getIntent().getBundleExtra("info"); 
		strRecodeID=bundle.getString("ID");
		m_aricond= APP.getAirconManager().getAirconByRecordID(strRecodeID);

		arrFunc1.add((TextView) findViewById(R.id.tv_func_zidong));
		arrFunc1.add((TextView) findViewById(R.id.tv_func_zhileng));
		arrFunc1.add((TextView) findViewById(R.id.tv_func_chushi));
		arrFunc1.add((TextView) findViewById(R.id.tv_func_tongfeng));
		arrFunc1.add((TextView) findViewById(R.id.tv_func_zhire));

		lay_temp1 = (LinearLayout) findViewById(R.id.lay_temperature_1);
		lay_temp2 = (LinearLayout) findViewById(R.id.lay_temperature_2);
		skb_temp = (SeekBar) findViewById(R.id.skb_temp);
		// A max of 100 lets progress act as a percentage of the temperature span.
		skb_temp.setMax(100);
		SetTemp(m_temp);
	
		skb_temp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int n= m_temp;
				
		}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Multiplies before dividing to keep integer precision. For example, progress 57
				// gives 16 + 16*57/100 = 16 + 9 = 25, and progress 100 gives 32.
				m_temp = temp_min + (temp_max - temp_min) * progress / 100;
				setTempView(m_temp);
			}
		});

	
	}

	private void Init() {
		tv_name.setText(m_aricond.getAirconName());
		tv_regcode.setText(m_aricond.getRegCode());
		tv_mainuser.setText(m_aricond.getSuser());
		
		 if(!m_aricond.isMain()){
			    tr_vefcode.setVisibility(View.GONE);
			    
			   
		  }
	}

	@Override
	public void processData(int cmdReq, Object obj) {
		// Responses are dispatched by request code; 5126 is the lock request from onLockClick. A
		// null response shows a generic error toast.
		if (3 == cmdReq) {

		} else if (5126 == cmdReq) {
			if (obj == null) {
				Toast.makeText(getApplicationContext(), "获取数据出错",Toast.LENGTH_LONG).show();
			} else {
				try {
					JSONObject jso = (JSONObject) obj;
					// Expects {"result":{"code":…, "errmsg":…}}. Code 0 shows the message and
					// finishes; any other code leaves the screen open so the user can retry. A
					// parse failure is only printed.
					JSONObject result = (JSONObject) jso.get("result");
					int nstatus = result.getInt("code");
					if (nstatus == 0) 
					{
						Toast.makeText(getApplicationContext(), result.getString("errmsg"), Toast.LENGTH_LONG).show();
						this.finish();
					} 
					else 
					{
						Toast.makeText(getApplicationContext(), result.getString("errmsg"), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		
		}
	}


	/**
	 * Sends the current state as-is: whatever mode was last tapped and whatever m_temp holds. For
	 * modes other than 1 and 4, that temperature has been reset to 25.
	 */
	public void onLockClick(View v) {
		Map<String, Object> mapParam = new HashMap<String, Object>();
		mapParam.put("aircondid", strRecodeID);
		mapParam.put("workMode",m_workmode);
		mapParam.put("acTemperature", m_temp);
		mapParam.put("tmLock", 1);
		getAsyncData(5126, mapParam);
	}
	
	@Override
	 protected void onActivityResult(int requestCode, int resultCode,Intent data) {  
            //当从B窗口回来时，resultCode正好等于B窗口传过来的10001  
            if(10001==resultCode){  
                 String name=data.getExtras().getString("name"); 
                 String code=data.getExtras().getString("code"); 
            }
	 }

	/**
	 * This is the inverse of the mapping in onProgressChanged. For example, 25 gives
	 * (25-16)*100/16 rounded up = 57. Values at or below temp_min put the bar at 0.
	 */
	private void SetTemp(int temp) {
		if (temp > temp_min) {
			int t = temp - temp_min;
			int percent = (t * 100 + temp_max - temp_min - 1) / (temp_max - temp_min); // rounded up, so onProgressChanged gives temp back
			skb_temp.setProgress(percent);
		} else {
			skb_temp.setProgress(0);
		}
		setTempView(temp);
	}

	private void setTempView(int temp) {
		// Splits the value into tens and units digits, e.g. 25 becomes 2 and 5. Two digits are
		// enough for the 16–32 range.
		int n_hight = temp / 10;
		int n_low = temp % 10;
		lay_temp1.setBackgroundDrawable(getNumRes(n_hight));
		lay_temp2.setBackgroundDrawable(getNumRes(n_low));
	}

	private Drawable getNumRes(int n) {
		Drawable d = null;
		// Maps a single digit to its image. Any value outside 0–9 falls back to the zero image.
		switch (n) {
		case 0:
			d = getResources().getDrawable(R.drawable.num000);
			break;
		case 1:
			d = getResources().getDrawable(R.drawable.num100);
			break;
		case 2:
			d = getResources().getDrawable(R.drawable.num200);
			break;
		case 3:
			d = getResources().getDrawable(R.drawable.num300);
			break;
		case 4:
			d = getResources().getDrawable(R.drawable.num400);
			break;
		case 5:
			d = getResources().getDrawable(R.drawable.num500);
			break;
		case 6:
			d = getResources().getDrawable(R.drawable.num600);
			break;
		case 7:
			d = getResources().getDrawable(R.drawable.num700);
			break;
		case 8:
			d = getResources().getDrawable(R.drawable.num800);
			break;
		case 9:
			d = getResources().getDrawable(R.drawable.num900);
			break;
		default:
			d = getResources().getDrawable(R.drawable.num000);
			break;
		}
		return d;
	}

	public void onFuncGroup1Click(View v) {
		// Mode selection needs the aircon found in onCreate; without it the user is only prompted.
		if(m_aricond==null){
			Toast.makeText(getApplicationContext(), "请选择空调",Toast.LENGTH_LONG).show();
		}
		else
		{
			TextView tvPressed = (TextView) v;
			// Walks every label so exactly one ends up highlighted. The pressed view is matched by
			// reference, not by id.
			for (int i = 0; i < arrFunc1.size(); i++) {
				TextView tv = arrFunc1.get(i);
				if (tv == tvPressed) {
						tv.setBackgroundResource(R.drawable.func_btn_selected);
					m_workmode = i;
					// Only modes 1 and 4 keep the temperature bar. Any other mode resets the
					// temperature to 25, redraws the digits and hides the bar.
					if (m_workmode == 1 || m_workmode == 4) {
						skb_temp.setVisibility(View.VISIBLE);
					} else {
						m_temp = 25;
						SetTemp(m_temp);
						skb_temp.setVisibility(View.GONE);
					}
				} else {
					tv.setBackgroundResource(R.drawable.func_btn_not_selected);
				}
			}
		}
	}


}
