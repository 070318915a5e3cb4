/*
 * Shows the sleep modes of the currently selected air conditioner as an expandable list with two
 * groups, built-in modes and scenario modes, with a status and weather header above it. It lets
 * the user start or cancel a built-in mode, or open a scenario mode for editing. onResume asks for
 * request 4624 and redraws the header; processData hands the 4624 reply to fillData, which
 * rebuilds the list. For 4630 and 4631 replies, processData flips the aircon's sleep flag, redraws
 * the header and asks for 4624 again. m_Aircon and sitem are shared by the click listener,
 * createExitDialog and its button listeners.
 */
package com.obletia.icongo.android.controller.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obletia.icongo.android.model.bll.CloudAircon;
import com.obletia.icongo.android.model.util.AirHandlingMode;
import com.obletia.icongo.android.model.util.CommResConvert;
import com.obletia.icongo.android.model.util.RunningMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SleepSettingActivity extends BaseActivity{
	TextView tvMachineName = null;	
	TextView tvStatus = null;
	ImageView imgv_title_weather = null;
	TextView tv_weather_tmp_Now = null;
	TextView tv_weather_tmp_Range = null;
	
	/**
	 * Order matters: index 0 titles items whose modetype is 1 (item type 0), and index 1 titles
	 * every other item.
	 */
	private String[] groupName = { "内置模式", "情景模式"};
	
	private SleepViewAdapter myExAdapter;
	private List<SleepModeGroup> grouplist;
	/**
	 * The child tapped last; createExitDialog and its button listeners read it, so it must be set
	 * before the dialog is built.
	 */
	public SleepItem sitem;
	/**
	 * Re-read from APP in onCreate, onResume and ReflashView, and may be null when no aircon is
	 * selected.
	 */
	private CloudAircon m_Aircon = null;
	@Override
	public void processData(int cmdReq, Object obj) {
		// For 4624, a null object, a non-zero result code or a JSON error each empty the list
		// through fillData(null); only code 0 passes the whole reply on.
		if (cmdReq == 4624){
		    if (obj != null) {
    			JSONObject object=(JSONObject)obj;
                try {
					JSONObject jResultObj = object.getJSONObject("result");
					jResultObj.getInt("cmd");
					int code = jResultObj.getInt("code");
					
					if(code!=0){
						// The list is cleared before the server's errmsg is shown, so stale modes
						// do not stay visible beside the error.
						fillData(null);
						String error_msg = jResultObj.getString("errmsg");
						Toast.makeText(getApplicationContext(), error_msg, Toast.LENGTH_LONG).show();
					}
					else{
						fillData(object);
					}
				} catch (JSONException e) {
					System.out.println("Json parse error");
					fillData(null);
					e.printStackTrace();
				} 
		    }
		    else{
		    	fillData(null);
		    }
		}else if((4631 == cmdReq || 4630 == cmdReq) && obj != null){
			JSONObject object=(JSONObject)obj;
			try {
				JSONObject jResultObj = object.getJSONObject("result");
				int cmd = jResultObj.getInt("cmd");
				int code = jResultObj.getInt("code");
				if(code == 0){
					Log.d(getClass().getName(), "操作云定制成功.");
					if(cmdReq == 4631){
						// A 4631 success marks sleep mode off locally and a 4630 success marks it
						// on, before the header is redrawn from that flag.
						m_Aircon.setSleepModeEnable(false);
					}else if(cmdReq == 4630){
						m_Aircon.setSleepModeEnable(true);
					}
					Log.d("SleepSettingActivity","cmd"+cmd);
					ReflashView();
					// Asks for the list again so the selected mark follows the change the server
					// just accepted.
					getAsyncData(4624,m_Aircon.getID());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Always rebuilds exactly two groups, even for null input, in which case both groups are
	 * empty.
	 */
	private void fillData(JSONObject jso){
		grouplist.clear();
		//内置模式
		List<SleepItem> childs_1 = new ArrayList<SleepItem>();
		List<SleepItem> childs_2 = new ArrayList<SleepItem>();
		if(jso!=null){
			try {
				// The reply needs "select" (the id of the chosen mode) and a "content" array; an
				// item is marked selected when its id equals select.
				String strSeled = jso.getString("select");
				JSONArray  jsonModes = jso.getJSONArray("content");
				for(int i = 0; i < jsonModes.length(); i++) {
					JSONObject j_mode = (JSONObject) jsonModes.opt(i);
					// Example: content [{id "a", modetype 1}, {id "b", modetype 2}] with select
					// "b" gives group 0 holding "a" unselected and group 1 holding "b" selected.
					if (j_mode.getInt("modetype")==1){
						childs_1.add(new SleepItem(j_mode.getString("id"), j_mode.getString("name"), j_mode.getString("profilesUserId"), strSeled.equals(j_mode.getString("id")),0));
					}
					else{
						childs_2.add(new SleepItem(j_mode.getString("id"), j_mode.getString("name"), j_mode.getString("profilesUserId"), strSeled.equals(j_mode.getString("id")),1));
					}
				}
				
			} catch (JSONException e) {
			} 
		}
		
		SleepModeGroup groupInfo_1 = new SleepModeGroup(groupName[0], childs_1);
		SleepModeGroup groupInfo_2 = new SleepModeGroup(groupName[1], childs_2);
		grouplist.add(groupInfo_1);
		grouplist.add(groupInfo_2);
		myExAdapter.notifyDataSetChanged();
		
		// Both groups are expanded after every refill, so the user never has to open them by hand.
		ExpandableListView v = (ExpandableListView) findViewById(R.id.list);
		for (int i = 0; i < myExAdapter.getGroupCount(); i++)
			v.expandGroup(i);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sleepsetting);
		tvStatus = (TextView) findViewById(R.id.tv_status);
		tvMachineName = (TextView) findViewById(R.id.tv_machine_name);
		imgv_title_weather = (ImageView) findViewById(R.id.imgv_title_weather);
		tv_weather_tmp_Now = (TextView) findViewById(R.id.tv_weather_tmp_Now);
		tv_weather_tmp_Range = (TextView) findViewById(R.id.tv_weather_tmp_Range);
		
		grouplist = new ArrayList<SleepModeGroup>();

        
        m_Aircon = APP.getCurrentSelectedAircon();
        // The adapter holds grouplist itself, so fillData's clear and add calls change what the
        // list shows once notified.
        myExAdapter = new SleepViewAdapter(this, grouplist);
        ExpandableListView expandableListView = (ExpandableListView) findViewById(R.id.list);
        expandableListView.setAdapter(myExAdapter);
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Built-in items (type 0) go through checks in this order: the running mode is
				// known, the aircon is on (status 1), it is not locked (tmLock 1), cloud adapt is
				// off, and the mode is heating or refrigeration. Only then is the confirm dialog
				// built. If the running mode is null, the tap does nothing.
				sitem = (SleepItem)myExAdapter.getChild(groupPosition, childPosition);
				if (sitem.getType() == 0){
					RunningMode rMode = m_Aircon.getAirconMode();
					if(rMode != null){
						if (m_Aircon.getStatus() == 1) {//表示空调是开机状态
							if (m_Aircon.getTmLock() == 1) {//表示空调是锁定状态
								Toast.makeText(getApplicationContext(), "空调已锁定状态，不能操作睡眠模式",
										Toast.LENGTH_LONG).show();
							}else{
								if (m_Aircon.getCadaptStatus() == 1) {
									Toast.makeText(getApplicationContext(), "云适应已启动，不能启动睡眠模式", Toast.LENGTH_LONG).show();
								} else{
									if ( rMode != RunningMode.HEATING
											&& rMode != RunningMode.REFRIGERATION) {
										Toast.makeText(getApplicationContext(),
												"只有在制热，制冷模式下才能启动睡眠模式", Toast.LENGTH_LONG).show();
									} else {
										// createExitDialog returns null when it has already shown
										// its own toast.
										Dialog dg = createExitDialog();
										if (dg != null)
											dg.show();
									}
								}
							}
						} else {
							Toast.makeText(getApplicationContext(), "空调已关机，不能操作睡眠模式",
									Toast.LENGTH_LONG).show();
						}
					}
				} else{
					//情景模式
					//进入情景模式编辑界面
					Intent intent = new Intent();
					// A scenario item opens CloudCustomDetailNewActivity, passing its selected
					// state and id in a Bundle stored under the "result" extra.
					intent.setClass(SleepSettingActivity.this, CloudCustomDetailNewActivity.class);
					Bundle bundle = new Bundle();
					SleepItem si = (SleepItem)myExAdapter.getChild(groupPosition, childPosition);
					bundle.putBoolean("ISSELECTED", si.IsSelected());
					bundle.putString("ID", si.getId());
					intent.putExtra("result", bundle);
					startActivity(intent);

				}
				
				return false;
			}
		});
		Log.d(this.getClass().getName(), "Activity onCreate.");
	}
	/**
	 * Chooses among three results: a cancel dialog when the tapped item is selected and sleep mode
	 * is 1, a toast and null when cloud adapt is 1, or otherwise a start dialog. The yes button
	 * sends 4631 or 4630 with the aircon id and item id.
	 */
	public Dialog createExitDialog(){
		 //提示对话框
		AlertDialog.Builder builder = null;
        if(sitem.IsSelected() && m_Aircon.getSleepModeEnable() == 1){
			builder = new AlertDialog.Builder(this);
	        builder.setMessage("是否取消" + sitem.getName() + "?");
	        builder.setCancelable(false).setPositiveButton("是",
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int id) {
	                    	
	    					Map<String, Object> mapParam = new HashMap<String, Object>();
							mapParam.put("aircondid", m_Aircon.getID());
							mapParam.put("select", sitem.getId());
	                    	
	    					getAsyncData(4631, mapParam);
	                    }
	                });
	        builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    Log.d("是否取消","否");
                }
            });
        }
        else if(m_Aircon.getCadaptStatus() == 1) {
			Toast.makeText(getApplicationContext(), "云适应已启动，不能启动云定制", Toast.LENGTH_SHORT).show();
			return null;
        }
		else{
			builder = new AlertDialog.Builder(this);
	        builder.setMessage("是否启动" + sitem.getName() + "?");
	        builder.setCancelable(false).setPositiveButton("是",
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int id) {
							// The running mode is read again when "yes" is pressed, not taken from
							// the check done at tap time.
							RunningMode rMode = m_Aircon.getAirconMode();
	    					int nType = -1;
	    					if(rMode != null){

		    					// The temperature type is 1 for refrigeration and 2 for heating;
		    					// any other mode returns without sending a request.
		    					if(rMode == RunningMode.REFRIGERATION)
		    						nType = 1;
		    					else if(rMode == RunningMode.HEATING)
		    						nType = 2;
		    					else{
		    						return;
		    					}

		    					AirHandlingMode hMode = m_Aircon.getAirHandlingMode();//强力与睡眠模式互斥
		    					if(hMode == AirHandlingMode.BRUTE_FORCE){
		    						Toast.makeText(getApplicationContext(), "在强力模式下不能启动睡眠", Toast.LENGTH_SHORT).show();
		    					}
		    					else{
			    					Map<String, Object> mapParam = new HashMap<String, Object>();
			    					mapParam.put("aircondid", m_Aircon.getID());
			    					mapParam.put("select", sitem.getId());
			    					// tempType carries the 1 or 2 chosen above along with the
			    					// aircon id and the selected item id.
			    					mapParam.put("tempType", nType);
		
			    					getAsyncData(4630, mapParam);
		    					}
	    					}
	                    }
	                });
	        builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    Log.d("是否启动","否");
                }
            });
		}
		// The builder is set here, because the only branch that leaves it null has already
		// returned.
		AlertDialog alert = builder.create();
		return alert;
	}
	/**
	 * Example: FormatStatus("A", "B") gives <font color="#0788C4">A:</font><font
	 * color="#EF6409">B</font>, followed by four &nbsp; that separate it from the next entry.
	 */
	private String FormatStatus(String strUnit,String strValue){
		String Unit = "<font color=\"#0788C4\">" + strUnit + ":</font>";
		String Value = "<font color=\"#EF6409\">" + strValue + "</font>" + "&nbsp;&nbsp;&nbsp;&nbsp;";
		return Unit + Value;
		
	}
	private void ReflashView(){
		// Reloads the selected aircon; when none is selected, the header keeps its old text.
		m_Aircon = APP.getCurrentSelectedAircon();
		if(m_Aircon != null){
			// The aircon name goes through APP.getSubString with 6 before it is shown.
			tvMachineName.setText(APP.getSubString(m_Aircon.getAirconName(), 6));
			ReflashStatus();
		}
	}
	private void ReflashStatus(){
		String strwokrmode = "已关闭";
		String strsleeprmode = "";
		// The work mode text is the running mode when cloud adapt is not 1. When cloud adapt is 1,
		// it is the cloud mode text unless the cloud mode is -1. In any other case it stays at the
		// default "已关闭".
		if(m_Aircon.getCadaptStatus() != 1){//1表示启动，0不启动
			if(m_Aircon.getAirconMode() != null){
				strwokrmode = getString(CommResConvert.ConvRunningModeToRESID(m_Aircon.getAirconMode()));	
			}
		}else{
			if(m_Aircon.getCloudMode() != -1){
				strwokrmode = CommResConvert.ConvCloudModeToString(m_Aircon.getCloudMode());
			}
		}
		// Only a value of exactly 1 counts as enabled; any other value shows the disabled label.
		if(m_Aircon.getSleepModeEnable() == 1){
			strsleeprmode = getString(R.string.enable);
		}else{
			strsleeprmode = getString(R.string.disenable);
		}
		
		String text1 = FormatStatus(this.getString(R.string.status_workmode_tag),strwokrmode);//状态-工作模式：
		String text2 = FormatStatus(this.getString(R.string.status_custom_tag),strsleeprmode);//状态-睡眠模式：
		String text3 = "";
		if(m_Aircon.getSelfCheck() == 1){//代表开启自检
			text3 = FormatStatus(this.getString(R.string.status_diagnosismode_tag),
					this.getString(R.string.status_diagnosis_on));//状态-自检模式：开启
		}else{//代表未开启自检
			text3 = FormatStatus(this.getString(R.string.status_diagnosismode_tag),
					this.getString(R.string.status_diagnosis_off));//状态-自检模式：关闭
		}
		String text4 = FormatStatus(this.getString(R.string.status_indoorTmp_tag),	m_Aircon.getIndoorTemperature() + "℃");//状态-室内温度：
		// The four coloured segments are joined and parsed as HTML, so their font colours show in
		// a single TextView.
		CharSequence statusContent = (Html.fromHtml(text1 + text2 + text3 + text4 ));
		tvStatus.setText(statusContent);
		tvStatus.invalidate();
	}
	/**
	 * Reads the weather JSON cached in APP rather than asking for it; when none is cached, the
	 * header stays as it is.
	 */
	private void InitWeather(){
		if(APP.getWeather() != null)
		{
			
			try {
				JSONObject jsonRet = APP.getWeather();
				
				JSONObject jsonObj = jsonRet.getJSONObject("result");
				int code = jsonObj.getInt("code");				
				if(code!=0){//服务器返回错误，显示错误信息
					String error_msg = jsonObj.getString("errmsg");					
					Toast.makeText(getApplicationContext(),error_msg, Toast.LENGTH_SHORT).show();
				}
				else
				{//服务器返回成功
					// Only the first entry of "content" is used; an empty array leaves the weather
					// views untouched.
					JSONArray jsonWeathers = jsonRet.getJSONArray("content");
					if (jsonWeathers.length() == 0)
					{
						return;
					}
					else
					{
						// 先更新天气
						JSONObject j_weather0 = (JSONObject) jsonWeathers.opt(0);

						tv_weather_tmp_Now.setText(j_weather0.getString("temp") + "℃");
						tv_weather_tmp_Range.setText(j_weather0.getString("tempLow") + "/"
								+ j_weather0.getString("tempHigh") + "℃");

						// The image load has its own catch, so a missing asset still leaves the
						// temperatures already set on screen.
						try {
							imgv_title_weather.setImageBitmap(APP
									.getImageFromAssetsFile("weather/"
											+ j_weather0.getString("imge")));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				
			} catch (JSONException e) {
				System.out.println("Json parse error");
				e.printStackTrace();
			}
			
		}
	}
	@Override
	protected void onDestroy() {
		Log.d(this.getClass().getName(), "Activity destroyed.");
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		super.onPause();
		Log.d(this.getClass().getName(), "Activity paused.");
	}
	@Override
	protected void onResume() {
		super.onResume();
		// In order: reload the aircon, ask for its sleep mode list when one is selected, fill the
		// weather, then draw the name and status header.
		m_Aircon = APP.getCurrentSelectedAircon();
		if(m_Aircon != null){
			getAsyncData(4624,m_Aircon.getID());
		}
		InitWeather();
		ReflashView();
		Log.d(this.getClass().getName(), "Activity resumed.");
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d(this.getClass().getName(), "onSaveInstanceState");
	}
	public void onAirCondSelectClick(View v) {
		Intent intent = new Intent(SleepSettingActivity.this, AirconditionsSelActivity.class);		
		// Opens the aircon picker for a result, using request code 65537.
		startActivityForResult(intent,65537);
	}
	public void onTopBarWeatherClick(View v)
	{
		Intent intent = new Intent();
		intent.setClass(SleepSettingActivity.this, WeatherPopDialog.class);
		startActivity(intent);
	}
}
