/*
 * Lets the user pick a device's address from a chain of spinners, country, province, city and
 * area, and enter a free-text detail, then sends it to the server and stores it locally. Each
 * spinner shows a list of names and keeps a parallel list of codes. Its list is fetched only when
 * the spinner is touched: the touch listener records the pending level under "cmd" in the shared
 * Session, and getAmtUnitAddr sends request 90001 with the parent's code. processData then fills
 * that list, reselects the prior choice and opens the dropdown. Picking a different entry empties
 * every level below it, and the update button sends request 110014, whose successful reply saves
 * the address and closes the activity.
 */
package com.obletia.icongo.android.controller.activity;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.obletia.icongo.android.util.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressPopDialog extends BaseActivity {
	
	private String                        RecID; 
	private static final int SHOW_DATAPICK=0;
	private static final int DATE_DIALOG_ID=11; 
	
	/**
	 * Held so that processData can store the address in the aircon manager after a successful
	 * update reply.
	 */
	private CairconApplication      m_application;
	private Spinner   spi_country;
	private Spinner   spi_province;
	private Spinner   spi_city;
	private Spinner   spi_area;
	
 
	/**
	 * Read from the "aircondid" extra; it is sent as "aircondregcode" in the update request and
	 * passed again when saving locally.
	 */
	String strAircondID="";
	
	/* 上一个国家 code */
	private String m_LastCountryCode;
	
	/* 上一个省份 code*/
	private String m_LastProvinceCode;
	
	/* 上一个城市 code*/
	private String m_LastCityCode;
	
	/* 上一个区域 code*/
	private String m_LastAreaCode;
	
	/* 三个属性表示国家 ，省份，城市和区域的值  */
	private ArrayAdapter<CharSequence>  adapteCountry   = null; 
	/**
	 * Each level has a pair of lists: dataX holds the display names and codeX holds the ids at the
	 * same index. The adapter wraps dataX itself, so each list is changed in place and then
	 * notifyDataSetChanged makes the spinner show the change.
	 */
	private List<CharSequence>          dataContries    = new ArrayList<CharSequence>();
	private List<CharSequence>          codeContries    = new ArrayList<CharSequence>();
	
	private ArrayAdapter<CharSequence>  adapteProvince  = null; 
	private List<CharSequence>          dataProvince    = new ArrayList<CharSequence>();
	private List<CharSequence>          codeProvince    = new ArrayList<CharSequence>();
	
	private ArrayAdapter<CharSequence>  adapteCity      = null; 
	private List<CharSequence>          dataCity        = new ArrayList<CharSequence>();
	private List<CharSequence>          codeCity        = new ArrayList<CharSequence>();
	
	private ArrayAdapter<CharSequence>  adapteArea      = null; 
	private List<CharSequence>          dataArea        = new ArrayList<CharSequence>();
	private List<CharSequence>          codeArea        = new ArrayList<CharSequence>();
	
	/* 标识 true for add , false for modify  */
	private boolean OPT_ADD                    = true;
	
	/**
	 * Each clear helper empties a level's names and codes together, so the two lists stay aligned
	 * by index.
	 */
	private void  clearContries()
	{
		dataContries.clear();
		codeContries.clear();
	}
	
	private void  clearProvinces()
	{
		dataProvince.clear();
		codeProvince.clear();
	}
	
	private void  clearCities()
	{
		dataCity.clear();
		codeCity.clear();
	}
	
	private void  clearAreas()
	{
		dataArea.clear();
		codeArea.clear();
	}
		
    /**
     * Clears the levels below a spinner when its selected code differs, ignoring case, from the
     * code remembered for that level before its last reload. A null or empty remembered code turns
     * the clearing off, so prefilled entries and a first load do not wipe the children. Example:
     * remembered country "86", user picks "1": the province, city and area lists are emptied, so
     * touching one of those spinners shows the pick-the-parent toast. The area level has no
     * children and so has no case.
     */
    private Spinner.OnItemSelectedListener SpinnerListener = new Spinner.OnItemSelectedListener(){
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) { 
			int ctrlid = parent.getId(); 
			switch (ctrlid) {
				case R.id.sele_country:{
					String id = (String) codeContries.get(position);
					if(m_LastCountryCode != null && m_LastCountryCode.length() > 0 && !id.equalsIgnoreCase(m_LastCountryCode))
					{
						clearProvinces();
						clearCities();
						clearAreas();
						
						adapteProvince.notifyDataSetChanged();
						adapteCity.notifyDataSetChanged();
						adapteArea.notifyDataSetChanged(); 
					}
					break;
				}
				
				case R.id.sele_province:{
					String id = (String) codeProvince.get(position);
					if(m_LastProvinceCode != null && m_LastProvinceCode.length() > 0 && !id.equalsIgnoreCase(m_LastProvinceCode))
					{
						clearCities();
						clearAreas();							
						
						adapteCity.notifyDataSetChanged();
						adapteArea.notifyDataSetChanged();
					}
					break;
				}
					 
				case R.id.sele_city:{ 
					String id = (String) codeCity.get(position);
					if(m_LastCityCode != null && m_LastCityCode.length() > 0 && !id.equalsIgnoreCase(m_LastCityCode))
					{
						clearAreas();	 						
						adapteArea.notifyDataSetChanged();
					}
					break;
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

    /**
     * Turns a press on a spinner into a fetch of its list: the country level asks with id "-1",
     * and each lower level asks with the code selected in its parent. Returning true on
     * ACTION_DOWN for all four spinners stops the spinner from opening on its old list, and
     * processData opens it with performClick once the reply is loaded. Every other action returns
     * false and is passed on.
     */
    private Spinner.OnTouchListener TouchListener = new Spinner.OnTouchListener(){
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean result = false;
			switch(event.getAction())
			{
				case MotionEvent.ACTION_DOWN:{
		            // One list at a time: its reply finds its level only by the "cmd" entry, which a
		            // second request would overwrite. The touch waits for the reply that clears it.
		            if(Session.getSession().get("cmd") != null)
		            	return true;
		            if(R.id.sele_country == v.getId())
		            {
		            	JSONObject paraobj = new JSONObject();
		            	try {
							paraobj.put("id", "-1");
						} catch (JSONException e) {
							e.printStackTrace();
						}
		            	
		    			// The level is stored before sending so that processData can tell which
		    			// list the 90001 reply belongs to.
		    			Session.getSession().put("cmd", "GET_CONTRY");	    		
		            	getAmtUnitAddr(paraobj);
		        		result = true; 
		            }
		            else if(R.id.sele_province == v.getId())
		            {
			    		int sipos = spi_country.getSelectedItemPosition();
			    		// INVALID_POSITION means the parent spinner is empty, for example after a
			    		// parent change cleared it, so nothing is sent and "cmd" stays unset.
			    		if(Spinner.INVALID_POSITION!=sipos){
			    			String ccode = codeContries.get(sipos).toString();						
			    			JSONObject paraobj = new JSONObject();
			            	try {
								paraobj.put("id", ccode);
							} catch (JSONException e) {
								e.printStackTrace();
							}		            		
			            	
			    			Session.getSession().put("cmd", "GET_PROVINCE");
			            	getAmtUnitAddr(paraobj);
			    		}
			    		else{
			    			Toast.makeText(getApplicationContext(),"请先选择国家", Toast.LENGTH_LONG).show();
			    		}
			    		result = true;
		            }
		            else if(R.id.sele_city == v.getId())
		            {
		                int sipos = spi_province.getSelectedItemPosition();
		        		if(Spinner.INVALID_POSITION!=sipos){
		        			String provincecode = codeProvince.get(sipos).toString();
			    			JSONObject paraobj = new JSONObject();
			            	try {
								paraobj.put("id", provincecode);
							} catch (JSONException e) {
								e.printStackTrace();
							} 
			        		
			    			Session.getSession().put("cmd", "GET_CITY");
			            	getAmtUnitAddr(paraobj);
		        		}
		        		else{
			    			Toast.makeText(getApplicationContext(),"请先选择省市", Toast.LENGTH_LONG).show();
		        		}
		        		
		        		result = true;
		                         	
		            }
		            else if(R.id.sele_area == v.getId())
		            {
		                int sipos = spi_city.getSelectedItemPosition();
		        		if(Spinner.INVALID_POSITION!=sipos){
		        			String citycode = codeCity.get(sipos).toString();
			    			JSONObject paraobj = new JSONObject();
			            	try {
								paraobj.put("id", citycode);
							} catch (JSONException e) {
								e.printStackTrace();
							} 
			        		
			    			Session.getSession().put("cmd", "GET_AREA");
			            	getAmtUnitAddr(paraobj);
		        		}
		        		else{	 
			    			Toast.makeText(getApplicationContext(),"请先选择市县", Toast.LENGTH_LONG).show();
		        		} 
		        		result = true;
		            }			
		            break;
				}
				
				default:break;			
			}
			
			return result;
		}    	
    };
	
	/**
	 * Replaces the country lists with the reply's entries and returns the index whose id equals
	 * code, ignoring case, or 0 when none matches. A null or empty array returns 0 and leaves the
	 * old lists untouched. Example: ids ["86","1"] with code "1" return 1, and with duplicate ids
	 * the last match wins. An element that throws JSONException is logged and the loop goes on to
	 * the next one.
	 */
	private int  loadContryData(JSONArray jsobjs, String code)
	{
		int ctrynum = 0; 
		if(null == jsobjs || 0 == jsobjs.length())
		{
			ctrynum = 0;
		}
		else
		{
			clearContries();
			ctrynum = 0;
			
			int size= jsobjs.length();
			for(int i=0; i<size; i++)
			{
				try{
					JSONObject mtance = (JSONObject)jsobjs.get(i);			
	                dataContries.add(mtance.getString("name"));
	                codeContries.add(mtance.getString("id"));
					// 默认选择
	                if(null != code && code.equalsIgnoreCase(mtance.getString("id")))
	                {
						ctrynum = i;			
	                }
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		return ctrynum;
	}
	
	/**
	 * Same steps as loadContryData, applied to the province lists.
	 */
	private int  loadProvinceData(JSONArray jsobjs, String code)
	{
		int cprovincenum = 0; 
		if(null == jsobjs || 0 == jsobjs.length())
		{
			cprovincenum = 0;
		}
		else
		{
			clearProvinces();
			cprovincenum = 0;
			
			int size= jsobjs.length();
			for(int i=0; i<size; i++)
			{
				try{
					JSONObject mtance = (JSONObject)jsobjs.get(i);			
		            dataProvince.add(mtance.getString("name"));
                    codeProvince.add(mtance.getString("id"));
		            if(null != code && code.equalsIgnoreCase(mtance.getString("id"))){
		            	cprovincenum = i; 
		            }		                
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				} 
			}
		}
		
		return cprovincenum;
	}
	
	/**
	 * Same steps as loadContryData, applied to the city lists.
	 */
	private int  loadCityData(JSONArray jsobjs, String code)
	{
		int citynum = 0; 
		if(null == jsobjs || 0 == jsobjs.length())
		{
			citynum = 0;
		}
		else
		{
			clearCities();
			citynum = 0;
			
			int size= jsobjs.length();
			for(int i=0; i<size; i++)
			{
				try{
					JSONObject mtance = (JSONObject)jsobjs.get(i);			
			        dataCity.add(mtance.getString("name"));
                    codeCity.add(mtance.getString("id"));
			        if(null != code && code.equalsIgnoreCase(mtance.getString("id"))){
			            citynum = i; 
			        }		                
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				} 
			}
		}
		
		return citynum;
	}
	
	/**
	 * Same steps as loadContryData, applied to the area lists.
	 */
	private int  loadAreaData(JSONArray jsobjs, String code)
	{
		int cityareanum = 0; 
		if(null == jsobjs || 0 == jsobjs.length())
		{
			cityareanum = 0;
		}
		else
		{
			clearAreas();
			cityareanum = 0;
			
			int size= jsobjs.length();
			for(int i=0; i<size; i++)
			{
				try{
					JSONObject mtance = (JSONObject)jsobjs.get(i);			
		            dataArea.add(mtance.getString("name"));
                    codeArea.add(mtance.getString("id"));
		            if(null != code && code.equalsIgnoreCase(mtance.getString("id"))){
		            	cityareanum = i; 
		            }		                
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				} 
			}
		}
		
		return cityareanum;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.address_pop_dialog);
		
		m_application = (CairconApplication) getApplication();		 
		
		spi_country = (Spinner) super.findViewById(R.id.sele_country);
		spi_province = (Spinner) super.findViewById(R.id.sele_province);
		spi_city = (Spinner) super.findViewById(R.id.sele_city);
		spi_area = (Spinner) super.findViewById(R.id.sele_area);
		 
		// The intent must carry extras holding aircondid, addrid, addrname and addr, and addrid is
		// used below without a null check.
		strAircondID =  getIntent().getExtras().getString("aircondid");
		
		String strAddr_ID    =  getIntent().getExtras().getString("addrid");
		String strAddr_Name  =  getIntent().getExtras().getString("addrname");
		String strAddr       =  getIntent().getExtras().getString("addr");
		
		EditText et_addr_detail = (EditText) findViewById(R.id.et_addr_detail);
	
 
		// The adapters must exist before filladdress runs, because it notifies all four of them.
		adapteCountry = addSpinner(R.id.sele_country, R.string.name_select_country, dataContries);
		adapteProvince = addSpinner(R.id.sele_province, R.string.name_select_province, dataProvince);
		adapteCity = addSpinner(R.id.sele_city, R.string.name_select_city, dataCity);
		adapteArea = addSpinner(R.id.sele_area, R.string.name_select_area, dataArea);	
		
		
		// An addrid of four characters or fewer counts as no stored address and leaves all
		// spinners empty. Example: "86/11/1101/110101" splits into four codes, and addrname splits
		// into the four matching names at the same positions.
		if(strAddr_ID.length()>4){
			String[] rs = strAddr_ID.split("/");
			String[] ns = strAddr_Name.split("/");
			filladdress(rs, ns);
			et_addr_detail.setText(strAddr);
		}else{
			OPT_ADD = true;
		}
    		 
	
	}
	
	/**
	 * Seeds each level with exactly one entry, the stored code and name, so the spinners show the
	 * saved address without a server call. The remembered codes are set to "" so the selection
	 * events caused by setSelection do not clear the child levels. If the path has fewer than four
	 * parts, the index exception is caught and only the levels read before it are filled.
	 */
	private void filladdress(String[] rs1,String[] rs2)
	{
	
		m_LastCountryCode =""; 
		m_LastProvinceCode=""; 
		m_LastCityCode    =""; 
		m_LastAreaCode    =""; 
		
		try
		{
			/* 1.1 SELETED  COUNTRY */
			clearContries();
	        codeContries.add(rs1[0]);
	        dataContries.add(rs2[0]);
 
			/* 1.2 SELETED  PROVINCE */
			clearProvinces();
	        codeProvince.add(rs1[1]);
	        dataProvince.add(rs2[1]);
            
			/* 1.3 SELETED  CITY */
			clearCities();
	        codeCity.add(rs1[2]);
	        dataCity.add(rs2[2]);
            
			/* 1.4 SELETED  AREA */
			clearAreas();
	        codeArea.add(rs1[3]);
	        dataArea.add(rs2[3]);			
		}
		catch(Exception e){ 
			e.printStackTrace();		
		}
		
		/* 首先刷新 COUNTRY */	
		spi_country.setSelection(0);		
		adapteCountry.notifyDataSetChanged();
		
		/* 其次刷新 PROVINCE */
		spi_province.setSelection(0);
		adapteProvince.notifyDataSetChanged(); 
		
		/* 再其次是市 CITY  */		
		spi_city.setSelection(0);
		adapteCity.notifyDataSetChanged();
	 
		/* 最后更新区AERA */		
		spi_area.setSelection(0);
		adapteArea.notifyDataSetChanged(); 
		
	}
		
	/**
	 * Binds one spinner to its name list and attaches both shared listeners, returning the adapter
	 * so later loads can notify it. Both listeners switch on the view id, so only the four spinner
	 * ids handled there react.
	 */
	private ArrayAdapter<CharSequence>  addSpinner(int vresid, int promptId, List<CharSequence> objects)
	{
		Spinner spi = (Spinner) super.findViewById(vresid);
		spi.setPromptId(promptId);		
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, objects);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spi.setAdapter(adapter); 
		spi.setOnItemSelectedListener(SpinnerListener);
		spi.setOnTouchListener(TouchListener);
        return adapter;		
	}
	
	/**
	 * Wraps the level parameter in request 90001 together with the session token; processData
	 * handles the reply under that same number.
	 */
	private void getAmtUnitAddr(JSONObject paraobj)
	{		
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmd", 90001);
            jsonObject.put("token", APP.getToken());
	        jsonObject.put("parameter", paraobj);
        } catch (JSONException e1) {
            e1.printStackTrace();
        } 
		getAsyncData(90001, jsonObject);
		// With no network nothing went out, so no reply comes to clear the level.
		if(!APP.isNetworkConnected(getApplicationContext()))
			Session.getSession().remove("cmd");
	}

	/**
	 * Returns -1 on no reply, a nonzero status or malformed JSON, after showing a toast. The caller then
	 * leaves the spinner as it is. On success it returns the index to select, with 0 as the
	 * default.
	 */
	private int parseAddrinfo(String addrtype, Object obj, String selcode)
	{
		int selindex = -1;
		JSONObject response = (JSONObject) obj;
		if(null == response){
			Toast.makeText(getApplicationContext(), "服务器无响应", Toast.LENGTH_LONG).show();
			return selindex;
		}
		try{
			JSONObject result = (JSONObject) response.get("result");
			int status = result.getInt("code");
			if(0 == status){
				JSONArray  jsobjs =(JSONArray) response.get("content");
				// Set to 0 before dispatching, so a zero result code with an addrtype that matches
				// none of the four levels still counts as success and selects the first entry.
				selindex = 0;
				if(addrtype.equalsIgnoreCase("country")){
					selindex = loadContryData(jsobjs, selcode);
				}
				else if(addrtype.equalsIgnoreCase("province")){
					selindex = loadProvinceData(jsobjs, selcode);
				}
				else if(addrtype.equalsIgnoreCase("city")){
					selindex = loadCityData(jsobjs, selcode);
				}
				else if(addrtype.equalsIgnoreCase("area")){
					selindex = loadAreaData(jsobjs, selcode);		
				}
			}
			else{
	    		String err =result.getString("errmsg"); 
	    		Toast.makeText(getApplicationContext(), err, Toast.LENGTH_LONG).show();
			}
		}
		catch(JSONException e){
			e.printStackTrace();
    		Toast.makeText(getApplicationContext(), "服务器返回数据错误", Toast.LENGTH_LONG).show(); 
		}
		return selindex;
	}

	@Override
	public void processData(int cmdReq, Object obj) {
		if (90001 == cmdReq) {
			//处理返回的结果信息
			if(Session.getSession().get("cmd").equals("GET_CONTRY")){
				// The current selection's code is remembered before the list is replaced.
				// parseAddrinfo can then reselect the same entry in the new list, and the
				// selection listener clears the children only if the user then picks something
				// else.
				int pos = spi_country.getSelectedItemPosition();
				if(pos!=Spinner.INVALID_POSITION)
					m_LastCountryCode = codeContries.get(pos).toString();
				
				pos = parseAddrinfo("country", obj, m_LastCountryCode);
				if(pos!=-1){
					spi_country.setSelection(pos);		
					adapteCountry.notifyDataSetChanged();
					// Opens the dropdown that the touch listener held back on ACTION_DOWN, now
					// showing the fresh list.
					spi_country.performClick();
				}
			}
			else if(Session.getSession().get("cmd").equals("GET_PROVINCE")){
				int pos = spi_province.getSelectedItemPosition();
				if(pos!=Spinner.INVALID_POSITION)
					m_LastProvinceCode = codeProvince.get(pos).toString();
				
				pos = parseAddrinfo("province", obj, m_LastProvinceCode);
				if(pos!=-1){
					spi_province.setSelection(pos);		
					adapteProvince.notifyDataSetChanged();
					spi_province.performClick();
				}
			}
			else if(Session.getSession().get("cmd").equals("GET_CITY")){
				int pos = spi_city.getSelectedItemPosition();
				if(pos!=Spinner.INVALID_POSITION)
					m_LastCityCode = codeCity.get(pos).toString();
				
				pos = parseAddrinfo("city", obj, m_LastCityCode);
				if(pos!=-1){
					spi_city.setSelection(pos);		
					adapteCity.notifyDataSetChanged();
					spi_city.performClick();
				}
			}
			else if(Session.getSession().get("cmd").equals("GET_AREA")){
				int pos = spi_area.getSelectedItemPosition();
				if(pos!=Spinner.INVALID_POSITION)
					m_LastAreaCode = codeArea.get(pos).toString();
				
				pos = parseAddrinfo("area", obj, m_LastAreaCode);
				if(pos!=-1){
					spi_area.setSelection(pos);		
					adapteArea.notifyDataSetChanged();
					spi_area.performClick();
				}
			}

			// Cleared, so the next touch may ask for another list.
			Session.getSession().remove("cmd");
		}
		else if (110014 == cmdReq) {
	        
    		// On a zero result code the address is saved to the aircon manager, with values
    		// rebuilt from the spinners at reply time, and the activity closes. Otherwise the
    		// server's errmsg is shown and the dialog stays open.
    		JSONObject jso = (JSONObject) obj;
    		if(null == jso){
    			Toast.makeText(getApplicationContext(),"服务器无响应,更新地址失败",	Toast.LENGTH_LONG).show(); 
    			return;
    		}

    		try{
	    		JSONObject result = (JSONObject) jso.get("result");
	    		int status = result.getInt("code");
	    		if(0==status){
	    			result.getString("errmsg");
	    			EditText et_addr_detail = (EditText) findViewById(R.id.et_addr_detail);
	    			m_application.getAirconManager().setACaddr(strAircondID,getAddrID(), getAddrName(),et_addr_detail.getText().toString());
	    			finish();

	    		}
	    		else{
	    			String err = result.getString("errmsg");
	    			Toast.makeText(getApplicationContext(), err, Toast.LENGTH_LONG).show();
	    		}
    		} catch (JSONException e) {
	        	e.printStackTrace();
	        } 
	    }
	}
	
 

	@Override
	public boolean onTouchEvent(MotionEvent event){
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Joins the selected names with "/" from country downward and stops at the first level with no
	 * selection, so the result has between zero and four parts. Example: country and province
	 * selected with an empty city list gives "Country/Province".
	 */
	private String getAddrName(){
		String strAddrName="";
		Spinner spi_contry = (Spinner) super.findViewById(R.id.sele_country);
		Spinner spi_province = (Spinner) super.findViewById(R.id.sele_province);
		Spinner spi_city = (Spinner) super.findViewById(R.id.sele_city);
		Spinner spi_area = (Spinner) super.findViewById(R.id.sele_area);
		if (spi_contry.getSelectedItemPosition()!= Spinner.INVALID_POSITION)
		{
			strAddrName += spi_contry.getSelectedItem().toString();
			if (spi_province.getSelectedItemPosition()!= Spinner.INVALID_POSITION)
			{
				strAddrName += "/"+spi_province.getSelectedItem().toString();	
				if (spi_city.getSelectedItemPosition()!= Spinner.INVALID_POSITION)
				{
					strAddrName += "/"+spi_city.getSelectedItem().toString();
					if (spi_area.getSelectedItemPosition()!= Spinner.INVALID_POSITION)
					{
						strAddrName += "/"+spi_area.getSelectedItem().toString();	
					}
				}
			}
		}	
		return strAddrName;
	}
	/**
	 * Walks the levels the same way as getAddrName but takes the codes at the selected positions.
	 * The result is the "/"-joined id path that onCreate splits when the dialog opens again.
	 */
	private String getAddrID(){
		String strAddrID="";
		Spinner spi_contry = (Spinner) super.findViewById(R.id.sele_country);
		Spinner spi_province = (Spinner) super.findViewById(R.id.sele_province);
		Spinner spi_city = (Spinner) super.findViewById(R.id.sele_city);
		Spinner spi_area = (Spinner) super.findViewById(R.id.sele_area);
		if (spi_contry.getSelectedItemPosition()!= Spinner.INVALID_POSITION)
		{
			strAddrID += codeContries.get(spi_contry.getSelectedItemPosition());
			if (spi_province.getSelectedItemPosition()!= Spinner.INVALID_POSITION)
			{
				strAddrID += "/"+codeProvince.get(spi_province.getSelectedItemPosition());
				if (spi_city.getSelectedItemPosition()!= Spinner.INVALID_POSITION)
				{
					strAddrID += "/"+codeCity.get(spi_city.getSelectedItemPosition());
					if (spi_area.getSelectedItemPosition()!= Spinner.INVALID_POSITION)
					{
						strAddrID +="/"+codeArea.get(spi_area.getSelectedItemPosition());	
					}
				}
			}
		}			
		return strAddrID;
	}
	/**
	 * 响应界面控件的更新按钮的单击事件
	 * @param v 触发点击事件的按钮控件
	 */
	public void onUpdateClick(View v) {
		// Sends the four fields as request 110014; saving and closing happen in processData only
		// after a success reply.
		EditText et_addr_detail = (EditText) findViewById(R.id.et_addr_detail);
		Map<String, Object> mapParam = new HashMap<String, Object>();
		mapParam.put("aircondregcode", strAircondID); 
		mapParam.put("addr_name", getAddrName());
		mapParam.put("addr_id", getAddrID());
		mapParam.put("addr", et_addr_detail.getText().toString());
		getAsyncData(110014, mapParam);
	}
	/**
	 * 响应界面控件的取消按钮的单击事件
	 * @param v 触发点击事件的按钮控件
	 */
	public void onCancelClick(View v) {
		finish();
	}
}
