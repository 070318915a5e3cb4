/*
 * Collects a relocation request: phone, name, one of the user's main air-conditioner units, a
 * source address and a destination address, and a booking date and time. Each address is built
 * from four cascading spinners (country, province, city, area). Their lists are fetched only when
 * a spinner is touched. The touch stores a level tag in the shared Session under "cmd" and sends
 * command 90001 with the parent's code; processData reads the tag to fill the right lists and then
 * opens the spinner. In edit mode, onCreate requests the stored record with 25004 and processData
 * fills the form from it; picking a unit asks 12015 for its location to prefill the source
 * address. onSubmitClick validates everything and sends 25001 or 25002.
 */
package com.obletia.icongo.android.controller.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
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
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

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

public class AddRelocationActivity extends BaseActivity {
	/**
	 * Booking date and time, shared by the pickers, the two display fields and the record loader.
	 * mMonth is zero-based like Calendar.MONTH, so every display or parse step shifts it by one.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMinute;
	/**
	 * The dialog ids pair with showDialog and onCreateDialog, and the two message codes pair with
	 * dateandtimeHandler; the values only need to differ within each pair.
	 */
	private static final int DATE_DIALOG_ID = 11;
	private static final int TIME_DIALOG_ID = 31;
	private static final int SHOW_DATAPICK = 0;
	private static final int SHOW_TIMEPICK = 2;
	
	/**
	 * Held as fields so processData can fill them from a record or profile; onSubmitClick looks
	 * the same ids up again into locals.
	 */
	EditText et_telnum;
	EditText et_username;
	EditText et_address;
	EditText et_2address;

	private Spinner spi_country;
	private Spinner spi_province;
	private Spinner spi_city;
	private Spinner spi_area;

	private ArrayAdapter<CharSequence> adapteCountry = null;
	/**
	 * Each address spinner is backed by two parallel lists, display names and server codes, kept
	 * the same length and order so one spinner position indexes both.
	 */
	private List<CharSequence> dataContries = new ArrayList<CharSequence>();
	private List<CharSequence> codeContries = new ArrayList<CharSequence>();
	
	private ArrayAdapter<CharSequence> adapteProvince = null;
	private List<CharSequence> dataProvince = new ArrayList<CharSequence>();
	private List<CharSequence> codeProvince = new ArrayList<CharSequence>();
	
	private ArrayAdapter<CharSequence> adapteCity = null;
	private List<CharSequence> dataCity = new ArrayList<CharSequence>();
	private List<CharSequence> codeCity = new ArrayList<CharSequence>();
	
	private ArrayAdapter<CharSequence> adapteArea = null;
	private List<CharSequence> dataArea = new ArrayList<CharSequence>();
	private List<CharSequence> codeArea = new ArrayList<CharSequence>();
	
	/**
	 * The destination set mirrors the source set; the clear methods select it with a type other
	 * than 0, and the load*2 methods fill it.
	 */
	private Spinner spi_2country;
	private Spinner spi_2province;
	private Spinner spi_2city;
	private Spinner spi_2area;

	private ArrayAdapter<CharSequence> adapte2Country = null;
	private List<CharSequence> data2Contries = new ArrayList<CharSequence>();
	private List<CharSequence> code2Contries = new ArrayList<CharSequence>();
	
	private ArrayAdapter<CharSequence> adapte2Province = null;
	private List<CharSequence> data2Province = new ArrayList<CharSequence>();
	private List<CharSequence> code2Province = new ArrayList<CharSequence>();
		
	private ArrayAdapter<CharSequence> adapte2City = null;
	private List<CharSequence> data2City = new ArrayList<CharSequence>();
	private List<CharSequence> code2City = new ArrayList<CharSequence>();
	
	private ArrayAdapter<CharSequence> adapte2Area = null;
	private List<CharSequence> data2Area = new ArrayList<CharSequence>();
	private List<CharSequence> code2Area = new ArrayList<CharSequence>();
	
	/**
	 * Entries read "name/regCode"; the text after the first slash is taken as the registration
	 * code both on selection and on submit.
	 */
	private Spinner spi_aircon_type;
	private List<CharSequence> dataAirconTypes = new ArrayList<CharSequence>();
	private ArrayAdapter<CharSequence> adapteAirconNo = null;
	
	/**
	 * True when the intent's "opttype" is "add" ignoring case; otherwise the screen edits the
	 * record whose id is kept in RecID.
	 */
	private boolean OPT_ADD = true;
	private String RecID;
	/**
	 * In edit mode this lets one selection event on the unit spinner pass without a location
	 * request, so the record's own address is not overwritten; the skipped call clears it.
	 */
	private boolean m_isFirst = true;
	/**
	 * Record id of the chosen unit, taken from the aircon manager on selection or from the loaded
	 * record, and sent on submit.
	 */
	private String  conditionInfoId;
	/**
	 * Code that each source spinner showed just before its list was refetched. processData sets it
	 * and passes it to the loader so the same entry is reselected, and SpinnerListener compares
	 * against it to decide whether lower levels went stale. filladdress blanks them, which turns
	 * that clearing off.
	 */
	private String m_LastCountryCode;
	private String m_LastProvinceCode;
	private String m_LastCityCode;
	private String m_LastAreaCode;

	/**
	 * Destination counterparts of the codes above, set and read in the same places with the
	 * 2-tagged lists.
	 */
	private String m_LastCountry2Code;
	private String m_LastProvince2Code;
	private String m_LastCity2Code;
	private String m_LastArea2Code;
	/**
	 * Free-text location from the last 12015 reply, copied into the source detail field.
	 */
	private String location = "";
	
	/**
	 * ************************************************************************
	 * 方法名称:		showDate
	 * 功能描述:		用 showDate 保存日期数据
	 * ************************************************************************
	 */
	private EditText showDate = null;
	/**
	 * ************************************************************************
	 * 方法名称:		showTime
	 * 功能描述:		用 showTime 保存时间数据
	 * ************************************************************************
	 */
    private EditText showTime = null;
    
	/**
	 * Opens the date or time picker when a finger lifts off showDate or showTime. It posts a
	 * message to dateandtimeHandler instead of calling showDialog inside the touch callback. Any
	 * view that is not showDate gets the time picker. Returning false lets the EditText still
	 * handle the touch normally.
	 */
	private OnTouchListener EditTouchListener = new OnTouchListener()
	{
		public boolean onTouch(View v, MotionEvent event)
		{
			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				Log.d("EditTouchListener", "ACTION_DOWN");
				break;
				
			case MotionEvent.ACTION_UP:
				Log.d("EditTouchListener", "ACTION_UP");
				Message msg = new Message();
				if(showDate.equals((EditText)v))
				{
					msg.what = SHOW_DATAPICK;
				}else
				{
					msg.what = SHOW_TIMEPICK;
				}
				dateandtimeHandler.sendMessage(msg);
				break;

			default:
				Log.d("EditTouchListener", "Action:" + event.getAction());
				break;
			}

			return false;
		}

    };
    /**
	 * ************************************************************************
	 * 方法名称:		dateandtimeHandler
	 * 功能描述:		在Handler里面开启设置日期或时间的对话框
	 * ************************************************************************
	 */
  	Handler dateandtimeHandler = new Handler()
  	{
  		// showDialog builds each dialog once through onCreateDialog and refreshes it through
  		// onPrepareDialog on later calls, so the picker always opens on the current mYear to
  		// mMinute values.
  		public void handleMessage(Message msg)
  		{
  			switch (msg.what)
  			{
  			case SHOW_DATAPICK:
  				showDialog(DATE_DIALOG_ID);
  				break;
  				
  			case SHOW_TIMEPICK:
  				showDialog(TIME_DIALOG_ID);
  				
  				break;
  	
  			default:
  				break;
  			}
  		}
  	};
  	/**
	 * ************************************************************************
	 * 方法名称:		mDateSetListener
	 * 功能描述:		从系统拿到日期的响应事件
	 * ************************************************************************
	 */
    private DatePickerDialog.OnDateSetListener mDateSetListener = 
    	new DatePickerDialog.OnDateSetListener() {
 		// monthOfYear arrives zero-based, matching mMonth, so it is stored unchanged and only the
 		// display adds one.
 		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			updateDateDisplay();
		}
	};
	
	/**
	 * ************************************************************************
	 * 方法名称:		mTimeSetListener
	 * 功能描述:		从系统拿到时间的响应事件
	 * ************************************************************************
	 */
	private TimePickerDialog.OnTimeSetListener mTimeSetListener =
		new TimePickerDialog.OnTimeSetListener() {
			// hourOfDay is 0 to 23, the same range the 24-hour TimePickerDialog built in
			// onCreateDialog uses.
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				mHour = hourOfDay;
				mMinute = minute;
				updateTimeDisplay();
			}
		};
	
	/**
	 * Attached to every spinner by addSpinner. On ACTION_DOWN over an address spinner it consumes
	 * the touch by returning true, so the spinner does not open on its current list. It requests
	 * that level's list instead, and processData opens the spinner with performClick once the
	 * reply is loaded. The unit spinner and other actions return false and behave normally.
	 */
	private OnTouchListener TouchListener = new OnTouchListener(){

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			switch (event.getAction()){
			case MotionEvent.ACTION_DOWN:
				// One list at a time: its reply finds its level only by the "cmd" entry, which a
				// second request would overwrite. The touch waits for the reply that clears it.
				if (R.id.spinner_aircon_type != v.getId() && Session.getSession().get("cmd") != null)
					return true;
				// Countries are the top level and are requested with id "-1"; the "cmd" tag is
				// what tells processData which lists to fill with the reply.
				if (R.id.sele_country == v.getId())
				{//注册出来国家数据
					JSONObject paraobj = new JSONObject();
					try {
						paraobj.put("id","-1");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Session.getSession().put("cmd", "GET_CONTRY");
					
					
					getAmtUnitAddr(paraobj);
					
					return true;
				}else if (R.id.sele_province == v.getId())
				{//注册出来省份数据
					// A lower level needs its parent's selected code. With no parent selection
					// (position -1, as when the parent list is empty) a toast asks for the parent
					// first and no request goes out.
					int sipos = spi_country.getSelectedItemPosition();
					
					if (-1 != sipos)
					{
						// Because codeContries and dataContries share indexes, the spinner
						// position picks the code of the country the user sees.
						String ccode = codeContries.get(sipos).toString();
						JSONObject paraobj = new JSONObject();
						try {
							paraobj.put("id", ccode);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Session.getSession().put("cmd", "GET_PROVINCE");
						
						getAmtUnitAddr(paraobj);
					}else{
						Toast.makeText(getApplicationContext(),"请先选择国家",Toast.LENGTH_LONG).show();
					}
					
					return true;
				}else if (R.id.sele_city == v.getId())
				{//注册出来地市数据
					int sipos = spi_province.getSelectedItemPosition();
					if (-1 != sipos)
					{
						String provincecode = codeProvince.get(sipos).toString();
						JSONObject paraobj = new JSONObject();
						try {
							paraobj.put("id", provincecode);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Session.getSession().put("cmd", "GET_CITY");
						
						getAmtUnitAddr(paraobj);
					}else{
						Toast.makeText(getApplicationContext(),"请先选择省市",Toast.LENGTH_LONG).show();
					}
					
					return true;
				}else if (R.id.sele_area == v.getId())
				{//注册出来区县数据
					int sipos = spi_city.getSelectedItemPosition();
					if (-1 != sipos)
					{
						String citycode = codeCity.get(sipos).toString();
						JSONObject paraobj = new JSONObject();
						try {
							paraobj.put("id", citycode);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Session.getSession().put("cmd", "GET_AREA");
						
						getAmtUnitAddr(paraobj);
					}else{
					   Toast.makeText(getApplicationContext(),"请先选择市县",Toast.LENGTH_LONG).show();
				    }
					
					return true;
				}else if (R.id.sele_2country == v.getId())
				{//注册出来目的地 国家数据
					JSONObject paraobj = new JSONObject();
					try {
						paraobj.put("id","-1");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Session.getSession().put("cmd", "GET_2CONTRY");
					
					getAmtUnitAddr(paraobj);
					
					return true;
				}else if (R.id.sele_2province == v.getId())
				{//注册出来目的地省份数据
					int sipos = spi_2country.getSelectedItemPosition();
					if (-1 != sipos)
					{
						String ccode = code2Contries.get(sipos).toString();
						JSONObject paraobj = new JSONObject();
						try {
							paraobj.put("id", ccode);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Session.getSession().put("cmd", "GET_2PROVINCE");
						
						getAmtUnitAddr(paraobj);
					}else{
						Toast.makeText(getApplicationContext(),"请先选择国家",Toast.LENGTH_LONG).show();
						
					}
					
					return true;
				}else if (R.id.sele_2city == v.getId())
				{//注册出来目的地地市数据
					int sipos = spi_2province.getSelectedItemPosition();
					if (-1 != sipos)
					{
						String provincecode = code2Province.get(sipos).toString();
						JSONObject paraobj = new JSONObject();
						try {
							paraobj.put("id", provincecode);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Session.getSession().put("cmd", "GET_2CITY");
						
						getAmtUnitAddr(paraobj);
					}else{
						Toast.makeText(getApplicationContext(),"请先选择省市",Toast.LENGTH_LONG).show();
					}
					
					return true;
				}else if (R.id.sele_2area == v.getId())
				{//注册出来目的地区县数据
					int sipos = spi_2city.getSelectedItemPosition();
					if (-1 != sipos)
					{
						String citycode = code2City.get(sipos).toString();
						JSONObject paraobj = new JSONObject();
						try {
							paraobj.put("id", citycode);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Session.getSession().put("cmd", "GET_2AREA");
						
						getAmtUnitAddr(paraobj);
					}else{
					  Toast.makeText(getApplicationContext(),"请先选择市县",Toast.LENGTH_LONG).show();
				    }
					
					return true;
				}
				else { 
					return false;
				} 
			}
			return false;
		}
		
	};

	/**
	 * Selecting a new entry at one level makes everything beneath it stale. When the chosen code
	 * differs, ignoring case, from the one recorded before the last refetch, the lower lists are
	 * emptied, their adapters refreshed and the free-text address cleared. With no recorded code
	 * (null or empty, as after filladdress) nothing is cleared, so lists filled from a stored
	 * record survive the spinners' own selection events.
	 */
	private AdapterView.OnItemSelectedListener SpinnerListener = new AdapterView.OnItemSelectedListener() {
		
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
			int ctrlid = parent.getId();
			String id;
			switch(ctrlid)
			{
			case R.id.spinner_aircon_type:
				{
				    // for modify option, must skip the first time executing
				    // to modify option, spinner will choose first item when init, but we donnot know what data
					// should return for this situation
					if(OPT_ADD || !m_isFirst)
					{
						// The regcode after the first slash is looked up in the aircon manager to
						// get conditionInfoId, and a 12015 request asks for the unit's location;
						// its reply may replace the source address.
						String sAirconName = 
								dataAirconTypes.get(position).toString();
						try {
							int index = sAirconName.indexOf("/");
						    String regcode = sAirconName.substring(index+1, sAirconName.length());
						    
						    CloudAircon ca =  APP.getAirconManager().getAircon(regcode);
						    conditionInfoId = ca.getRecordID();
						    JSONObject jsonObject = new JSONObject();
							
							jsonObject.put("cmd", 12015);
							jsonObject.put("regCode", regcode);
							
							getAsyncData(12015,jsonObject);
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else{
						// Edit mode: this is the one selection event that m_isFirst lets pass;
						// later ones request the location as in add mode.
						m_isFirst = false;
					}
					break;
				}
				
			case R.id.sele_country:
				{
					// Example: if the provinces were loaded under a different country code than
					// the one now chosen, the province, city and area spinners go empty until each
					// is touched again.
					id = codeContries.get(position).toString();
					if (m_LastCountryCode!=null && m_LastCountryCode.length()>0 &&
							!id.equalsIgnoreCase(m_LastCountryCode)){
						clearProvinces(0);
						clearCities(0);
						clearAreas(0);
						adapteProvince.notifyDataSetChanged();
						adapteCity.notifyDataSetChanged();
						adapteArea.notifyDataSetChanged();
						et_address.setText("");
					}
					break;
				}
				
			case R.id.sele_province:
				{
					id = codeProvince.get(position).toString();
					if (m_LastProvinceCode!=null && m_LastProvinceCode.length()>0
								&& !id.equalsIgnoreCase(m_LastProvinceCode)){
							clearCities(0);
							clearAreas(0);
							adapteCity.notifyDataSetChanged();
							adapteArea.notifyDataSetChanged();
							et_address.setText("");
					}
					break;
				}
			case R.id.sele_city:
			{
				// Only the area lists hang below a city, so they alone are emptied before the
				// detail text is cleared.
				id = codeCity.get(position).toString();
				if (m_LastCityCode!=null && m_LastCityCode.length()>0
						&& !id.equalsIgnoreCase(m_LastCityCode)){
					clearAreas(0);
					adapteArea.notifyDataSetChanged();
					et_address.setText("");
				}
				break;
			}
			case R.id.sele_area:
				{
					// Area is the last level, so a change only clears the free-text detail
					// address.
					id = codeArea.get(position).toString();
					if (m_LastAreaCode!=null && m_LastAreaCode.length()>0
							&& !id.equalsIgnoreCase(m_LastAreaCode))
					{
						et_address.setText("");
					}
					break;
				}
				
			case R.id.sele_2country:
				{
					// Destination counterpart of the source country case; it clears only the
					// destination lists and detail field.
					id = code2Contries.get(position).toString();
					if (m_LastCountry2Code!=null && m_LastCountry2Code.length()>0
								&& !id.equalsIgnoreCase(m_LastCountry2Code)){
						clearProvinces(1);
						clearCities(1);
						clearAreas(1);
						adapte2Province.notifyDataSetChanged();
						adapte2City.notifyDataSetChanged();
						adapte2Area.notifyDataSetChanged();
						et_2address.setText("");
					}
					break;
				}
				
			case R.id.sele_2province:
				{
					id = code2Province.get(position).toString();
					if(m_LastProvince2Code!=null && m_LastProvince2Code.length()>0
							&& !id.equalsIgnoreCase(m_LastProvince2Code)){
							
							clearCities(1);
							clearAreas(1);
							adapte2City.notifyDataSetChanged();
							adapte2Area.notifyDataSetChanged();
							et_2address.setText("");
					}
					break;
				}
				
			case R.id.sele_2city:
				{
					id = code2City.get(position).toString();
					if (m_LastCity2Code!=null && m_LastCity2Code.length()>0
								&& !id.equalsIgnoreCase(m_LastCity2Code)){
							
							clearAreas(1);
							adapte2Area.notifyDataSetChanged();
							et_2address.setText("");
					}
					break;
				}
				
			case R.id.sele_2area:
				{
					id = code2Area.get(position).toString();
					if (m_LastArea2Code != null &&  
							m_LastArea2Code.length()>0
							&& !id.equalsIgnoreCase(m_LastArea2Code))
					{   
						et_2address.setText("");
					}
					break;
				}
			}

			return;
				
			}
	};
	
	/**
	 * A type of 0 selects the source lists, any other value the destination lists. Both lists of a
	 * pair are cleared together so their indexes stay aligned.
	 */
	private void clearContries(int type){
		if (type ==0){
			dataContries.clear();
		    codeContries.clear();
		}else{
			data2Contries.clear();
		    code2Contries.clear();
		}
	}
	
	private void clearProvinces(int type){
		if (type ==0){
		    dataProvince.clear();
		    codeProvince.clear();
		}else{
			data2Province.clear();
			code2Province.clear();
		}
	}
	
	private void clearCities(int type){
		if (type ==0){
			dataCity.clear();
		    codeCity.clear();
		}else{
			data2City.clear();
			code2City.clear();
		}
		
	}
	
	private void clearAreas(int type){
		if (type==0){
		    dataArea.clear();
		    codeArea.clear();
		}else{
			data2Area.clear();
			code2Area.clear();
		}
	}
	
	/**
	 * Replaces the source country lists with the reply's entries and returns the index whose id
	 * equals code ignoring case. It returns 0 when code is null or nothing matches, and when
	 * several match the last one wins. A null or empty array returns 0 and leaves the current
	 * lists untouched.
	 */
	private int loadContryData(JSONArray jsobjs, String code){
		if (jsobjs == null || jsobjs.length()==0){
			return 0;
		}else{

			int selpos = 0;
			clearContries(0);
			int ilen = jsobjs.length();
			for(int i=0;i<ilen;i++)
			{
				try {
					JSONObject jsobj = (JSONObject) jsobjs.get(i); 
					
					dataContries.add(jsobj.getString("name"));
					codeContries.add(jsobj.getString("id"));
					
					if (code !=null && code.equalsIgnoreCase(jsobj.getString("id")))
					{
						selpos = i;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return selpos;
		}
	}
	
	/**
	 * Province counterpart of loadContryData; parseAddrinfo passes its returned index on to
	 * processData, which selects it in spi_province.
	 */
	private int loadProvinceData(JSONArray jsobjs, String code){
		if (jsobjs == null || jsobjs.length()==0){
			return 0;
		}else{
			clearProvinces(0);
			int selpos = 0;
			int ilen = jsobjs.length();
			for(int i=0;i<ilen;i++)
			{
				try {
					JSONObject jsobj = (JSONObject) jsobjs.get(i); 
					
					dataProvince.add(jsobj.getString("name"));
					codeProvince.add(jsobj.getString("id"));
					if (code !=null && code.equalsIgnoreCase(jsobj.getString("id")))
					{
						selpos = i;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return selpos;
		}
	}
	
	/**
	 * City counterpart of loadContryData; the reselected index lets a refetch keep the city the
	 * user already had.
	 */
	private int loadCityData(JSONArray jsobjs, String code){
		if (jsobjs == null || jsobjs.length()==0){
			return 0;
		}else{
			int selpos=0;
			clearCities(0);
			int ilen = jsobjs.length();
			for(int i=0;i<ilen;i++)
			{
				try {
					JSONObject jsobj = (JSONObject) jsobjs.get(i); 
					
					dataCity.add(jsobj.getString("name"));
					codeCity.add(jsobj.getString("id"));
					if (code !=null && code.equalsIgnoreCase(jsobj.getString("id")))
					{
						selpos = i;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return selpos;
		}
	}
	
	/**
	 * Area counterpart of loadContryData, filling the lists behind spi_area.
	 */
	private int loadAreaData(JSONArray jsobjs, String code){
		if (jsobjs == null || jsobjs.length()==0){
			return 0;
		}else{
			int selpos=0;
			clearAreas(0);
			int ilen = jsobjs.length();
			for(int i=0;i<ilen;i++)
			{
				try {
					JSONObject jsobj = (JSONObject) jsobjs.get(i); 
					dataArea.add(jsobj.getString("name"));
					codeArea.add(jsobj.getString("id"));
					if(code !=null && code.equalsIgnoreCase(jsobj.getString("id")))
					{
						selpos = i;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return selpos;
		}
	}
	
	/**
	 * Destination country loader; it follows the loadContryData rules but writes only
	 * data2Contries and code2Contries.
	 */
	private int loadContry2Data(JSONArray jsobjs, String code){
		if (jsobjs == null || jsobjs.length()==0){
			return 0;
		}else{

			int selpos = 0;
			clearContries(1);
			int ilen = jsobjs.length();
			for(int i=0;i<ilen;i++)
			{
				try {
					JSONObject jsobj = (JSONObject) jsobjs.get(i); 
					
					data2Contries.add(jsobj.getString("name"));
					code2Contries.add(jsobj.getString("id"));
					
					if (code !=null && code.equalsIgnoreCase(jsobj.getString("id")))
					{
						selpos = i;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return selpos;
		}
	}
	
	/**
	 * Destination province loader, same matching and return rules, writing the 2-tagged province
	 * lists.
	 */
	private int loadProvince2Data(JSONArray jsobjs, String code){
		if (jsobjs == null || jsobjs.length()==0){
			return 0;
		}else{
			clearProvinces(1);
			int selpos = 0;
			int ilen = jsobjs.length();
			for(int i=0;i<ilen;i++)
			{
				try {
					JSONObject jsobj = (JSONObject) jsobjs.get(i); 
					
					data2Province.add(jsobj.getString("name"));
					code2Province.add(jsobj.getString("id"));
					if (code !=null && code.equalsIgnoreCase(jsobj.getString("id")))
					{
						selpos = i;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return selpos;
		}
	}
	
	/**
	 * Destination city loader, same matching and return rules, writing the 2-tagged city lists.
	 */
	private int loadCity2Data(JSONArray jsobjs, String code){
		if (jsobjs == null || jsobjs.length()==0){
			return 0;
		}else{
			int selpos=0;
			clearCities(1);
			int ilen = jsobjs.length();
			for(int i=0;i<ilen;i++)
			{
				try {
					JSONObject jsobj = (JSONObject) jsobjs.get(i); 
					
					data2City.add(jsobj.getString("name"));
					code2City.add(jsobj.getString("id"));
					if (code !=null && code.equalsIgnoreCase(jsobj.getString("id")))
					{
						selpos = i;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return selpos;
		}
	}
	
	/**
	 * Destination area loader, same matching and return rules, writing the 2-tagged area lists.
	 */
	private int loadArea2Data(JSONArray jsobjs, String code){
		if (jsobjs == null || jsobjs.length()==0){
			return 0;
		}else{
			int selpos=0;
			clearAreas(1);
			int ilen = jsobjs.length();
			for(int i=0;i<ilen;i++)
			{
				try {
					JSONObject jsobj = (JSONObject) jsobjs.get(i); 
					
					data2Area.add(jsobj.getString("name"));
					code2Area.add(jsobj.getString("id"));
					if(code !=null && code.equalsIgnoreCase(jsobj.getString("id")))
					{
						selpos = i;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return selpos;
		}
	}
	
	/**
	 * A reply counts as good only when result.code is 0; its content array then goes to the loader
	 * for addrtype. Returns -1 when the server reports an error (its errmsg is shown) or the reply
	 * cannot be read, and 0 for an unknown addrtype. Example: code 0, three provinces, selcode
	 * matching the second id returns 1.
	 */
	private int parseAddrinfo(String addrtype, Object obj, String selcode){
		JSONObject jso = (JSONObject)obj;
		int selpos = -1;
		
		try {
			JSONObject jsoResult = (JSONObject)jso.get("result");
			
		    if (0==jsoResult.getInt("code")){
			  JSONArray jsobjs = (JSONArray)jso.get("content"); 
			  selpos = 0;
			  if (addrtype.equalsIgnoreCase("country"))
			  {
				  selpos = loadContryData(jsobjs, selcode);
			  }else if (addrtype.equalsIgnoreCase("province"))
			  {
				  selpos = loadProvinceData(jsobjs, selcode);
			  }else if (addrtype.equalsIgnoreCase("city"))
			  {
				  selpos = loadCityData(jsobjs, selcode);
			  }else if (addrtype.equalsIgnoreCase("area"))
			  {
				  selpos = loadAreaData(jsobjs, selcode);
			  }
		    }else{
			  Toast.makeText(getApplicationContext(),jsoResult.getString("errmsg"),Toast.LENGTH_LONG).show();
		    }
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this.getApplicationContext(), "服务器返回数据错误", Toast.LENGTH_LONG).show();
		}
		
		return selpos;
		
	}
	
	/**
	 * Same checks and return values as parseAddrinfo, but routes the content to the destination
	 * loaders.
	 */
	private int parseAddr2info(String addrtype, Object obj, String selcode){
		JSONObject jso = (JSONObject)obj;
		int selpos = -1;
		
		try {
			JSONObject jsoResult = (JSONObject)jso.get("result");
			
		    if (0==jsoResult.getInt("code")){
			  JSONArray jsobjs = (JSONArray)jso.get("content"); 
			  selpos = 0;
			  
			  if (addrtype.equalsIgnoreCase("country"))
			  {
				  selpos = loadContry2Data(jsobjs, selcode);
			  }else if (addrtype.equalsIgnoreCase("province"))
			  {
				  selpos = loadProvince2Data(jsobjs, selcode);
			  }else if (addrtype.equalsIgnoreCase("city"))
			  {
				  selpos = loadCity2Data(jsobjs, selcode);
			  }else if (addrtype.equalsIgnoreCase("area"))
			  {
				  selpos = loadArea2Data(jsobjs, selcode);
			  }
		    }else{
			  Toast.makeText(getApplicationContext(),jsoResult.getString("errmsg"),Toast.LENGTH_LONG).show();
		    }
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this.getApplicationContext(), "服务器返回数据错误", Toast.LENGTH_LONG).show();
		}
		
		return selpos;
		
	}

	/**
	 * Makes each source spinner hold exactly one entry from a stored record: rs1 holds ids and rs2
	 * names, index 0 for country through 3 for area. The recorded codes are blanked first so the
	 * selection events that follow do not wipe lower levels. If either array has fewer than four
	 * parts, the exception is logged after the levels already filled.
	 */
	private void filladdress(String[] rs1, String[] rs2){

		m_LastCountryCode = "";
		m_LastProvinceCode = "";
		m_LastCityCode = "";
		m_LastAreaCode = "";

		try{
			clearContries(0);
			codeContries.add(rs1[0]);
			dataContries.add(rs2[0]);
			
			clearProvinces(0);
			codeProvince.add(rs1[1]);
			dataProvince.add(rs2[1]);
			
			clearCities(0);
			codeCity.add(rs1[2]);
			dataCity.add(rs2[2]);
			
			clearAreas(0);
			codeArea.add(rs1[3]);
			dataArea.add(rs2[3]);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// Selection and refresh run even after a failure so the spinners show whatever the lists
		// now hold.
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
	 * Destination counterpart of filladdress, with the same one-entry-per-level result and blanked
	 * recorded codes.
	 */
	private void fill2address(String[] rs1, String[] rs2){

		m_LastCountry2Code = "";
		m_LastProvince2Code = "";
		m_LastCity2Code = "";
		m_LastArea2Code = "";

		try{
			clearContries(1);
			code2Contries.add(rs1[0]);
			data2Contries.add(rs2[0]);
			
			clearProvinces(1);
			code2Province.add(rs1[1]);
			data2Province.add(rs2[1]);
			
			clearCities(1);
			code2City.add(rs1[2]);
			data2City.add(rs2[2]);
			
			clearAreas(1);
			code2Area.add(rs1[3]);
			data2Area.add(rs2[3]);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		spi_2country.setSelection(0);
		adapte2Country.notifyDataSetChanged();
		spi_2province.setSelection(0);
		adapte2Province.notifyDataSetChanged();
		spi_2city.setSelection(0);
		adapte2City.notifyDataSetChanged();
		spi_2area.setSelection(0);
		adapte2Area.notifyDataSetChanged();

	}
	
	/**
	 * Wraps the parent id into a 90001 request. Every address level uses this one command, so the
	 * caller must set the session tag before calling it.
	 */
	private void getAmtUnitAddr(JSONObject paraobj){
		JSONObject jsonObject = new JSONObject();
		
		try {
			
			jsonObject.put("cmd", 90001);
			jsonObject.put("parameter", paraobj);
						
		} catch (JSONException e) {
			e.printStackTrace();
		}
		getAsyncData(90001,jsonObject);
		// With no network nothing went out, so no reply comes to clear the level.
		if (!APP.isNetworkConnected(getApplicationContext()))
			Session.getSession().remove("cmd");
	}

	@Override
	public void processData(int cmdReq, Object obj) {
		if (null == obj)
		{
			Toast.makeText(getApplicationContext(),"服务器没有数据返回",Toast.LENGTH_LONG).show();
			if (90001 == cmdReq)
				Session.getSession().remove("cmd"); // the next touch may ask for the list again
			return;
		}
		
		int ipos;
		
		if (90001 == cmdReq)
		{
			// Every address level is fetched with the same command 90001, so the "cmd" tag stored
			// in the session at touch time is the only thing that tells which spinner this
			// response belongs to. A touch while it is on its way is held back.
			if (Session.getSession().get("cmd").equals("GET_CONTRY"))
			{	
				// The code selected now is remembered before the list is replaced, so the loader
				// can reselect it and SpinnerListener can later tell a real change from a repeat.
				ipos = spi_country.getSelectedItemPosition();
				if (ipos != -1)
					m_LastCountryCode = codeContries.get(ipos).toString();
				
				// On success the spinner is set to the returned index and opened with
				// performClick, finishing the touch that TouchListener consumed. For example, a
				// code that moves from position 2 to position 5 in the new list leaves 5 selected.
				// A -1 result leaves the spinner closed.
				ipos = parseAddrinfo("country",obj,m_LastCountryCode);
				if (ipos != -1){
					spi_country.setSelection(ipos);
					adapteCountry.notifyDataSetChanged();
					spi_country.performClick();
				}
			}else if (Session.getSession().get("cmd").equals("GET_PROVINCE"))
			{
				ipos = spi_province.getSelectedItemPosition();
					if (ipos != -1)
						m_LastProvinceCode = codeProvince.get(ipos).toString();
				ipos = parseAddrinfo("province",obj,m_LastProvinceCode);
				if (ipos != -1){
					spi_province.setSelection(ipos);
					adapteProvince.notifyDataSetChanged();
					spi_province.performClick();
				}
			}else if (Session.getSession().get("cmd").equals("GET_CITY"))
			{
				ipos = spi_city.getSelectedItemPosition();
					if (ipos != -1)
						m_LastCityCode = codeCity.get(ipos).toString();
			    ipos = parseAddrinfo("city",obj,m_LastCityCode);
			    if (ipos != -1){
			        spi_city.setSelection(ipos);
			        adapteCity.notifyDataSetChanged();
			        spi_city.performClick();
			    }
			    
			}else if (Session.getSession().get("cmd").equals("GET_AREA"))
			{
				ipos = spi_area.getSelectedItemPosition();
				if (ipos != -1)
					m_LastAreaCode = codeArea.get(ipos).toString();
				ipos = parseAddrinfo("area",obj,m_LastAreaCode);
				if (ipos != -1){
					spi_area.setSelection(ipos);
					adapteArea.notifyDataSetChanged();
					spi_area.performClick();
				}
			    
			}else if (Session.getSession().get("cmd").equals("GET_2CONTRY"))
			{	
				// The destination branches repeat the source ones through parseAddr2info and the
				// 2-tagged spinners and recorded codes.
				ipos = spi_2country.getSelectedItemPosition();
				if (ipos != -1)
					m_LastCountry2Code = code2Contries.get(ipos).toString();
				
				ipos = parseAddr2info("country",obj,m_LastCountry2Code);
				if (ipos != -1){
					spi_2country.setSelection(ipos);
					adapte2Country.notifyDataSetChanged();
					spi_2country.performClick();
				}
			}else if (Session.getSession().get("cmd").equals("GET_2PROVINCE"))
			{
				ipos = spi_2province.getSelectedItemPosition();
				if (ipos != -1)
					m_LastProvince2Code = code2Province.get(ipos).toString();
				ipos = parseAddr2info("province",obj,m_LastProvince2Code);
				if (ipos != -1){
					spi_2province.setSelection(ipos);
					adapte2Province.notifyDataSetChanged();
					spi_2province.performClick();
				}
			}else if (Session.getSession().get("cmd").equals("GET_2CITY"))
			{
				ipos = spi_2city.getSelectedItemPosition();
				if (ipos != -1)
					 m_LastCity2Code = code2City.get(ipos).toString();
			    
				ipos = parseAddr2info("city",obj,m_LastCity2Code);
			    if (ipos != -1){
			        spi_2city.setSelection(ipos);
			        adapte2City.notifyDataSetChanged();
			        spi_2city.performClick();
			    }
			    
			}else if (Session.getSession().get("cmd").equals("GET_2AREA"))
			{
				ipos = spi_2area.getSelectedItemPosition();
				if (ipos != -1)
					 m_LastArea2Code = code2Area.get(ipos).toString();
				ipos = parseAddr2info("area",obj,m_LastArea2Code);
				   if (ipos != -1){
				       spi_2area.setSelection(ipos);
				       adapte2Area.notifyDataSetChanged();
				       spi_2area.performClick();
				   }
			    
			}
			
			//移除标识
			Session.getSession().remove("cmd");
		}else if (25001 == cmdReq || 25002 == cmdReq)
		{
			// Only a reply whose result.code is 0 counts as stored. Success sets "qma_opt" to
			// "refresh" in the Session and closes the screen; a failure keeps the form open with
			// its data for another try.
			boolean bsucces = false;
			if(obj!=null)
			{
				JSONObject jso = (JSONObject)obj;
				try {
					JSONObject jsoResult = (JSONObject)jso.get("result");
					
					if (0==jsoResult.getInt("code")){
					  bsucces = true;
					  Toast.makeText(getApplicationContext(),"数据提交成功",Toast.LENGTH_LONG).show();
					}else{
					  Toast.makeText(getApplicationContext(),"数据提交失败:"+jsoResult.getString("errmsg"),Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			if (bsucces)
			{
			    Session.getSession().put("qma_opt", "refresh");
		    	finish();
			}

		}else if (25004 ==cmdReq)
		{
			try {
				JSONObject jso = (JSONObject)obj;
				JSONObject jsoResult = (JSONObject)jso.get("result");
				
			    if (0==jsoResult.getInt("code")){
			       // Addresses come as four slash-separated ids and four names, the same layout
			       // onSubmitClick sends, and are rebuilt as one entry per spinner.
			       JSONObject jsoContent = (JSONObject)jso.get("content"); 
			       // fill the source address
			       String ss = jsoContent.getString("s_addr_id");
			       String[] rs = ss.split("/");
			       ss = jsoContent.getString("s_addr_name");
			       String[] rs2 = ss.split("/");
			       filladdress(rs,rs2);
			       // fill other information 
			       et_telnum.setText(jsoContent.getString("mobileno"));
			       et_username.setText(!jsoContent.isNull("userName")?jsoContent.getString("userName"):"");
			       et_address.setText(!jsoContent.isNull("s_address")?jsoContent.getString("s_address"):"");
			       conditionInfoId = jsoContent.getString("conditionInfoId");
			       // fill the aircon number data in spinner
			       String sAircon = jsoContent.getString("regnum");
			       // Finds the unit whose regCode part equals the record's regnum, ignoring case.
			       // Selecting an index above 0 fires onItemSelected, so m_isFirst is set first to
			       // skip that call and keep the record's own address. Index 0 is already selected
			       // and fires nothing new.
			       for(int i=0;i<dataAirconTypes.size();i++){
			    	   String str=dataAirconTypes.get(i).toString();
			    	   int start=str.indexOf("/")+1;
			    	   String airconregnum = dataAirconTypes.get(i).subSequence(start, str.length()).toString();
			    	   if(airconregnum.equalsIgnoreCase(sAircon))
			    	   {
			    		  
			    		   if (i>0)
			                 m_isFirst = true;
			    		   
			    		   spi_aircon_type.setSelection(i);
			    		   break;
			    	   }
			       }
				  // fill the destination address 
			       ss = jsoContent.getString("d_addr_id");
				   rs = ss.split("/");
				   ss = jsoContent.getString("d_addr_name");
				   rs2 = ss.split("/");
				   fill2address(rs,rs2);
				   // fill reservation date and time
				    ss = jsoContent.getString("subs_time");
				    // subs_time is split on the first space into date and time, the date on
				    // hyphens and the time on colons. Example: month "07" gives mMonth 6, and a
				    // time of "14:05:00" gives mHour 14 and mMinute 5.
				    ipos = ss.indexOf(" ");
				    String sdate = ss.substring(0,ipos);
				    String stime = ss.substring(ipos+1);
				    
				    ipos = sdate.indexOf("-");
				    String syear = sdate.substring(0, ipos);
				    String md = sdate.substring(ipos+1);
				    ipos = md.indexOf("-");
				    String smonth = md.substring(0,ipos);
				    String sday = md.substring(ipos+1);
				    
				    mYear = Integer.parseInt(syear);
	                mMonth = Integer.parseInt(smonth)-1; 
	                mDay = Integer.parseInt(sday);
	                
	                ipos = stime.indexOf(":");
	                mHour = Integer.parseInt(stime.substring(0,ipos));
	                md = stime.substring(ipos+1);
	                ipos = md.indexOf(":");
	                mMinute = Integer.parseInt(md.substring(0,ipos)); 
	                updateDateDisplay();
	                updateTimeDisplay();     
					
				    // A null d_address becomes an empty field instead of text from the reply.
				    et_2address.setText(!jsoContent.isNull("d_address")?jsoContent.getString("d_address"):"");
			    }else{
				  Toast.makeText(getApplicationContext(),jsoResult.getString("errmsg"),Toast.LENGTH_LONG).show();
			    }
			} catch (JSONException e) {
				e.printStackTrace();
		}
	}else if (12015 ==cmdReq)
	{
		// Prefills the source address from the unit's stored location, but only when both addr_id
		// and addr_name are non-empty; otherwise the form stays as it is. Errors inside the
		// content are logged and not shown to the user.
		JSONObject jso = (JSONObject)obj;
		Log.i("CMD_GET_AIRCON_LOCATION", jso.toString());
		try {
			JSONObject jsoResult = (JSONObject)jso.get("result");
			
		    if (0==jsoResult.getInt("code")){
		       JSONObject jsoContent = (JSONObject)jso.get("content"); 
		       // fill the source address
		       try{
		    	   location = jsoContent.getString("location");
		           String ss = jsoContent.getString("addr_id");
		           if(ss.length()>0)
		           {
		              String[] rs = ss.split("/");
			          ss = jsoContent.getString("addr_name");
			          if(ss.length()>0)
			          {
			             String[] rs2 = ss.split("/");
			             filladdress(rs,rs2);
			             et_address.setText(location.equals(null)?"":location);
			          }
		           }
		         }catch(Exception e){
			     e.printStackTrace();
			     Log.e("CMD_GET_AIRCON_LOCATION:parse addr_id", e.toString());
		      }
		       
		    }else{
			  Toast.makeText(getApplicationContext(),jsoResult.getString("errmsg"),Toast.LENGTH_LONG).show();
		    }
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("CMD_GET_AIRCON_LOCATION:JSON Parser", e.toString());
	  }
	}
	}
	
	/**
	 * Binds the list to a new adapter on the given spinner and attaches both shared listeners.
	 * ArrayAdapter keeps the list it is given, so later changes show after notifyDataSetChanged;
	 * this is why the clear and load methods change these field lists in place instead of
	 * replacing them.
	 */
	private ArrayAdapter<CharSequence> addSpinner(int vresid,int promptId, List<CharSequence> objects)
	{
		Spinner spi = (Spinner) super.findViewById(vresid);
		spi.setPromptId(promptId);
	    ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item,objects);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spi.setAdapter(adapter);
		spi.setOnItemSelectedListener(SpinnerListener);
		spi.setOnTouchListener(TouchListener);
		
		return adapter;
	}
	
	/**
	 * Sets the booking date to today and shows it.
	 */
	private void setDateTime(){
	    final Calendar c = Calendar.getInstance();
	    mYear = c.get(Calendar.YEAR);
	    mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        
	   updateDateDisplay();
	}
	
	/**
	 * Sets the booking time to the current hour and minute and shows it.
	 */
	private void setTimeOfDay(){
	  	final Calendar c = Calendar.getInstance();
	  	mHour = c.get(Calendar.HOUR_OF_DAY);
        mMinute = c.get(Calendar.MINUTE);

	  	updateTimeDisplay();	
	}
	
	/**
	 * Writes year-MM-dd with month and day zero-padded; for example mMonth 2 and mDay 7 give
	 * "-03-07" after the year. The padding lets onSubmitClick compare dates as plain strings.
	 */
	private void updateDateDisplay() {
		showDate.setText(new StringBuilder().append(mYear).append("-")
		.append(mMonth + 1 < 10 ? ("0" + (mMonth + 1)) : (mMonth + 1)).append("-")
		.append(mDay < 10 ? ("0" + mDay) : mDay));
	}
	
	/**
	 * The hour is not padded but the minute is, and seconds are always ":00"; 9 and 5 give
	 * "9:05:00".
	 */
	private void updateTimeDisplay() {
		showTime.setText(new StringBuilder().append(mHour).append(":")
		.append(mMinute < 10 ? ("0" + mMinute) : mMinute).append(":00"));
	}
	
	/** {@inheritDoc} */
	@Override
	protected Dialog onCreateDialog(int id) {
		// The time picker is built in 24-hour mode; ids other than the two known ones go to the
		// base class.
		Dialog dialog = null;
		switch (id) {
		case DATE_DIALOG_ID:
			dialog = new DatePickerDialog(this, mDateSetListener, mYear, 
							mMonth, mDay);
			break;
			
		case TIME_DIALOG_ID:
			dialog = new TimePickerDialog(this, mTimeSetListener, 
					mHour,mMinute, true);
			break;
					
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
	      // Pushes the current fields into the cached dialog so it shows values loaded from a
	      // record or picked earlier, not those it was first built with.
	      switch (id)
	      {
	          case DATE_DIALOG_ID:
	              ((DatePickerDialog)dialog).updateDate(mYear, mMonth, mDay);
	              break;
	              
	          case TIME_DIALOG_ID:
	        	     ((TimePickerDialog)dialog).updateTime(mHour, mMinute);
	        	    	    
			      break;

			default:
			    break;
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_relocation_applyfor);
		
		Intent intent = getIntent();
		String opttype = intent.getStringExtra("opttype");
		OPT_ADD = opttype.equalsIgnoreCase("add");
		
		et_telnum = (EditText) findViewById(R.id.et_telnum);
		et_username = (EditText) findViewById(R.id.et_username);
		et_address = (EditText) findViewById(R.id.et_address);
		et_2address =(EditText) findViewById(R.id.et_2address);
		
		setInputMaxLength(et_telnum,11);
		setInputMaxLength(et_username, 16);
		setInputMaxLength(et_address, 50);
		setInputMaxLength(et_2address, 50);
				
		showDate = (EditText) findViewById(R.id.et_subscribe_date);
		showTime = (EditText) findViewById(R.id.et_subscribe_time);
		
		showDate.setOnTouchListener(EditTouchListener);
		showTime.setOnTouchListener(EditTouchListener);
		
			
		// On API level 10 and below the fields get no input type, so no keyboard appears. Newer
		// versions hide the keyboard for the window and turn it off per field by reflection,
		// trying setShowSoftInputOnFocus first and setSoftInputShownOnFocus only if that fails.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1 ){
			 showDate.setInputType(InputType.TYPE_NULL);
			 showTime.setInputType(InputType.TYPE_NULL);
		}else
		{
			  this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		     // 通过反射禁止日期和时间输入框获得焦点时弹出软键盘
		     boolean bok = true;
		     try 
		     {
		             Class<EditText> cls = EditText.class;
		             Method setShowSoftInputOnFocus;
		             setShowSoftInputOnFocus = cls.getMethod(
		                   "setShowSoftInputOnFocus", boolean.class);
		            setShowSoftInputOnFocus.setAccessible(true);
		            setShowSoftInputOnFocus.invoke(showDate, false);
		            setShowSoftInputOnFocus.invoke(showTime, false);
		     } catch (Exception e) 
		     {
		             e.printStackTrace();
		             bok = false;
		     }
		     if (!bok)
		    	try 
			    {
			        Class<EditText> cls = EditText.class;
			        Method setSoftInputShownOnFocus;
			        setSoftInputShownOnFocus = cls.getMethod(
			              "setSoftInputShownOnFocus", boolean.class);
			        setSoftInputShownOnFocus.setAccessible(true);
			        setSoftInputShownOnFocus.invoke(showDate, false);
			        setSoftInputShownOnFocus.invoke(showTime, false);
			    } catch (Exception e) 
			    {
			        e.printStackTrace();
			    } 		     
		}
		
		TextView tv_title = (TextView)findViewById(R.id.tv_title_name);
		if (OPT_ADD)
		{
			tv_title.setText(R.string.name_applyfor_relocation);
			
			// Defaults the booking to now; setDateTime and setTimeOfDay then write it into the two
			// fields.
			final Calendar c = Calendar.getInstance();
		    mYear = c.get(Calendar.YEAR);
		    mMonth = c.get(Calendar.MONTH);
	        mDay = c.get(Calendar.DAY_OF_MONTH);
	        mHour = c.get(Calendar.HOUR_OF_DAY);
	        mMinute = c.get(Calendar.MINUTE);
		    
		    setDateTime();
			setTimeOfDay();
		}else
		{
		    tv_title.setText(R.string.name_modify_applyfor_relocation);
		    RecID = intent.getStringExtra("recid");	
		}
		
		//source ctrls
		adapteCountry = addSpinner(R.id.sele_country, R.string.name_select_country, dataContries); 
		adapteProvince = addSpinner(R.id.sele_province, R.string.name_select_province, dataProvince);
		adapteCity = addSpinner(R.id.sele_city, R.string.name_select_city, dataCity);
		adapteArea = addSpinner(R.id.sele_area, R.string.name_select_area, dataArea);

		spi_country = (Spinner) super.findViewById(R.id.sele_country);
		spi_province = (Spinner) super.findViewById(R.id.sele_province);
		spi_city = (Spinner) super.findViewById(R.id.sele_city);
		spi_area = (Spinner) super.findViewById(R.id.sele_area);
		
		//destination ctrls
		adapte2Country = addSpinner(R.id.sele_2country, R.string.name_select_country, data2Contries); 
		adapte2Province = addSpinner(R.id.sele_2province, R.string.name_select_province, data2Province);
		adapte2City = addSpinner(R.id.sele_2city, R.string.name_select_city, data2City);
		adapte2Area = addSpinner(R.id.sele_2area, R.string.name_select_area, data2Area);

		spi_2country = (Spinner) super.findViewById(R.id.sele_2country);
		spi_2province = (Spinner) super.findViewById(R.id.sele_2province);
		spi_2city = (Spinner) super.findViewById(R.id.sele_2city);
		spi_2area = (Spinner) super.findViewById(R.id.sele_2area);
		
		// Only main units are offered, each as "name/regCode". With none the spinner is empty and
		// submit stops at the unit check.
		List<CloudAircon> aircons = APP.getAirconManager().getAirconInfoList();
		for(int i=0;i<aircons.size();i++){
			if(aircons.get(i).isMain()){
				dataAirconTypes.add(aircons.get(i).getAirconName()+"/"+aircons.get(i).getRegCode());
			}
		}
		adapteAirconNo = addSpinner(R.id.spinner_aircon_type,R.string.name_select_aircon_no, dataAirconTypes);
		spi_aircon_type = (Spinner) findViewById(R.id.spinner_aircon_type);
			
		if (OPT_ADD)
		{
			// Add mode prefills from the user's profile and uses the same profile address for both
			// source and destination detail.
			et_telnum.setText(APP.userprofile.MobilePhone);
			et_username.setText(APP.userprofile.UserName);
			et_address.setText(APP.userprofile.Addr);
			et_2address.setText(APP.userprofile.Addr);
			
		}else{
			JSONObject jsonObject = new JSONObject();
			try {
				
				jsonObject.put("cmd", 25004);
				
				// Builds {id:"<RecID>"} as JSON text; org.json's parser accepts the unquoted key.
				String jsstr = String.format("{id:\"%s\"}", RecID);
		
				jsonObject.put("parameter", new JSONObject(jsstr));
				
				getAsyncData(25004,jsonObject);
						
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Checks in this order: phone, unit, booking date (add mode only), the four source levels and
	 * then each destination level. The first failure shows a toast and returns without sending
	 * anything.
	 */
	public void onSubmitClick(View v){
		
		EditText et_telnum = (EditText) findViewById(R.id.et_telnum);
		String stel = et_telnum.getText().toString();
		// A length of 1 to 11 is required before isMobileNO is asked.
		if (stel.length()==0 || stel.length()>11)
		{
			Toast.makeText(getApplicationContext(), "请输入正确的手机号码", Toast.LENGTH_LONG).show();
			return;
		}

		if ( !isMobileNO(stel) ){
			Toast.makeText(getApplicationContext(), "请输入正确的手机号码", Toast.LENGTH_LONG).show();
			return;
		}
		
		EditText et_username = (EditText)findViewById(R.id.et_username);
		
		// A null selection maps to "-" so one test covers an empty spinner; the same mapping is
		// used for each address level below.
		String airconNo = spi_aircon_type.getSelectedItem() == null ? "-" : spi_aircon_type.getSelectedItem().toString();
		if (airconNo.equalsIgnoreCase("-"))
		{
			Toast.makeText(getApplicationContext(), "没有选择空调", Toast.LENGTH_LONG).show();
			return;
		}
		if (OPT_ADD){
			
			SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			String strdate = sDateFormat.format(new Date());
			
			Log.d("Calendar compare", strdate + " " + showDate.getText().toString());
			
			// The booking date must be after today. Both strings are yyyy-MM-dd with zero padding,
			// so string order equals date order; today or earlier is refused.
			if(strdate.compareTo(showDate.getText().toString())>=0)
			{
				Toast.makeText(getApplicationContext(), "预约日期必须大当前申请日期", Toast.LENGTH_LONG).show();
				return;
			}else{
				Log.i("Calendar compare", "OK");
			}
		}
		
		
		String country = ((Spinner)findViewById(R.id.sele_country)).getSelectedItem() == null ? "-" : ((Spinner)findViewById(R.id.sele_country)).getSelectedItem().toString();
		String province = ((Spinner)findViewById(R.id.sele_province)).getSelectedItem() == null ? "-" : ((Spinner)findViewById(R.id.sele_province)).getSelectedItem().toString();
		String city = ((Spinner)findViewById(R.id.sele_city)).getSelectedItem() == null ? "-" : ((Spinner)findViewById(R.id.sele_city)).getSelectedItem().toString();
		String area = ((Spinner)findViewById(R.id.sele_area)).getSelectedItem() == null ? "-" : ((Spinner)findViewById(R.id.sele_area)).getSelectedItem().toString();
		
		if (country.equalsIgnoreCase("-")||province.equalsIgnoreCase("-")||
				city.equalsIgnoreCase("-")||area.equalsIgnoreCase("-"))
		{
			Toast.makeText(getApplicationContext(), "没有填充完整的源地址信息", Toast.LENGTH_LONG).show();
			return;
		}
		
		// Each position indexes the matching code list, so the ids come out in the same order as
		// the names just read.
		int country_pos = ((Spinner)findViewById(R.id.sele_country)).getSelectedItemPosition();
		String s_country_code = codeContries.get(country_pos).toString();
		
		int province_pos = ((Spinner)findViewById(R.id.sele_province)).getSelectedItemPosition();
		String s_province_code = codeProvince.get(province_pos).toString();

		int city_pos = ((Spinner)findViewById(R.id.sele_city)).getSelectedItemPosition();
		String s_city_code =codeCity.get(city_pos).toString();
		
		int area_pos = ((Spinner)findViewById(R.id.sele_area)).getSelectedItemPosition();
		String s_area_code = codeArea.get(area_pos).toString();
		
		EditText et_address = (EditText)findViewById(R.id.et_address);
		
		String country2 = ((Spinner)findViewById(R.id.sele_2country)).getSelectedItem() == null ? "-" : ((Spinner)findViewById(R.id.sele_2country)).getSelectedItem().toString();
		if (country2.equalsIgnoreCase("-"))
		{
			Toast.makeText(getApplicationContext(), "没有填充完整的目的地址信息", Toast.LENGTH_LONG).show();
			return;
		}
		
		String province2 = ((Spinner)findViewById(R.id.sele_2province)).getSelectedItem() == null ? "-" : ((Spinner)findViewById(R.id.sele_2province)).getSelectedItem().toString();
		if (province2.equalsIgnoreCase("-"))
		{
			Toast.makeText(getApplicationContext(), "没有填充完整的目的地址信息", Toast.LENGTH_LONG).show();
			return;
		}
		
		String city2 = ((Spinner)findViewById(R.id.sele_2city)).getSelectedItem() == null ? "-" : ((Spinner)findViewById(R.id.sele_2city)).getSelectedItem().toString();
		if (city2.equalsIgnoreCase("-"))
		{
			Toast.makeText(getApplicationContext(), "没有填充完整的目的地址信息", Toast.LENGTH_LONG).show();
			return;
		}
		
		String area2 = ((Spinner)findViewById(R.id.sele_2area)).getSelectedItem() == null ? "-" : ((Spinner)findViewById(R.id.sele_2area)).getSelectedItem().toString();
		if (area2.equalsIgnoreCase("-"))
		{
			Toast.makeText(getApplicationContext(), "没有填充完整的目的地址信息", Toast.LENGTH_LONG).show();
			return;
		}
		
		int country_2pos = ((Spinner)findViewById(R.id.sele_2country)).getSelectedItemPosition();
		String s_country_2code = code2Contries.get(country_2pos).toString();
		
		int province_2pos = ((Spinner)findViewById(R.id.sele_2province)).getSelectedItemPosition();
		String s_province_2code = code2Province.get(province_2pos).toString();

		int city_2pos = ((Spinner)findViewById(R.id.sele_2city)).getSelectedItemPosition();
		String s_city_2code =code2City.get(city_2pos).toString();
		
		int area_2pos = ((Spinner)findViewById(R.id.sele_2area)).getSelectedItemPosition();
		String s_area_2code = code2Area.get(area_2pos).toString();
		
		EditText et_2address = (EditText)findViewById(R.id.et_2address);
		
		// The unit entry is split at its first slash into the name sent as conditionInfoName and
		// the regcode sent as regnum.
		int ipos = airconNo.indexOf("/");
		String airconname = airconNo.subSequence(0, ipos).toString();
		String regcode = airconNo.subSequence(ipos+1, airconNo.length()).toString();
		
		JSONObject paraobj = new JSONObject();
		JSONObject jsonObject = new JSONObject();
		try {
			if (!OPT_ADD)
				paraobj.put("id", RecID);
			
			paraobj.put("mobileno", et_telnum.getText().toString());
			paraobj.put("userName", et_username.getText().toString());
			paraobj.put("conditionInfoId", conditionInfoId);
			paraobj.put("conditionInfoName", airconname);
			paraobj.put("regnum", regcode);
			
			// A time shorter than 6 characters gets ":00" added; text from updateTimeDisplay
			// already ends in ":00".
			String hm = showTime.getText().toString();
			if (hm.length()<6)
				hm += ":00";
			
			paraobj.put("subs_time", showDate.getText().toString()+" "+hm);
			
			// Names and ids are joined as country/province/city/area, the same layout 25004
			// replies are split by; the area id alone also goes out as s_addr_endid.
			String addr_names = country+"/"+province+"/"+city+"/"+area;
			String addr_ids = s_country_code+"/"+s_province_code+"/"+s_city_code+"/"+s_area_code;
			paraobj.put("s_addr_name", addr_names);
			paraobj.put("s_addr_id", addr_ids);
			paraobj.put("s_addr_endid", s_area_code);
			paraobj.put("s_address",et_address.getText().toString());

			String addr_2names = country2+"/"+province2+"/"+city2+"/"+area2;
			String addr_2ids = s_country_2code+"/"+s_province_2code+"/"+s_city_2code+"/"+s_area_2code;

			paraobj.put("d_addr_name", addr_2names);
			paraobj.put("d_addr_id", addr_2ids);
			paraobj.put("d_addr_endid", s_area_2code);
			paraobj.put("d_address",et_2address.getText().toString());
			
			if (OPT_ADD)
			     jsonObject.put("cmd", 25001);
			else //modify
				 jsonObject.put("cmd", 25002);
				
			jsonObject.put("parameter", paraobj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The same command number is given to getAsyncData so processData routes the reply into
		// its 25001/25002 branch.
		if (OPT_ADD)
		    getAsyncData(25001,jsonObject);
		else
			getAsyncData(25002,jsonObject);
		
		Log.i("add/modify reloacation",jsonObject.toString());
	}
	
	/**
	 * Closes without sending anything and without setting "qma_opt".
	 */
	public void onCancelClick(View v){
		finish();
	}
}
