/*
 * Shows the selected air conditioner's name, registration code, address, status and weather, and
 * lets the user switch its cloud auto-update setting. Views are rebuilt from
 * APP.getCurrentSelectedAircon on each refresh, so the screen follows whichever unit the
 * application has selected. onResume registers this activity with APP.setMsgNotify, redraws, and
 * requests command 4864. OnOKBtnClick sends command 4865, and processData reports that outcome and
 * requests 30001 after success. onMsgNotify redraws on every notification, and onDestroy clears
 * the registration.
 */
package com.obletia.icongo.android.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obletia.icongo.android.model.bll.CloudAircon;
import com.obletia.icongo.android.model.bll.IMsgNotify;
import com.obletia.icongo.android.model.util.CommResConvert;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class CloudUpdateActivity extends BaseActivity implements IMsgNotify{
	
	private CloudAircon m_Aircon = null;
	
	TextView tvMachineName = null;
	TextView tvStatus = null;
	TextView tv_name = null;
	TextView tv_regcode = null;
	TextView tv_addr = null;
	private CheckBox cb_auto;
	/**
	 * Mirrors the checkbox. It is set from the unit's update setting on refresh and from the
	 * checkbox when the request is sent.
	 */
	boolean m_bAuto = true;
	
	//天气图片
	ImageView imgv_title_weather = null;
	TextView tv_weather_tmp_Now = null;
	TextView tv_weather_tmp_Range = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloundupdate);
		
		imgv_title_weather = (ImageView)findViewById(R.id.imgv_title_weather);
		tv_weather_tmp_Now = (TextView)findViewById(R.id.tv_weather_tmp_Now);
		tv_weather_tmp_Range = (TextView)findViewById(R.id.tv_weather_tmp_Range);
		
		
		
		cb_auto = (CheckBox) findViewById(R.id.cb_auto);
		tvStatus = (TextView) findViewById(R.id.tv_status);

		tvMachineName = (TextView) findViewById(R.id.tv_machine_name);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_regcode = (TextView) findViewById(R.id.tv_regcode);
		tv_addr = (TextView) findViewById(R.id.tv_addr);
		
		ReflashView();
		InitWeather();
	}
	
	//初始化天气信息
		private void InitWeather(){
			// Expects {"result":{"code":...,"errmsg":...},"content":[...]}. A non-zero code toasts
			// errmsg, and an empty content array leaves the views unchanged.
			if(APP.getWeather() != null){
				try  { 
					JSONObject jsonRet = APP.getWeather();
					 JSONObject jsonObj = jsonRet.getJSONObject("result");					 
					
					 int code = jsonObj.getInt("code");					
					 if (code!=0)
					 {
						 String msg = jsonObj.getString("errmsg"); 
						 Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
					 }
					 else
					 {
					 
						JSONArray jsonWeathers = jsonRet.getJSONArray("content");					
						if (jsonWeathers.length()!=0)
						{		
							JSONObject j_weather0=(JSONObject)jsonWeathers.opt(0);
							
							// Only the first content entry is used. For example, temp "25",
							// tempLow "20" and tempHigh "28" display as "25℃" and "20/28℃".
							tv_weather_tmp_Now.setText(j_weather0.getString("temp") + "℃");
							tv_weather_tmp_Range.setText(j_weather0.getString("tempLow") + "/" + j_weather0.getString("tempHigh") + "℃");

							try {
							 	// The icon is loaded from assets under "weather/" plus the entry's
							 	// imge name. A failure here is caught on its own, so the
							 	// temperatures stay shown.
							 	imgv_title_weather.setImageBitmap(APP.getImageFromAssetsFile("weather/"+j_weather0.getString("imge")) );
						 	} catch (Exception e) {
						 		e.printStackTrace();
						 	}
						}					
					 }
					
	            } catch(JSONException e){  
	            		System.out.println("Json parse error");
	                   e.printStackTrace();  
	            }   
			}
		}

		@Override
		protected void onResume() {
			super.onResume();
			
			// Registered here and cleared only in onDestroy, so notifications keep arriving while
			// the screen is paused.
			APP.setMsgNotify(this);
			
			m_Aircon = APP.getCurrentSelectedAircon();
	        if(m_Aircon != null){
	        	ReflashView();
	        	InitWeather();
	        	// The status request is only sent when a unit is selected.
	        	getAsyncData(4864,m_Aircon.getID());
	        }
		}
		
		public void OnFrant(){
		}
		
		
		@Override
		public void processData(int cmdReq, Object obj) {
			
			switch(cmdReq){
			case 4865:
			{
				// The early return on a null result also skips the redraw below.
				if(obj== null) {
		         	  Toast.makeText(getApplicationContext(), "数据返回错误",Toast.LENGTH_LONG).show();
					  return;
				  }
				
				try  { 
					
					JSONObject jResultObj = (JSONObject)obj;
					int cmd = jResultObj.getInt("cmd");
					int code = jResultObj.getInt("code");	
					String msg = jResultObj.getString("errmsg");
					if (code==0)
					{
						Toast.makeText(getApplicationContext(), "设置成功",Toast.LENGTH_LONG).show();
						
						// On success the screen requests command 30001 for the same unit.
						getAsyncData(30001,m_Aircon.getID());
					}
					else{
						
						Toast.makeText(getApplicationContext(), "设置失败:" + msg,Toast.LENGTH_LONG).show();
					}
				 } catch(JSONException e){  
				 	   System.out.println("Json parse error");
				        e.printStackTrace();
				       Toast.makeText(getApplicationContext(), "设置失败",Toast.LENGTH_LONG).show();
					} 
				
			}
			break;
			
			}
			// Runs for every command, not only 4865, so each async result redraws from the current
			// selection.
			ReflashView();
			
		}
		
		private String FormatStatus(String strUnit, String strValue) {
			// Example: ("A","B") yields a blue "A:" label, then an orange "B", then four
			// non-breaking spaces that separate it from the next field.
			String Unit = "<font color=\"#0788C4\">" + strUnit + ":</font>";
			String Value = "<font color=\"#EF6409\">" + strValue + "</font>&nbsp;&nbsp;&nbsp;&nbsp;";
			return Unit + Value;
		}
		
		private void ReflashView()
		{
			
			m_Aircon = APP.getCurrentSelectedAircon();
			if(m_Aircon != null)
			{
				//格化式机器名称
				String name = m_Aircon.getAirconName();
				tvMachineName.setText(APP.getSubString(name,6));	
				tv_name.setText(name);
				String regcode = m_Aircon.getRegCode();
				//如果为null
				if(regcode == null){
					// Falls back to the unit ID when no registration code is set.
					regcode = m_Aircon.getID();
				}
				String strAddr = "";
				tv_regcode.setText(regcode);
				if(m_Aircon.getAddr_name()!=null){
					// Slashes are stripped from the address name and the location is appended
					// directly, so "X/Y/" plus "Z" shows as "XYZ".
					strAddr = m_Aircon.getAddr_name().replace("/", "");
				}

				strAddr += m_Aircon.getAirconLoacation();
				
				tv_addr.setText(strAddr);
				ReflashStatus();  
				
				//获取当前云自动更新设置。1表示自动更新，0表示不自动更新
				if(m_Aircon.getUpdateSettings() == 1){
					m_bAuto = true;
				}
				else{
					m_bAuto = false;					
				}
				cb_auto.setChecked(m_bAuto);
			}	
		}
		
		private void ReflashStatus()
		{			
			//刷新模式,需要确认状态，自适应还是空调模式，如果是自适应，则还有区分云模式
			
			String strwokrmode = "已关闭";
			
			// The text defaults to "closed" and stays so when the running mode is null or the
			// cloud mode is -1. Cadapt status 1 selects the cloud-mode text; any other value
			// selects the running-mode resource.
			if(m_Aircon.getCadaptStatus() != 1 ){
				if(m_Aircon.getAirconMode() != null)
					strwokrmode = getString(CommResConvert.ConvRunningModeToRESID(m_Aircon.getAirconMode()));
			}				
			else{
				if(m_Aircon.getCloudMode()!=-1)
					strwokrmode = CommResConvert.ConvCloudModeToString(m_Aircon.getCloudMode());
			}
			
			
			String strsleeprmode;
			if(m_Aircon.getSleepModeEnable() == 1){
				strsleeprmode = getString(R.string.enable);
			}else{
				strsleeprmode = getString(R.string.disenable);
			}
			String text1 = FormatStatus(getString(R.string.status_workmode_tag),strwokrmode); //工作模式
			String text2 = FormatStatus(getString(R.string.status_custom_tag),strsleeprmode);//自定义强劲
			String text3;//自诊断
			
			if(m_Aircon.getSelfCheck()==1){
				text3 = FormatStatus(getString(R.string.status_diagnosismode_tag),getString(R.string.status_diagnosis_on));
			}else{
				text3 = FormatStatus(getString(R.string.status_diagnosismode_tag),getString(R.string.status_diagnosis_off));
			}
			String text4 = FormatStatus(getString(R.string.status_indoorTmp_tag),m_Aircon.getIndoorTemperature()+"℃");//室内温度

			
			// The four formatted fields are joined into one HTML string, so a single TextView
			// shows them all with their colors.
			CharSequence statusContent = Html.fromHtml(text1 + text2 + text3 + text4);

			tvStatus.setText(statusContent);			
		}
		
		public void OnOKBtnClick(View v) {

				// Sending is refused when no unit was selected at the last refresh.
				if(m_Aircon == null){
					Toast.makeText(getApplicationContext(), "请选择空调", Toast.LENGTH_LONG).show();
					return;
				}
				Map<String,Object> mapParam = new HashMap<String,Object>();
				
				mapParam.put("aircondid", m_Aircon.getID());
				mapParam.put("autoupdate",cb_auto.isChecked()?1:0);
				
				// m_bAuto takes the checkbox state before the server answers; a later refresh
				// resets it from the unit's stored setting.
				m_bAuto = cb_auto.isChecked();
				getAsyncData(4865,mapParam);
				
		}
		
		public void onTopBarWeatherClick(View view)	{
			Intent intent = new Intent(this,WeatherPopDialog.class);
			startActivity(intent);
		}
		
		public void onAirCondSelectClick(View view)
		{

			Intent intent = new Intent(this,AirconditionsSelActivity.class);
			// The chosen unit is read back through APP.getCurrentSelectedAircon when onResume runs
			// again.
			startActivityForResult(intent,0x00010001);	
		}
		
		@Override
		protected void onDestroy() {
			super.onDestroy();
			APP.setMsgNotify(null);
			Log.v("WindDirectDialog","onDestroy");
		}
		
		  @Override
		public void onMsgNotify(int error, Object o) {
			// Re-reads the selection and redraws; the error code and payload are not used.
			m_Aircon = APP.getCurrentSelectedAircon();
				ReflashView();	
		}
}
