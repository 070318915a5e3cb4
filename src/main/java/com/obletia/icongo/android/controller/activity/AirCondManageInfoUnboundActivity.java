/*
 * Unbinds an air conditioner from the user's account. onCreate reads the record ID from the "info"
 * bundle, looks up the aircon in the app's manager, and fills in its name, registration code and
 * main user. The verification-code row is hidden for users who are not main. onSaveClick sends
 * request 5124 with the ID and the entered code. On result code 0, processData removes the aircon
 * from the local manager and closes the screen.
 */
package com.obletia.icongo.android.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.obletia.icongo.android.model.bll.CloudAircon;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AirCondManageInfoUnboundActivity extends BaseActivity {
	
	TextView tv_name;
	TextView tv_regcode;
	TextView tv_mainuser;
	EditText et_vefcode;
	
	TableRow tr_vefcode;
	String strRecodeID;
	CloudAircon m_aricond;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aircondmanage_info_unbound);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		Bundle bundle=getIntent().getBundleExtra("info"); 
		strRecodeID=bundle.getString("ID");
		m_aricond= APP.getAirconManager().getAirconByRecordID(strRecodeID);
		
		tv_name=(TextView)findViewById(R.id.tv_name);
		tv_regcode=(TextView)findViewById(R.id.tv_regcode);
		tv_mainuser=(TextView)findViewById(R.id.tv_mainuser);
		et_vefcode=(EditText)findViewById(R.id.et_vefcode);
		tr_vefcode=(TableRow)findViewById(R.id.tr_vefcode);
		// Must run after the views are looked up, since Init writes into them.
		Init();
	}
	
	private void Init() {
		tv_name.setText(m_aricond.getAirconName());
		tv_regcode.setText(m_aricond.getRegCode());
		tv_mainuser.setText(m_aricond.getSuser());
		
		 // Hiding the row does not change onSaveClick, which still sends whatever text the field
		 // holds.
		 if(!m_aricond.isMain()){
			    tr_vefcode.setVisibility(View.GONE);
			    
			   
		  }
	}
	
	@Override
    public void  processData(int cmdReq, Object obj){
        if(3==cmdReq){
        
        }
        else if(5124==cmdReq){
        	// 5124 is the unbind request from onSaveClick. A null response shows a generic error
        	// toast.
        	if (obj == null) {
				Toast.makeText(getApplicationContext(), "获取数据出错",Toast.LENGTH_LONG).show();
			} else {
				try {
					JSONObject jso = (JSONObject) obj;
					JSONObject result = (JSONObject) jso.get("result");
					int nstatus = result.getInt("code");
					// On success the local entry is deleted before finishing, so screens that read
					// the manager no longer include it. Any other code only shows the server
					// message and keeps the screen open.
					if (nstatus == 0) {
						Toast.makeText(getApplicationContext(), result.getString("errmsg"), Toast.LENGTH_LONG).show();
						APP.getAirconManager().delAirconInfo(strRecodeID);
						this.finish();
					} else {
						Toast.makeText(getApplicationContext(), result.getString("errmsg"), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
        }
	}
	
	public void onSaveClick(View v) {
		Map<String, Object> mapParam = new HashMap<String, Object>();
		mapParam.put("aircondid", strRecodeID);
		// The code is sent as typed, with no check for an empty value.
		mapParam.put("vefcode", et_vefcode.getText().toString());
		getAsyncData(5124, mapParam);
  }  

	 @Override
	 protected void onActivityResult(int requestCode, int resultCode,Intent data) {  
           //当从B窗口回来时，resultCode正好等于B窗口传过来的10001  
           if(10001==resultCode){  
                String name=data.getExtras().getString("name"); 
                String code=data.getExtras().getString("code"); 
           }
	 }
  

}
