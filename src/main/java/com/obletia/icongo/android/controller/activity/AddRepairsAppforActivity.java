/*
 * Drives a form that creates or edits a record naming an air conditioner, a four-level address,
 * contact fields, a date and time and a description, then sends it to the server. The intent extra
 * opttype picks the mode: add fills the contacts from the user profile and the date and time from
 * now, otherwise command 24004 loads the record named by recid. Touching an address spinner asks
 * the server (command 90001) for that level's list, and the Session entry cmd records which level
 * awaits the reply; processData fills the matching code and name lists and reopens the spinner.
 * Picking an air conditioner requests its stored address (12015), and onSubmitClick sends 24001 or
 * 24002, closing the form when the reply reports success.
 */
package com.obletia.icongo.android.controller.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.obletia.icongo.android.R;
import com.obletia.icongo.android.model.bll.CloudAircon;
import com.obletia.icongo.android.util.Session;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddRepairsAppforActivity extends BaseActivity{

	private Spinner spi_country;

	private Spinner spi_province;
	private Spinner spi_city;
	private Spinner spi_area;
	EditText et_telnum;
	EditText et_username;
	EditText et_address;
	EditText et_fault_desc;
	private Spinner spi_aircon_type;
	private ArrayAdapter<CharSequence> adapteCountry=null; 
	/**
	 * Names shown by the country spinner; codeContries holds the matching id at the same index, so
	 * the two lists are cleared and filled together and a spinner position indexes both.
	 */
	private List<CharSequence> dataContries = new ArrayList<CharSequence>();
	private List<CharSequence> codeContries = new ArrayList<CharSequence>();
	private ArrayAdapter<CharSequence> adapteProvince=null; 
	private List<CharSequence> dataProvince = new ArrayList<CharSequence>();
	private List<CharSequence> codeProvince = new ArrayList<CharSequence>();
//City
	private ArrayAdapter<CharSequence> adapteCity=null; 
	private List<CharSequence> dataCity = new ArrayList<CharSequence>();
	private List<CharSequence> codeCity = new ArrayList<CharSequence>();
//Area
	private ArrayAdapter<CharSequence> adapteArea=null; 
	private List<CharSequence> dataArea = new ArrayList<CharSequence>();
	private List<CharSequence> codeArea = new ArrayList<CharSequence>();
	
	/**
	 * Entries built as name/regCode for each main air conditioner; the text after the first slash
	 * is read back as the registration code.
	 */
	private List<CharSequence> dataAirconTypes = new ArrayList<CharSequence>();
	private ArrayAdapter<CharSequence> adapteAirconNo=null; 

	/**
	 * Set in onCreate from the opttype extra; false means edit mode, which changes the title, the
	 * prefill, the submit command and the date check.
	 */
	private boolean OPT_ADD=true;

	/**
	 * In edit mode, while true the next air conditioner selection event is ignored, so a selection
	 * made by the code does not request the unit's stored location and overwrite the address just
	 * loaded.
	 */
	private boolean m_isFirst=true;
	/**
	 * Code selected at this level just before its list was reloaded; null at start and empty after
	 * filladdress, in which cases SpinnerListener clears nothing.
	 */
	private String m_LastCountryCode;
	private String m_LastProvinceCode;
	private String m_LastCityCode;
	private String m_LastAreaCode;
	private String location="";
	/**
	 * Record id from the recid extra in edit mode, sent as id in the 24004 and 24002 requests.
	 */
	private  String RecID;
	/**
	 * Taken from the chosen CloudAircon's record id or from the loaded record, and sent with the
	 * submitted form.
	 */
	private  String conditionInfoId;//网络空调id
	private EditText showDate = null;
	private EditText showTime = null;

	
	/**
	 * Picker values; mMonth is 0-based like Calendar and DatePicker, so the display and the
	 * parsing of loaded times shift it by one.
	 */
	private int mYear;		
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMinute;
	/**
	 * Ids handed to showDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	static final private int DATE_DIALOG_ID = 11;
	static final private int TIME_DIALOG_ID = 31;
	
	
    /**
     * On finger lift, posts a message so the handler opens the date dialog for the date field and
     * the time dialog for any other view. Returning false leaves the EditText its normal touch
     * handling.
     */
    private OnTouchListener EditTouchListener = new OnTouchListener() { //对EditText监听，点击的时候进入时间、日期设置对话框

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                    Log.d("EditTouchListener", "ACTION_DOWN");

                    break;
            case MotionEvent.ACTION_UP:
                    Log.d("EditTouchListener", "ACTION_UP");
                    Message msg = new Message();
                    if (showDate.equals(v)) {
                            msg.what = SHOW_DATAPICK;
                    } else {
                            msg.what = SHOW_TIMEPICK;
                    }   
                    dateandtimeHandler.sendMessage(msg);

                    break;
            default:
            		Log.d("EditTouchListener", "Action:"+event.getAction());
            		break;

            }
            return false;
        }
 };
 
 
    /**
     * Message codes for dateandtimeHandler, separate from the dialog ids.
     */
    private static final int SHOW_DATAPICK = 0;

    private static final int SHOW_TIMEPICK = 2;
    /**
     * A no-argument Handler uses the looper of the thread that builds the activity, so the dialog
     * opens from the message queue once the touch event has been handled.
     */
    Handler dateandtimeHandler = new Handler()

    {
        @Override
        public void handleMessage(android.os.Message msg)

        {
            switch (msg.what)

            {
            case SHOW_DATAPICK:
                    showDialog(DATE_DIALOG_ID);

                    break;
            case SHOW_TIMEPICK:
                    showDialog(TIME_DIALOG_ID);

                    break;

            }
        }
 };
 
	/**
	 * Stores the picked date and rewrites the date field.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = 
		new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, 
					int monthOfYear, int dayOfMonth) {
				mYear = year;
				mMonth = monthOfYear;
				mDay = dayOfMonth;
				updateDateDisplay();
			}
		};
		/**
		 * Stores the picked hour and minute and rewrites the time field.
		 */
		private OnTimeSetListener mTimeSetListener = 
				new OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						mHour=hourOfDay;
						mMinute=minute;
						updateTimeDisplay();						
					}
				};
	
	/**
	 * On ACTION_DOWN over an address spinner, requests that level's list keyed by the parent
	 * level's selected code and returns true, so the spinner does not open its old list;
	 * processData opens it after the reply. Touches on the air conditioner spinner return false
	 * and open normally.
	 */
	private OnTouchListener TouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent motionEvent) {
			boolean ret = false;
			// 捕获Touch事件
			switch (motionEvent.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// One list at a time: its reply finds its level only by the "cmd" entry, which a
				// second request would overwrite. The touch waits for the reply that clears it.
				if(R.id.spinner_aircon_type != v.getId() && Session.getSession().get("cmd") != null)
					return true;
				if(R.id.sele_country==v.getId()){//国家
					JSONObject paraobj = new JSONObject();
					try {
						// Country lists have no parent code, so the fixed id -1 is sent.
						paraobj.put("id", "-1");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Session.getSession().put("cmd", "GET_CONTRY");
					getAmtUnitAddr(paraobj);
					ret = true;
				}else if(R.id.sele_province==v.getId()){//省份
					// An empty parent spinner reports -1, which only shows a toast; the touch is
					// still consumed.
					int sipos = spi_country.getSelectedItemPosition();
					if(-1 != sipos){
						String ccode =codeContries.get(sipos).toString();
						JSONObject paraobj = new JSONObject();
						try {
							paraobj.put("id", ccode);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Session.getSession().put("cmd", "GET_PROVINCE");
						getAmtUnitAddr(paraobj);
					}else{
						Toast.makeText(getApplicationContext(),
								"请先选择国家",
								Toast.LENGTH_LONG).show();
					}
					ret = true;
				}else if(R.id.sele_city==v.getId()){//市
					int sipos = spi_province.getSelectedItemPosition();
					if(-1 != sipos){
						String provincecode = (String) codeProvince.get(sipos);
						JSONObject paraobj = new JSONObject();
						try {
							paraobj.put("id", provincecode);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Session.getSession().put("cmd", "GET_CITY");
						getAmtUnitAddr(paraobj);
					}else{
						Toast.makeText(getApplicationContext(),
								"请先选择省市",
								Toast.LENGTH_LONG).show();
					}					
					ret = true;
				}else if(R.id.sele_area==v.getId()){//县
					int sipos = spi_city.getSelectedItemPosition();
					if(-1 != sipos){
						String citycode = (String) codeCity.get(sipos);
						
						JSONObject paraobj = new JSONObject();
						try {
							paraobj.put("id", citycode);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Session.getSession().put("cmd", "GET_AREA");
						getAmtUnitAddr(paraobj);
					}else{
						Toast.makeText(getApplicationContext(),
								"请先选择市县",
								Toast.LENGTH_LONG).show();
					}					
					ret = true;
				}
				
				break;
			}
			return ret;
		}
	};
	
	/**
	 * For the air conditioner spinner, asks for the unit's stored address; for an address spinner,
	 * a reloaded list whose selection differs from the code chosen before the reload empties the
	 * lower levels and the detailed address.
	 */
	private OnItemSelectedListener SpinnerListener= new OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View selectedView,
				int position, long rowId) {
			int ctrlid = parent.getId();
			
			switch(ctrlid){
			// In edit mode the first selection event is swallowed and the flag cleared, so the
			// address loaded by 24004 stays.
			case R.id.spinner_aircon_type:{
							if(!OPT_ADD) {
								if(m_isFirst){
									m_isFirst = false;
									return;
								}
										
							}
							// Cuts at the first slash: an entry "Hall/R7" gives registration code
							// "R7", which finds the CloudAircon whose record id is kept.
							String sAirconName = dataAirconTypes.get(position).toString();
							int index = sAirconName.indexOf("/");
							String regcode = sAirconName.substring(index+1, sAirconName.length());
							CloudAircon aircon = APP.getAirconManager().getAircon(regcode);
							conditionInfoId = aircon.getRecordID();
							JSONObject jsonObject = new JSONObject();
							try {
								jsonObject.put("cmd", 12015);
								jsonObject.put("regCode", regcode);
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// The reply comes back to processData under 12015 and fills the
							// address spinners and location.
							getAsyncData(12015, jsonObject);
							Log.i("CMD_GET_AIRCON_LOCATION:request", jsonObject.toString());
			break;}
			case R.id.sele_country://国家触发
				String countryId = (String) codeContries.get(position);
				// Example: last country code A, reply reselects B, so the province, city and area
				// lists are emptied and their spinners refreshed; a null or empty last code means
				// a first load and nothing is cleared.
				if(m_LastCountryCode!=null&&m_LastCountryCode.length()>0&&!countryId.equalsIgnoreCase(m_LastCountryCode)){//说明有变化
					clearDataArray(codeProvince,dataProvince);
					clearDataArray(codeCity,dataCity);
					clearDataArray(codeArea,dataArea);
					
					adapteProvince.notifyDataSetChanged();
					adapteCity.notifyDataSetChanged();
					adapteArea.notifyDataSetChanged();
					
					et_address.setText("");
					
				}
				break;
			case R.id.sele_province:{//省份触发
				String provinceId = (String) codeProvince.get(position);
				// Same rule one level down: a changed province empties only the city and area
				// lists.
				if(m_LastProvinceCode!=null&&
						m_LastProvinceCode.length()>0&&
						!provinceId.equalsIgnoreCase(m_LastProvinceCode))//说明有变化
				{
					clearDataArray(codeCity,dataCity);
					clearDataArray(codeArea,dataArea);
					
					adapteCity.notifyDataSetChanged();
					adapteArea.notifyDataSetChanged();
					et_address.setText("");
				}				
				break;
			}
			case R.id.sele_city://市级
				String cityId = (String) codeCity.get(position);
				// A changed city empties only the area list.
				if(m_LastCityCode!=null&&
					m_LastCityCode.length()>0&&!cityId.equalsIgnoreCase(m_LastCityCode))
				{//说明有变化
					clearDataArray(codeArea,dataArea);
					adapteArea.notifyDataSetChanged();
					et_address.setText("");
				}				
				break;
			case R.id.sele_area://县
				String areaId = (String) codeArea.get(position);
				
				// The area is the last level, so a change only blanks the detailed address.
				if(m_LastAreaCode!=null&&
					m_LastAreaCode.length()>0&&
					!areaId.equalsIgnoreCase(m_LastAreaCode)){//说明有变化
					et_address.setText("");
				}				
				break;
			}
			
		}
        
		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};
	
	/**
	 * Replaces both lists with the name and id of each item and returns the index whose id equals
	 * code, ignoring case, else 0. Example: ids 1, 2, 3 with code 2 returns 1; with duplicates the
	 * last match wins. A null or empty array returns 0 and keeps the old contents.
	 */
	private int loadDataArray(List<CharSequence> codeArray,List<CharSequence> dataArray,JSONArray jsobjs,String code){
		int pos = 0;
		if(null==jsobjs || jsobjs.length()==0){
			return pos;
		}
		clearDataArray(codeArray,dataArray);	
		int size = jsobjs.length();
		for (int index = 0; index < size; index++) {
			try {
				JSONObject item = (JSONObject) jsobjs.get(index);
				dataArray.add(item.getString("name"));
				codeArray.add(item.getString("id"));
				if(null!=code&&code.equalsIgnoreCase(item.getString("id"))){
					pos = index;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return pos;
	}
	/**
	 * Both lists are cleared at once so names and codes stay aligned.
	 */
	private void clearDataArray(List<CharSequence> codeArray,List<CharSequence> dataArray){
		//覆盖数据
		codeArray.clear();
		dataArray.clear();		
	}
	
	/**
	 * Returns -1 on no reply, when the result code is non-zero or the response cannot be parsed, and callers
	 * then leave the spinner untouched. An unknown addrtype returns 0 and changes nothing.
	 */
	private int parseAddrinfo(String addrtype,Object obj,String selcode){
		int ipos = 0;
		JSONObject response = (JSONObject) obj;
		if(null == response){
			Toast.makeText(getApplicationContext(), "服务器无响应", Toast.LENGTH_LONG).show();
			return -1;
		}
		try {
			
			// Code 0 means success, and content must then be a JSON array of objects with name and
			// id fields.
			JSONObject result = (JSONObject) response.get("result");
			if(result.getInt("code") == 0){
				JSONArray jsobjs = (JSONArray) response.get("content");
				//覆盖数据
				if(addrtype.equalsIgnoreCase("country")){
					ipos = loadDataArray(codeContries,dataContries,jsobjs,selcode);
				}else if(addrtype.equalsIgnoreCase("province")){
					ipos = loadDataArray(codeProvince,dataProvince,jsobjs,selcode);
				}else if(addrtype.equalsIgnoreCase("city")){
					ipos = loadDataArray(codeCity,dataCity,jsobjs,selcode);
				}else if(addrtype.equalsIgnoreCase("area")){
					ipos = loadDataArray(codeArea,dataArea,jsobjs,selcode);
				}				
			}else{
				Toast.makeText(getApplicationContext(),
						result.getString("errmsg"), Toast.LENGTH_LONG).show();
				ipos = -1;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(),
					"服务器返回数据错误", Toast.LENGTH_LONG).show();
			ipos = -1;
		}
		return ipos;
	}
	
	/**
	 * Shows a stored address as single-entry lists: codes and names are slash-split strings whose
	 * parts 0 to 3 are country, province, city and area, so "1/2/3/4" gives area code 4. The last
	 * codes are set empty so the selection events that follow clear nothing; with fewer than four
	 * parts the filling stops at the first missing level and the exception is only printed.
	 */
	private void filladdress(String[] codes ,String[] names){
		m_LastCountryCode ="";
		m_LastProvinceCode="";
		m_LastCityCode="";
		m_LastAreaCode="";
		try{
			clearDataArray(codeContries, dataContries);
			codeContries.add(codes[0]);
			dataContries.add(names[0]);
			
			clearDataArray(codeProvince,dataProvince);
			codeProvince.add(codes[1]);
			dataProvince.add(names[1]);
			clearDataArray(codeCity,dataCity);
			codeCity.add(codes[2]);
			dataCity.add(names[2]);
			clearDataArray(codeArea,dataArea);
			codeArea.add(codes[3]);
			dataArea.add(names[3]);	
		}catch(Exception e){
			e.printStackTrace();
		}

		// Each spinner selects its only entry and its adapter redraws from the refilled list.
		spi_country.setSelection(0);
		adapteCountry.notifyDataSetChanged();		
		
		spi_province.setSelection(0);
		adapteProvince.notifyDataSetChanged();

		spi_city.setSelection(0);
		adapteCity.notifyDataSetChanged();

		spi_area.setSelection(0);
		adapteArea.notifyDataSetChanged();
		
		
	}
	
	/**
	 * Receives each async reply with the command it answers and branches on that command; obj is
	 * the parsed JSON reply or null.
	 */
	@Override
	public void processData(int cmdReq, Object obj) {
		JSONObject jso;
		if (90001 == cmdReq) {//处理选择地址
			
			// The level of a 90001 reply is known only from the Session entry cmd set by
			// TouchListener.
			if(Session.getSession().get("cmd").equals("GET_CONTRY")){				
				// The current code is recorded before the list is replaced so parseAddrinfo can
				// reselect it and SpinnerListener can tell whether it changed.
				int ipos = spi_country.getSelectedItemPosition();
				if(-1 != ipos)m_LastCountryCode = codeContries.get(ipos).toString();
				
				ipos = parseAddrinfo("country", obj, m_LastCountryCode);
				if(-1 != ipos){
					spi_country.setSelection(ipos);
					adapteCountry.notifyDataSetChanged();
					// Opens the dropdown that the consumed touch kept closed, now showing the
					// fresh list.
					spi_country.performClick();
				}				
			}else if(Session.getSession().get("cmd").equals("GET_PROVINCE")){
				int ipos = spi_province.getSelectedItemPosition();
				if(-1 != ipos)m_LastProvinceCode = codeProvince.get(ipos).toString();
				
				ipos = parseAddrinfo("province", obj, m_LastProvinceCode);
				if(-1 != ipos){
					spi_province.setSelection(ipos);
					adapteProvince.notifyDataSetChanged();
					spi_province.performClick();
				}				
			}else if(Session.getSession().get("cmd").equals("GET_CITY")){
				int ipos = spi_city.getSelectedItemPosition();
				if(-1 != ipos)m_LastCityCode = codeCity.get(ipos).toString();
				
				ipos = parseAddrinfo("city", obj, m_LastCityCode);
				if(-1 != ipos){
					spi_city.setSelection(ipos);
					adapteCity.notifyDataSetChanged();
					spi_city.performClick();
				}				
			}else if(Session.getSession().get("cmd").equals("GET_AREA")){
				int ipos = spi_area.getSelectedItemPosition();
				if(-1 != ipos)m_LastAreaCode = codeArea.get(ipos).toString();
				
				ipos = parseAddrinfo("area", obj, m_LastAreaCode);
				if(-1 != ipos){
					spi_area.setSelection(ipos);
					adapteArea.notifyDataSetChanged();
					spi_area.performClick();
				}				
			}
			
			// Cleared, so the next touch may ask for another list.
			Session.getSession().remove("cmd");
		}else if(24004==cmdReq){
			// Loads the record being edited and spreads it over the form fields.
			JSONObject response = (JSONObject) obj;
			try {
				JSONObject result = (JSONObject) response.get("result");
				if(result.getInt("code") == 0){
					JSONObject content = (JSONObject) response.get("content");
					String ss = content.getString("addr_id");
					String[] codes =  ss.split("/");
					String addrname = content.getString("addr_name");
					String[] names = addrname.split("/");					
					filladdress(codes,names);
					
					et_telnum.setText(content.getString("mobileno"));
					et_username.setText((content.isNull("userName")) ? "" : content.getString("userName"));

					et_address.setText((content.isNull("location")) ? "" : content.getString("location"));
					
					conditionInfoId = content.getString("conditionInfoId");
					String sAircon = content.getString("regnum");
					// Finds the entry whose text after the slash equals regnum; m_isFirst is set
					// again only when the match is not the first entry, so the selection event
					// from setSelection does not fetch the unit's stored location.
					for(int i=0;i<dataAirconTypes.size();i++){
						String str = dataAirconTypes.get(i).toString();
						int start = str.indexOf("/");
						String airconregnum = (String) dataAirconTypes.get(i).subSequence(start+1, str.length());
						if(airconregnum.equalsIgnoreCase(sAircon)){
							if(i>0)m_isFirst=true;
							spi_aircon_type.setSelection(i);
							break;
						}
					}
					
					
					//"subs_time": "yyyy-MM-dd HH:mm:ss"
					String datetime = content.getString("subs_time");
					String sdate,stime;
					String sday,smonth,syear;
					// Splits subs_time at the space, then the date at its dashes and the time at
					// its colons; seconds are dropped and a month of 03 becomes mMonth 2.
					int ipos = datetime.indexOf(" ");
					sdate = datetime.substring(0, ipos);
					stime = datetime.substring(ipos+1);
					ipos = sdate.indexOf("-");
					syear = sdate.substring(0, ipos);
					String md = sdate.substring(ipos+1);
					ipos = md.indexOf("-");
					smonth = md.substring(0, ipos);
					sday = md.substring(ipos+1);
					
					mYear = Integer.parseInt(syear);
					mMonth = Integer.parseInt(smonth) - 1;
					mDay   = Integer.parseInt(sday) ;
					
					ipos = stime.indexOf(":");
					mHour = Integer.parseInt(stime.substring(0, ipos));
					String ms = stime.substring(ipos+1);
					ipos = ms.indexOf(":");
					mMinute = Integer.parseInt(ms.substring(0, ipos));
					
					updateDateDisplay();
					updateTimeDisplay();
					
										
					// Null fields in the reply are shown as empty text, here and for userName and
					// location above.
					et_fault_desc.setText(content.isNull("details")?"":content.getString("details"));
				}else{
					Toast.makeText(getApplicationContext(),
							result.getString("errmsg"), Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(),
						"数据格式错误", Toast.LENGTH_LONG).show();
			}
        }else if(24001==cmdReq||24002==cmdReq){
        	boolean bsucces = false;
        	if(null!=obj){
	        	JSONObject response = (JSONObject) obj;
	        	try {
					JSONObject result = (JSONObject) response.get("result");
					if(result.getInt("code") == 0){
						bsucces = true;
						Toast.makeText(getApplicationContext(), "数据提交成功", Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(getApplicationContext(),
								"数据提交失败:"+result.getString("errmsg"), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
        	}
        	if(bsucces){
        		Session.getSession().put("qma_opt", "refresh");
        		finish();
        	}
        }else if(12015 == cmdReq){
			jso = (JSONObject) obj;
			try {
				JSONObject result = (JSONObject) jso.get("result");

				if (result.getInt("code") != 0) {
					Toast.makeText(getApplicationContext(),
							result.getString("errmsg"), Toast.LENGTH_LONG)
							.show();
				} else {
					JSONObject content = (JSONObject) jso.get("content");
					location = content.getString("location");
					String ss = content.getString("addr_id");
					if(ss.length() ==0 ){
						return ;
					}
					String[] codes =  ss.split("/");
					String addrname = content.getString("addr_name");
					if(addrname.length() == 0 ){
						return ;
					}
					String[] names = addrname.split("/");
					
					filladdress(codes,names);
					
					et_address.setText(location.equals(null)?"":location);
					
				}

			} catch (JSONException e) {
				e.printStackTrace();
				Log.e("CMD_GET_AIRCON_LOCATION:JSON Parser", e.toString());
			}
			
		}
		
	}
	
	/**
	 * Builds an adapter over the given list itself, so later changes to that list appear after
	 * notifyDataSetChanged, and attaches the shared selection and touch listeners to the spinner.
	 */
	private ArrayAdapter<CharSequence> addSpinner(int vresid, int promptId, List<CharSequence> objects) {
		
		Spinner spi = (Spinner) super.findViewById(vresid);
		spi.setPromptId(promptId);
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
				this, android.R.layout.simple_spinner_item, objects);
			
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spi.setAdapter(adapter);
    	spi.setOnItemSelectedListener(SpinnerListener);
    	spi.setOnTouchListener(TouchListener);
    	return adapter;
	}
	/**
	 * Puts today's date into the fields and the date text.
	 */
	private void setDateTime() {
		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay   = c.get(Calendar.DAY_OF_MONTH);
		updateDateDisplay();
	}
	/**
	 * Puts the current hour and minute into the fields and the time text.
	 */
	private void setTimeOfDay() {
		final Calendar c = Calendar.getInstance();
		mHour = c.get(Calendar.HOUR_OF_DAY);
		mMinute = c.get(Calendar.MINUTE);
		updateTimeDisplay();
	}
	
	/**
	 * Writes yyyy-MM-dd with month and day padded, so mMonth 2 and mDay 5 give -03-05; the padding
	 * lets onSubmitClick compare it as a string with today's formatted date.
	 */
	private void updateDateDisplay() {
    	this.showDate.setText(
        new StringBuilder()
                // Month is 0 based so add 1
                .append(mYear).append("-")
                .append(((mMonth+1)<10)?("0"+(mMonth+1)):(mMonth+1)).append("-")
                .append((mDay < 10) ? "0" + mDay : mDay)
                );
        	}
	
	/**
	 * The hour is unpadded and the seconds fixed, so 9 and 7 give 9:07:00.
	 */
	private void updateTimeDisplay() {
		this.showTime.setText(
				new StringBuilder().append(mHour).append(":")
				.append((mMinute < 10) ? "0" + mMinute : mMinute)
				.append(":00")
				);
	}

	/**
	 * Builds each dialog from the current fields; the time picker uses a 24-hour clock.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DATE_DIALOG_ID:
			return new DatePickerDialog(this,
					mDateSetListener,
					mYear, mMonth, mDay);
		case TIME_DIALOG_ID:
			return new TimePickerDialog(this, mTimeSetListener, mHour, mMinute, true);
		}
		return super.onCreateDialog(id);
	}
	
	/**
	 * Runs before every showing, so a dialog opened again picks up values changed since it was
	 * built, such as a loaded record's date.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DATE_DIALOG_ID:
			((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
			break;
		case TIME_DIALOG_ID:
			((TimePickerDialog) dialog).updateTime(mHour, mMinute);
			break;
		}
	}



	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_repairs_applyfor);
		
		spi_country = (Spinner) super.findViewById(R.id.sele_country);
		spi_province = (Spinner) super.findViewById(R.id.sele_province);
		spi_city = (Spinner) super.findViewById(R.id.sele_city);
		spi_area = (Spinner) super.findViewById(R.id.sele_area);
		et_telnum = (EditText)findViewById(R.id.et_telnum);
		et_username = (EditText)findViewById(R.id.et_username);
		et_address = (EditText)findViewById(R.id.et_address);
		et_fault_desc = (EditText)findViewById(R.id.et_fault_desc);
		// Length caps on phone, user name, detailed address and description input.
		this.setInputMaxLength(et_telnum, 11);
		this.setInputMaxLength(et_username, 16);
		this.setInputMaxLength(et_address, 50);
		this.setInputMaxLength(et_fault_desc, 100);
		
		showDate = (EditText)findViewById(R.id.et_subscribe_date);
		showTime= (EditText)findViewById(R.id.et_subscribe_time);
	 
		
		// Both fields share one listener, which tells them apart by comparing the view with
		// showDate.
		showDate.setOnTouchListener(EditTouchListener); //当点击设置setOnTouchListener

		showTime.setOnTouchListener(EditTouchListener);
		

 
        // On API level 10 and below the fields get no input type; later levels hide the soft
        // keyboard and call setShowSoftInputOnFocus(false) by reflection, falling back to
        // setSoftInputShownOnFocus when the first lookup or call fails.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) { //如果版本号小于11则设置inputType=”none”；

        	showDate.setInputType(InputType.TYPE_NULL);

        	showTime.setInputType(InputType.TYPE_NULL);

        }else{
        			
		        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
		        boolean bok = true;
		        try {
		            @SuppressWarnings("rawtypes")
					Class<EditText> cls = EditText.class;
		            Method setShowSoftInputOnFocus;
		            setShowSoftInputOnFocus = cls.getMethod("setShowSoftInputOnFocus", boolean.class);
		            setShowSoftInputOnFocus.setAccessible(true);
		            setShowSoftInputOnFocus.invoke(showDate, false);
		            setShowSoftInputOnFocus.invoke(showTime, false);
		        } catch (Exception e) {
		        	e.printStackTrace();
		        	bok = false;
		        }
		        
		        if(!bok){
		        	try{
		        		@SuppressWarnings("rawtypes")
						Class<EditText> cls = EditText.class;
			            Method setSoftInputShownOnFocus;
			            setSoftInputShownOnFocus = cls.getMethod("setSoftInputShownOnFocus", boolean.class);
			            setSoftInputShownOnFocus.setAccessible(true);
			            setSoftInputShownOnFocus.invoke(showDate, false);
			            setSoftInputShownOnFocus.invoke(showTime, false);	   
		        	}catch(Exception e){
		        		e.printStackTrace();
		        	}
		        }
        	
        }
		

		// The caller must supply opttype; any value other than add, ignoring case, selects edit
		// mode.
		Intent intent = getIntent();
		String opttype = intent.getStringExtra("opttype");
		OPT_ADD = opttype.equalsIgnoreCase("add");
		TextView tv_title=(TextView)findViewById(R.id.tv_title_name);
		
		// Add mode starts the date and time from the current moment.
		if(OPT_ADD){
			Calendar c = Calendar.getInstance();
			mYear = c.get(Calendar.YEAR);
			mMonth = c.get(Calendar.MONTH);
			mDay   = c.get(Calendar.DAY_OF_MONTH);
			Log.i("-Month", ""+mMonth);
			mHour = c.get(Calendar.HOUR_OF_DAY);
			mMinute = c.get(Calendar.MINUTE);
			setDateTime();
			setTimeOfDay();
			
		}
		
		adapteCountry = addSpinner(R.id.sele_country, R.string.name_select_country, dataContries);

		adapteProvince = addSpinner(R.id.sele_province, R.string.name_select_province, dataProvince);

		adapteCity = addSpinner(R.id.sele_city, R.string.name_select_city, dataCity);

		adapteArea = addSpinner(R.id.sele_area, R.string.name_select_area, dataArea);

		// Only main units are offered for selection.
		List<CloudAircon> aircons = APP.getAirconManager().getAirconInfoList();
		for (int i = 0; i < aircons.size(); i++) {
			if (aircons.get(i).isMain()) {
				dataAirconTypes.add(aircons.get(i).getAirconName() + "/"
						+ aircons.get(i).getRegCode());
			}
		}
		adapteAirconNo = addSpinner(R.id.spinner_aircon_type, R.string.name_select_aircon_no, dataAirconTypes);
		spi_aircon_type =(Spinner) findViewById(R.id.spinner_aircon_type);
		
		// Add mode prefills contacts from the user profile; edit mode fetches the stored record,
		// whose reply arrives in processData under 24004.
		if(OPT_ADD){
			tv_title.setText(R.string.name_applyfor_repairs);
			et_telnum.setText(APP.userprofile.MobilePhone);
			et_username.setText(APP.userprofile.UserName);
			et_address.setText(APP.userprofile.Addr);
			
		}else if(!OPT_ADD){
			tv_title.setText(R.string.name_modify_applyfor_repairs);
			RecID = intent.getStringExtra("recid");
			
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("cmd", 24004);
				JSONObject parameter = new JSONObject();
				parameter.put("id", String.valueOf(RecID));
				jsonObject.put("parameter", parameter);
				getAsyncData(24004, jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		
	}
	
	/**
	 * Wraps the parameter in a 90001 request; the reply goes to processData.
	 */
	private void getAmtUnitAddr(JSONObject paraobj){
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("cmd",90001);
			jsonObject.put("parameter", paraobj);	
		} catch (JSONException e) {
			e.printStackTrace();
		}
		getAsyncData(90001, jsonObject);
		// With no network nothing went out, so no reply comes to clear the level.
		if(!APP.isNetworkConnected(getApplicationContext()))
			Session.getSession().remove("cmd");
	}
	/**
	 * Checks in order a phone of 1 to 11 characters that passes isMobileNO, a chosen air
	 * conditioner, all four address levels and, in add mode, a date later than today, stopping at
	 * the first failure with a toast; then sends the form.
	 */
	public void onSubmitClick(View v) {

	     
		String stel = et_telnum.getText().toString();
		if(stel.length()==0||
			stel.length()>11){
			Toast.makeText(getApplicationContext(),
					"请输入正确的手机号码", Toast.LENGTH_LONG).show();
			return;
		}
		if(!BaseActivity.isMobileNO(stel)){
			Toast.makeText(getApplicationContext(),
					"请输入正确的手机号码", Toast.LENGTH_LONG).show();
			return;
		}
		EditText et_username = (EditText)findViewById(R.id.et_username);
		EditText et_address = (EditText)findViewById(R.id.et_address);//详细地址
		
		// An empty spinner yields "-", which counts as not chosen.
		String aircon_type = spi_aircon_type.getSelectedItem() == null ? "-" : spi_aircon_type.getSelectedItem().toString();
		if(aircon_type.equalsIgnoreCase("-")){
			Toast.makeText(getApplicationContext(),
					"没有选择空调", Toast.LENGTH_LONG).show();
			return;
		}
    	int ipos = aircon_type.indexOf("/");
    	String airconname = aircon_type.subSequence(0, ipos).toString();
    	String regcode = aircon_type.subSequence(ipos+1, aircon_type.length()).toString();

		String country = ((Spinner)findViewById(R.id.sele_country)).getSelectedItem() == null ? "-" : ((Spinner)findViewById(R.id.sele_country)).getSelectedItem().toString();

		String province =((Spinner)findViewById(R.id.sele_province)).getSelectedItem() == null ? "-" : ((Spinner)findViewById(R.id.sele_province)).getSelectedItem().toString();
		String city = ((Spinner)findViewById(R.id.sele_city)).getSelectedItem() == null ? "-" : ((Spinner)findViewById(R.id.sele_city)).getSelectedItem().toString();
		String area = ((Spinner)findViewById(R.id.sele_area)).getSelectedItem() == null ? "-" : ((Spinner)findViewById(R.id.sele_area)).getSelectedItem().toString();
		if(country.equalsIgnoreCase("-")||province.equalsIgnoreCase("-")||
				city.equalsIgnoreCase("-")||area.equalsIgnoreCase("-"))
		{
			Toast.makeText(getApplicationContext(),
					"没有填充完整的地址信息", Toast.LENGTH_LONG).show();
			return;
			
		}
		
		if(OPT_ADD){
			SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd"); 
	        String strdate = sDateFormat.format(new Date()); 
	        Log.d("Calendar compare", strdate+" "+this.showDate.getText().toString());
			// Zero-padded yyyy-MM-dd strings sort like dates, so today or any earlier day is
			// rejected.
			if(strdate.compareTo(this.showDate.getText().toString())>=0){
				Toast.makeText(getApplicationContext(),
						"预约日期必须大当前申请日期", Toast.LENGTH_LONG).show();
				return;
			}
			Log.i("Calendar compare", "OK");
		}
		
		// The selected positions index the code lists kept in step with the displayed names.
		int country_pos = ((Spinner)findViewById(R.id.sele_country)).getSelectedItemPosition();
		
		String contryid = (String) codeContries.get(country_pos);
		int province_pos = ((Spinner)findViewById(R.id.sele_province)).getSelectedItemPosition();
		
		String provinceid = (String) codeProvince.get(province_pos);
		int city_pos = ((Spinner)findViewById(R.id.sele_city)).getSelectedItemPosition();
		
		String cityid = (String) codeCity.get(city_pos);
		int area_pos = ((Spinner)findViewById(R.id.sele_area)).getSelectedItemPosition();
		
		String areaid = (String) codeArea.get(area_pos);
		
		
		JSONObject paraobj = new JSONObject();
		JSONObject jsonObject = new JSONObject();
		try {
			
			if(!OPT_ADD){
				paraobj.put("id", this.RecID);
			}
			paraobj.put("mobileno", et_telnum.getText().toString());
			paraobj.put("userName", et_username.getText().toString());
			
			
			// Names and ids are joined with slashes in the same order that filladdress splits from
			// loaded records.
			String addr_names = country + "/" + province + "/" + city + "/" + area;
			
			String addr_ids = contryid + "/" + provinceid + "/" + cityid + "/" + areaid;
			
			paraobj.put("addr_name", addr_names);
			paraobj.put("addr_id", addr_ids);
			paraobj.put("addr_endid", areaid);//末级id
			paraobj.put("location", et_address.getText().toString());
			paraobj.put("conditionInfoId", conditionInfoId);
			paraobj.put("conditionInfoName", airconname);// 空调名称			
			paraobj.put("regnum", regcode);
			String hm = this.showTime.getText().toString();
			// A time shorter than six characters, such as 9:07, gets seconds appended to match the
			// stored format.
			if(hm.length()<6)hm=hm+":00";
			
			paraobj.put("subs_time", this.showDate.getText().toString()+" "+hm);
			paraobj.put("details", et_fault_desc.getText().toString());
			
			// 24001 creates a record and 24002 changes the record named by id; processData handles
			// both replies alike.
			if(OPT_ADD)
				jsonObject.put("cmd", 24001);
			else
				jsonObject.put("cmd", 24002);
			jsonObject.put("parameter", paraobj);
				
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("AddRepairs", jsonObject.toString());
		if(OPT_ADD)
			getAsyncData(24001, jsonObject);
		else
			getAsyncData(24002, jsonObject);
	}

	/**
	 * Closes the form without sending anything.
	 */
	public void onCancelClick(View v) {

		finish();
	}

	
}
