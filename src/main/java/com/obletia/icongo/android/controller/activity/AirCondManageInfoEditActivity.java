/*
 * Lets the user edit a stored air conditioner's name, location text and four-level address
 * (country, province, city, area), then sends the edit to the server. Each address level is a
 * spinner backed by two index-aligned lists: display names and ids. Touching a spinner sends
 * request 90001 with the parent level's id and marks the level in the shared Session under "cmd".
 * processData uses that mark to reload the right list, reselect the previous id and open the
 * dropdown. Choosing a different item at one level empties every level below it, and onSaveClick
 * joins the selected levels into slash-separated paths, sends request 5123 and closes the screen.
 */
package com.obletia.icongo.android.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obletia.icongo.android.model.bll.CloudAircon;
import com.obletia.icongo.android.model.util.UserProfile;
import com.obletia.icongo.android.util.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AirCondManageInfoEditActivity extends BaseActivity
{
	/**
	 * Only the name and the free-text location are editable; the other views just show the
	 * record's values and are never read back.
	 */
	EditText et_name;
	TextView tv_regcode;
	TextView tv_model;
	TextView tv_mainuser;
	TextView tv_tel;
	TextView tv_eff;
	TextView tv_refrig_cap;
	TextView tv_heat_cap;
	TextView tv_buy_date;
	TextView tv_baoxiu_date;
	EditText et_addr;
	
	TextView tv_msg;
	LinearLayout lay_msg;
	
	/**
	 * The record being edited, looked up by strRecodeID in onCreate; every view's initial text and
	 * the stored address paths come from it.
	 */
	CloudAircon m_aricond;
	
	String strRecodeID;
	
	/**
	 * Each level has an adapter over its name list plus a code list holding the id at the same
	 * index. The adapter shows the name list object itself, so the lists are changed in place and
	 * the adapter notified rather than replaced.
	 */
	private ArrayAdapter<CharSequence> adapteCountry=null;
	private List<CharSequence> dataContries=new ArrayList<CharSequence>();
	private List<CharSequence> codeContries=new ArrayList<CharSequence>();

	private ArrayAdapter<CharSequence> adapteProvince=null;
	private List<CharSequence> dataProvince=new ArrayList<CharSequence>();
	private List<CharSequence> codeProvince=new ArrayList<CharSequence>();
	
	private ArrayAdapter<CharSequence> adapteCity=null;
	private List<CharSequence> dataCity=new ArrayList<CharSequence>();
	private List<CharSequence> codeCity=new ArrayList<CharSequence>();
	
	private ArrayAdapter<CharSequence> adapteArea=null;
	private List<CharSequence> dataArea=new ArrayList<CharSequence>();
	private List<CharSequence> codeArea=new ArrayList<CharSequence>();

	private Spinner spi_country;
	private Spinner spi_province;
	private Spinner spi_city;
	private Spinner spi_area;
	
	/**
	 * Id that was selected at each level just before its list was last reloaded. It is used to
	 * reselect that id afterward and to tell a real change from a reselection in SpinnerListener.
	 * It is null until the first reload and empty after filladdress; in both cases no lower level
	 * is cleared.
	 */
	private String m_LastCountryCode;
	private String m_LastProvinceCode;
	private String m_LastCityCode;
	private String m_LastAreaCode;
	
	UserProfile m_profile=null;
	UserProfile m_profile_mdf=null;
	
	private View.OnTouchListener TouchListener=new View.OnTouchListener(){

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only the press is acted on; other actions, and presses on other views, return false.
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				// One list at a time: its reply finds its level only by the "cmd" entry, which a
				// second request would overwrite. The touch waits for the reply that clears it.
				if(Session.getSession().get("cmd") != null)
					return true;
				// Returning true from each branch consumes the press, so the spinner does not open
				// on its current list; processData opens it with performClick once the reply has
				// reloaded it.
				if(R.id.sele_country==v.getId()){
					
					JSONObject paraobj=new JSONObject();
					try {
						// The country list is asked for with id "-1", each lower list with the id
						// selected one level up, so levels must be filled top down.
						paraobj.put("id", "-1");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					Session.getSession().put("cmd", "GET_CONTRY");
					getAmtUnitAddr(paraobj);
					return true;
				}else if(R.id.sele_province==v.getId()){
					
					// A spinner with an empty list reports -1, so the province list can't be
					// requested until a country entry is selected; the toast asks for that
					// instead.
					int sipos=spi_country.getSelectedItemPosition();
					if(-1!=sipos){
						String ccode=codeContries.get(sipos).toString();
						
						JSONObject paraobj=new JSONObject();
						try {
							paraobj.put("id", ccode);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						Session.getSession().put("cmd", "GET_PROVINCE");
						getAmtUnitAddr(paraobj);
					}else{
						Toast.makeText(getApplicationContext(), "请先选择国家", Toast.LENGTH_LONG).show();
					}
					return true;
				}else if(R.id.sele_city==v.getId()){
					
					// Same rule one level down: the city request needs a selected province id.
					int sipos=spi_province.getSelectedItemPosition();
					if(-1!=sipos){
						String provincecode=(String) codeProvince.get(sipos);
						
						JSONObject paraobj=new JSONObject();
						try {
							paraobj.put("id", provincecode);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						Session.getSession().put("cmd", "GET_CITY");
						getAmtUnitAddr(paraobj);
					}else{
						Toast.makeText(getApplicationContext(), "请先选择省市", Toast.LENGTH_LONG).show();
					}
					return true;
				}else if(R.id.sele_area==v.getId()){
					// And the area request needs a selected city id.
					int sipos=spi_city.getSelectedItemPosition();
					if(-1!=sipos){
						String citycode=(String) codeCity.get(sipos);
						
						JSONObject paraobj=new JSONObject();
						try {
							paraobj.put("id", citycode);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						Session.getSession().put("cmd", "GET_AREA");
						getAmtUnitAddr(paraobj);
					}else{
						Toast.makeText(getApplicationContext(), "请先选择市县", Toast.LENGTH_LONG).show();
					}
					return true;
				}
				
				break;
			}
			return false;
		}
	};
	
	/**
	 * Each clear empties the name and id lists together so they keep the same length; the caller
	 * must still notify the adapter.
	 */
	private void clearContries(){
		dataContries.clear();
		codeContries.clear();
	}
	private void clearProvinces(){
		dataProvince.clear();
		codeProvince.clear();
	}
	private void clearCities(){
		dataCity.clear();
		codeCity.clear();
	}
	private void clearAreas(){
		dataArea.clear();
		codeArea.clear();
	}
	
	/**
	 * Refills the country lists from a reply array of objects with "id" and "name", and returns
	 * the index whose id matches code ignoring case, or 0 when none does. A null or empty array
	 * returns 0 without clearing, so the old list stays shown. Example: ids ["1","86"] with code
	 * "86" gives 1.
	 */
	private int loadContryData(JSONArray jsobjs, String code){
		
		if((null==jsobjs)||(0==jsobjs.length()))
			return 0;
		int retval=0;
		clearContries();
		int size=jsobjs.length();
		for(int i=0;i<size;++i){
			try {
				JSONObject jsonItem=(JSONObject) jsobjs.get(i);
				dataContries.add(jsonItem.getString("name"));
				codeContries.add(jsonItem.getString("id"));
				if((null!=code)
					&&(code.equalsIgnoreCase(jsonItem.getString("id")))){
					
					retval=i;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return retval;
	}
	
	/**
	 * Works as loadContryData does, for provinces; with duplicate ids the last match wins, since
	 * later matches overwrite retval.
	 */
	private int loadProvinceData(JSONArray jsobjs, String code){
		if((null==jsobjs)||(0==jsobjs.length()))
			return 0;
		int retval=0;
		
		clearProvinces();
		int size=jsobjs.length();
		for(int i=0;i<size;++i){
			try {
				JSONObject jsonItem=(JSONObject) jsobjs.get(i);
				dataProvince.add(jsonItem.getString("name"));
				codeProvince.add(jsonItem.getString("id"));
				if((null!=code)
					&&(code.equalsIgnoreCase(jsonItem.getString("id")))){
					
					retval=i;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return retval;
	}
	
	/**
	 * Works as loadContryData does, for cities.
	 */
	private int loadCityData(JSONArray jsobjs, String code){
		if((null==jsobjs)||(0==jsobjs.length()))
			return 0;
		int retval=0;
		
		clearCities();
		int size=jsobjs.length();
		for(int i=0;i<size;++i){
			
			try {
				JSONObject jsonItem=(JSONObject) jsobjs.get(i);
				dataCity.add(jsonItem.getString("name"));
				codeCity.add(jsonItem.getString("id"));
				if((null!=code)
					&&(code.equalsIgnoreCase(jsonItem.getString("id")))){
					
					retval=i;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return retval;
	}
	
	/**
	 * Works as loadContryData does, for areas.
	 */
	private int loadAreaData(JSONArray jsobjs, String code){

		if((null==jsobjs)||(0==jsobjs.length()))
			return 0;
		int retval=0;
		
		clearAreas();
		int size=jsobjs.length();
		for(int i=0;i<size;++i){
			
			try {
				JSONObject jsonItem=(JSONObject) jsobjs.get(i);
				dataArea.add(jsonItem.getString("name"));
				codeArea.add(jsonItem.getString("id"));
				if((null!=code)
						&&(code.equalsIgnoreCase(jsonItem.getString("id")))){
					
					retval=i;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return retval;
	}
	
	/**
	 * Returns the index to select in the reloaded list. Returns -1 after a toast when no reply came,
	 * the reply carries a non-zero result code or cannot be parsed. The array is read from "content" at the
	 * top level of the reply, not from inside "result". An unrecognised addrtype loads nothing and
	 * returns 0.
	 */
	private int parseAddrinfo(String addrtype, Object obj, String selcode){
		// A null reply means none arrived from the server.
		JSONObject response=(JSONObject) obj;
		int retval=0;
		JSONObject result;
		if(null == response){
			Toast.makeText(getApplicationContext(), "服务器无响应", Toast.LENGTH_LONG).show();
			return -1;
		}
		try {
			// A missing "result" object or "code" key throws JSONException and lands in the catch
			// below.
			result = (JSONObject) response.get("result");
			if (result.getInt("code") == 0) {
				JSONArray jsobjs=(JSONArray) response.get("content");
				if(addrtype.equalsIgnoreCase("country")){
					retval=this.loadContryData(jsobjs, selcode);
				}else if(addrtype.equalsIgnoreCase("province")){
					retval=this.loadProvinceData(jsobjs, selcode);
				}else if(addrtype.equalsIgnoreCase("city")){
					retval=this.loadCityData(jsobjs, selcode);
				}else if(addrtype.equalsIgnoreCase("area")){
					retval=this.loadAreaData(jsobjs, selcode);
				}
			}else {
				Toast.makeText(getApplicationContext(), result.getString("errmsg"),
							   Toast.LENGTH_LONG).show();
				return -1;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "服务器返回数据错误", Toast.LENGTH_LONG).show();
			return -1;
		}
		
		return retval;	
	}
	
	/**
	 * Seeds each level with the single stored entry, so the spinners show the saved address before
	 * any list is fetched. codes and names must each hold at least four parts, in country-to-area
	 * order.
	 */
	private void filladdress(String[] codes, String[] names){
		
		// Emptying the recorded ids keeps SpinnerListener from clearing lower levels when these
		// seeded selections fire.
		m_LastCountryCode="";
		m_LastProvinceCode="";
		m_LastCityCode="";
		m_LastAreaCode="";

		try{
			clearContries();
			codeContries.add(codes[0]);
			dataContries.add(names[0]);
			
			clearProvinces();
			codeProvince.add(codes[1]);
			dataProvince.add(names[1]);
			
			clearCities();
			codeCity.add(codes[2]);
			dataCity.add(names[2]);
			
			clearAreas();
			codeArea.add(codes[3]);
			dataArea.add(names[3]);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// Needs the adapters, so onCreate calls this only after the addSpinner calls.
		spi_country.setSelection(0);
		adapteCountry.notifyDataSetChanged();
		spi_province.setSelection(0);
		adapteProvince.notifyDataSetChanged();
		spi_city.setSelection(0);
		adapteCity.notifyDataSetChanged();
		spi_area.setSelection(0);
		adapteArea.notifyDataSetChanged();
	}
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.aircondmanage_info_edit);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);      

		// The caller must pass a bundle "info" holding "ID"; an optional "msg" entry reveals the
		// message bar with that text.
		Bundle bundle=getIntent().getBundleExtra("info");
		strRecodeID= bundle.getString("ID");
		
		// Everything shown on this screen is read from this record.
		m_aricond=APP.getAirconManager().getAirconByRecordID(strRecodeID);
		
		String msg=bundle.getString("msg");
		if(null!=msg){
			lay_msg=(LinearLayout)findViewById(R.id.lay_msg);
			lay_msg.setVisibility(View.VISIBLE);
			tv_msg=(TextView)findViewById(R.id.tv_msg);
			tv_msg.setText(msg);
		}

		et_name=(EditText)findViewById(R.id.et_name);
		tv_regcode=(TextView)findViewById(R.id.tv_regcode);
		tv_model=(TextView)findViewById(R.id.tv_model);
		tv_mainuser=(TextView)findViewById(R.id.tv_mainuser);
		tv_tel=(TextView)findViewById(R.id.tv_tel);
		tv_eff=(TextView)findViewById(R.id.tv_eff);
		tv_refrig_cap=(TextView)findViewById(R.id.tv_refrig_cap);
		tv_heat_cap=(TextView)findViewById(R.id.tv_heat_cap);
		tv_buy_date=(TextView)findViewById(R.id.tv_buy_date);
		tv_baoxiu_date=(TextView)findViewById(R.id.tv_baoxiu_date);
		et_addr=(EditText)findViewById(R.id.et_addr);
				
		// Init must follow the findViewById calls above, since it writes into those views.
		this.Init();
		
		spi_country=(Spinner)super.findViewById(R.id.sele_country);
		spi_province =(Spinner)super.findViewById(R.id.sele_province);
		spi_city=(Spinner)super.findViewById(R.id.sele_city);
		spi_area=(Spinner)super.findViewById(R.id.sele_area);

		// The adapters wrap the shared lists, which are still empty here; filladdress below may
		// seed them.
		adapteCountry=addSpinner(R.id.sele_country,R.string.name_select_country,dataContries);
		adapteProvince=addSpinner(R.id.sele_province,R.string.name_select_province,dataProvince);
		adapteCity=addSpinner(R.id.sele_city,R.string.name_select_city,dataCity);
		adapteArea=addSpinner(R.id.sele_area,R.string.name_select_area,dataArea);
		
		String temp_id=m_aricond.getAddr_id();
		String temp_ns=m_aricond.getAddr_name();

		// The saved address is shown only when both stored paths are longer than three characters;
		// otherwise the spinners start empty and are filled by touch. Example: "1/2/3/4" splits
		// into four parts, one per level.
		if((temp_id.length()>3)&&(temp_ns.length()>3)){
			
			String[] rs = m_aricond.getAddr_id().split("/");
			String[] ns = m_aricond.getAddr_name().split("/");
			filladdress(rs, ns);
		}
    }
	
	/**
	 * Copies the record's values into the views; onSaveClick reads back only the name and the
	 * location.
	 */
	private void Init(){
		et_name.setText(m_aricond.getAirconName());
		tv_regcode.setText(m_aricond.getRegCode());
		tv_model.setText(m_aricond.getModel());
		tv_mainuser.setText(m_aricond.getSuser());
		tv_tel.setText(m_aricond.getTel());
		tv_eff.setText(m_aricond.getEnergyEff());
		tv_refrig_cap.setText(m_aricond.getRefrigCap());
		tv_heat_cap.setText(m_aricond.getHeatCap());
		tv_buy_date.setText(m_aricond.getBuyDate());
		tv_baoxiu_date.setText(m_aricond.getWarranty());
		et_addr.setText(m_aricond.getAirconLoacation());
	}
	
	/**
	 * Hooks one spinner to its list, prompt and both listeners; the returned adapter is the one to
	 * notify after that list changes.
	 */
	private ArrayAdapter<CharSequence> addSpinner(int vresid, int promptId, List<CharSequence> objects)
	{
		Spinner spi=(Spinner)super.findViewById(vresid);
		spi.setPromptId(promptId);
		
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, objects);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spi.setAdapter(adapter);
		spi.setOnItemSelectedListener(SpinnerListener);
		spi.setOnTouchListener(TouchListener);
		
		return adapter;
	}
	
	/**
	 * Clears the levels below the one picked when its new id differs, ignoring case, from the id
	 * recorded before its last reload. Example: country list reloaded with "86" selected, user
	 * picks "1": the province, city and area lists are emptied. Area has no case, since nothing
	 * sits below it.
	 */
	private AdapterView.OnItemSelectedListener SpinnerListener=new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId)
		{
			int ctrlid=parent.getId();
			String id;
			switch(ctrlid)
			{
			case R.id.sele_country:
					id= (String) codeContries.get(position);
					// An empty or null recorded id means this list has not been reloaded since
					// start or filladdress, so lower levels are kept.
					if((null!=m_LastCountryCode)&&(m_LastCountryCode.length()>0)){
						// After a reload that kept the old id, processData reselects it and this
						// test fails; if the old id vanished, the selection falls to index 0,
						// which differs, and lower levels are cleared.
						if(!id.equalsIgnoreCase(m_LastCountryCode)){
							clearProvinces();
							clearCities();
							clearAreas();
							
							adapteProvince.notifyDataSetChanged();
							adapteCity.notifyDataSetChanged();
							adapteArea.notifyDataSetChanged();
						}
					}
				
				break;
			case R.id.sele_province:
				
					id= (String) codeProvince.get(position);
					if((null!=m_LastProvinceCode)&&(m_LastProvinceCode.length()>0)){
						if(!id.equalsIgnoreCase(m_LastProvinceCode)){
							clearCities();
							clearAreas();
							
							adapteCity.notifyDataSetChanged();
							adapteArea.notifyDataSetChanged();
						}
					}
				
				break;
			case R.id.sele_city:
				
					id= (String) codeCity.get(position);
					if((null!=m_LastCityCode)&&(m_LastCityCode.length()>0)){
						if(!id.equalsIgnoreCase(m_LastCityCode)){
							clearAreas();

							adapteArea.notifyDataSetChanged();
						}
					}
				
				break;
			default:
				break;
			}
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> arg0) 
		{
		}
	};
	
    /**
     * Sends the address-list request, whose reply reaches processData with cmdReq 90001. It must
     * be called after "cmd" is set in Session, since only that mark says which level the reply
     * belongs to.
     */
    private void getAmtUnitAddr(JSONObject paraobj)
	{
		JSONObject jsonObject = new JSONObject();
		try
		{
			jsonObject.put("cmd", 90001);  //取址信息请求
			jsonObject.put("token", APP.getToken());
			jsonObject.put("parameter", paraobj);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		getAsyncData(90001, jsonObject);
		// With no network nothing went out, so no reply comes to clear the level.
		if(!APP.isNetworkConnected(getApplicationContext()))
			Session.getSession().remove("cmd");
	}
	
	@Override
	public void processData(int cmdReq, Object obj) 
	{                                                                                                 
		// Replies to other requests are not handled here.
		if (90001 == cmdReq){
			if(Session.getSession().get("cmd").equals("GET_CONTRY")){
				// Records the id selected before the reload so parseAddrinfo can reselect it in
				// the new list. On a failed reply the list is unchanged and only this record
				// moves.
				int ipos=spi_country.getSelectedItemPosition();
				if(-1!=ipos){
					m_LastCountryCode=codeContries.get(ipos).toString();
				}
				
				ipos=this.parseAddrinfo("country", obj, m_LastCountryCode);
				if(-1!=ipos){

					// setSelection and the notify update the spinner; performClick then opens the
					// dropdown that the touch listener held back.
					spi_country.setSelection(ipos);
					adapteCountry.notifyDataSetChanged();
					
					spi_country.performClick();
				}
			}else if(Session.getSession().get("cmd").equals("GET_PROVINCE")){
				int ipos=spi_province.getSelectedItemPosition();
				if(-1!=ipos){
					m_LastProvinceCode=codeProvince.get(ipos).toString();
				}
				ipos=this.parseAddrinfo("province", obj, m_LastProvinceCode);
				if(-1!=ipos){
					
					spi_province.setSelection(ipos);
					adapteProvince.notifyDataSetChanged();
					
					spi_province.performClick();
				}
			}else if(Session.getSession().get("cmd").equals("GET_CITY")){
				int ipos=spi_city.getSelectedItemPosition();
				if(-1!=ipos){
					m_LastCityCode=codeCity.get(ipos).toString();
				}
				
				ipos=this.parseAddrinfo("city", obj, m_LastCityCode);
				if(-1!=ipos){
					
					spi_city.setSelection(ipos);
					adapteCity.notifyDataSetChanged();
					
					spi_city.performClick();
				}
			}else if(Session.getSession().get("cmd").equals("GET_AREA")){
				int ipos=spi_area.getSelectedItemPosition();
				if(-1!=ipos){
					m_LastAreaCode=codeArea.get(ipos).toString();
				}
				ipos=this.parseAddrinfo("area", obj, m_LastAreaCode);
				if(-1!=ipos){
					
					spi_area.setSelection(ipos);
					adapteArea.notifyDataSetChanged();
					
					spi_area.performClick();
				}
			}
		
			// The mark is removed after every 90001 reply, failed or not, which lets the touch
			// listener send the next request.
			Session.getSession().remove("cmd");
			return;
		}
	}
	
	
	/**
	 * Joins the selected ids top down with "/", stopping at the first level with no selection; for
	 * example "86/32/3201" when the area list is empty. Each spinner is looked up again by its id.
	 */
	private String getAddrID(){
		String strAddrID="";
		Spinner spi_contry=(Spinner)super.findViewById(R.id.sele_country);
		Spinner spi_province =(Spinner)super.findViewById(R.id.sele_province);
		Spinner spi_city=(Spinner)super.findViewById(R.id.sele_city);
		Spinner spi_area=(Spinner)super.findViewById(R.id.sele_area);

		
		if(-1!=spi_contry.getSelectedItemPosition()){
			strAddrID+=codeContries.get(spi_contry.getSelectedItemPosition());

			if(-1!=spi_province.getSelectedItemPosition()){
				strAddrID+="/"+codeProvince.get(spi_province.getSelectedItemPosition());

				if(-1!=spi_city.getSelectedItemPosition()){
					strAddrID+="/"+codeCity.get(spi_city.getSelectedItemPosition());

					if(-1!=spi_area.getSelectedItemPosition()){
						strAddrID+="/"+codeArea.get(spi_area.getSelectedItemPosition());
					}
				}
			}
		}
		
		return strAddrID;
	}
	
	// Returns the code of the most specific selected level only.
	private String getAddrEndID(){
		String strAddrID="";
		Spinner spi_contry=(Spinner)super.findViewById(R.id.sele_country);
		Spinner spi_province =(Spinner)super.findViewById(R.id.sele_province);
		Spinner spi_city=(Spinner)super.findViewById(R.id.sele_city);
		Spinner spi_area=(Spinner)super.findViewById(R.id.sele_area);
		
		// Each deeper selection overwrites the one above, so with only country and province chosen
		// the result is the province id.
		if(-1!=spi_contry.getSelectedItemPosition()){
			strAddrID=String.valueOf(codeContries.get(spi_contry.getSelectedItemPosition()));

			if(-1!=spi_province.getSelectedItemPosition()){
				strAddrID=String.valueOf(codeProvince.get(spi_province.getSelectedItemPosition()));

				if(-1!=spi_city.getSelectedItemPosition()){
					strAddrID=String.valueOf(codeCity.get(spi_city.getSelectedItemPosition()));

					if(-1!=spi_area.getSelectedItemPosition()){
						strAddrID=String.valueOf(codeArea.get(spi_area.getSelectedItemPosition()));
					}
				}
			}
		}
		
		return strAddrID;
	}	
	
	/**
	 * Builds the display-name path the same way getAddrID builds the id path; this is the
	 * slash-joined shape that onCreate splits into names for filladdress.
	 */
	private String getAddrName(){
		String strAddrName="";
		Spinner spi_contry=(Spinner)super.findViewById(R.id.sele_country);
		Spinner spi_province =(Spinner)super.findViewById(R.id.sele_province);
		Spinner spi_city=(Spinner)super.findViewById(R.id.sele_city);
		Spinner spi_area=(Spinner)super.findViewById(R.id.sele_area);
		
		if(-1!=spi_contry.getSelectedItemPosition()){
			strAddrName+=spi_contry.getSelectedItem().toString();

			if(-1!=spi_province.getSelectedItemPosition()){
				strAddrName+="/"+spi_province.getSelectedItem().toString();

				if(-1!=spi_city.getSelectedItemPosition()){
					strAddrName+="/"+spi_city.getSelectedItem().toString();

					if(-1!=spi_area.getSelectedItemPosition()){
						strAddrName+="/"+spi_area.getSelectedItem().toString();
					}
				}
			}
		}
		
		return strAddrName;
	}	
	
	/**
	 * Sends the edit as request 5123, keyed by the record id from the intent, and closes the
	 * screen at once without waiting for a reply.
	 */
	public void onSaveClick(View v){
		Map<String,Object> mapParam = new HashMap<String, Object>();
		mapParam.put("aircondid", strRecodeID);
		mapParam.put("name", et_name.getText().toString());
		mapParam.put("addr_name",this.getAddrName());
		mapParam.put("addr_id",this.getAddrID());
		mapParam.put("addr_endid",this.getAddrEndID());
		mapParam.put("addr", et_addr.getText().toString());
		getAsyncData(5123, mapParam);
		finish();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case 10001:
			String contryName = data.getExtras().getString("name");
			String contryCode = data.getExtras().getString("code");
			break;
		}
	}
}
