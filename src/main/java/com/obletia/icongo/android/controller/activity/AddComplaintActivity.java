/*
 * Lets the user fill in and send a record that ties a phone number, user name, address and
 * description to one of the signed-in user's main air conditioners, either as a new entry or as an
 * edit of a stored one chosen by the "recid" extra. Touching an address spinner sends a 90001
 * request for that level's list, records the level in the shared Session under "cmd", and consumes
 * the touch; processData later parses the reply into that level's lists, reselects the prior
 * choice and opens the dropdown. Changing a level's choice empties every level below it, and
 * choosing an air conditioner sends a 12015 request whose reply refills the address. In edit mode
 * onCreate sends a 26004 request whose reply fills the whole form. onSubmitClick validates the
 * fields and sends 26001 or 26002, and a successful reply closes the screen.
 */
package com.obletia.icongo.android.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obletia.icongo.android.R;
import com.obletia.icongo.android.model.bll.CloudAircon;
import com.obletia.icongo.android.util.Session;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * processData branches on the same command numbers this class passes to getAsyncData, so a new
 * request type needs both a sender and a branch there.
 */
public class AddComplaintActivity extends BaseActivity {
	
	/**
	 * Set only in edit mode, from the "recid" extra; it is the "id" parameter of the 26004 load
	 * and of the 26002 submit.
	 */
	private String RecID;
	
	/**
	 * Each address level keeps two parallel lists, names for the spinner adapter and ids at the
	 * same index, always cleared and filled together so one spinner position indexes both.
	 */
	private ArrayAdapter<CharSequence>	adapteCountry	=	null;
	private	List <CharSequence>			dataContries	=	new ArrayList< CharSequence > ();
	private	List <CharSequence>			codeContries	=	new ArrayList< CharSequence > ();
	
	private ArrayAdapter<CharSequence>	adapteProvince	=	null;
	private	List <CharSequence>			dataProvince	=	new ArrayList< CharSequence > ();
	private	List <CharSequence>			codeProvince	=	new ArrayList< CharSequence > ();
	
	private ArrayAdapter<CharSequence>	adapteCity		=	null;
	private	List <CharSequence>			dataCity		=	new ArrayList< CharSequence > ();
	private	List <CharSequence>			codeCity		=	new ArrayList< CharSequence > ();
	
	private ArrayAdapter<CharSequence>	adapteArea		=	null;
	private	List <CharSequence>			dataArea		=	new ArrayList< CharSequence > ();
	private	List <CharSequence>			codeArea		=	new ArrayList< CharSequence > ();
	
	/**
	 * Entries read "name/regCode"; every reader splits at the first "/" to get the registration
	 * code back.
	 */
	private	List <CharSequence>			dataAirconTypes	=	new ArrayList< CharSequence > ();
	
	private ArrayAdapter<CharSequence>	adapteAirconNo	=	null;
	/**
	 * Comes from the 26004 reply or from the chosen air conditioner's record id, and is sent as
	 * "conditionInfoId" on submit.
	 */
	private String						conditionInfoId;
	
	/**
	 * Id of each level's selection taken just before a 90001 reload; used to reselect it after the
	 * reload and by SpinnerListener to tell whether the user picked a different entry.
	 */
	private String m_LastCountryCode;
	private String m_LastProvinceCode;
	private String m_LastCityCode;
	private String m_LastAreaCode;
	private Spinner spi_country;
	private Spinner spi_province;
	private Spinner spi_city;
	private Spinner spi_area;
	private Spinner spi_aircon_type;
	
	/**
	 * True when the "opttype" extra is "add"; picks the title, the profile prefill and 26001
	 * versus 26002 on submit.
	 */
	private boolean OPT_ADD	=	true;
	/**
	 * In edit mode the first air conditioner selection event is ignored while this is true, so the
	 * stored address is not replaced by a 12015 lookup.
	 */
	private boolean m_isFirst = true;
	
	EditText et_telnum;
	EditText et_username;
	EditText et_address;
	EditText et_complaint_desc;
	/**
	 * Last "location" string from a 12015 reply.
	 */
	private String location = "";
	
	
	private void clearDataArray(List <CharSequence>	codeArray,
								List <CharSequence>	dataArray) {
		codeArray.clear();
		dataArray.clear();
	}
	
	/**
	 * Refills both lists from the reply's "name" and "id" fields and returns the index whose id
	 * equals code, ignoring case, or 0; when several ids match, the last wins. Example: ids
	 * "a","b","c" with code "B" return 1.
	 */
	private int loadDataArray( List < CharSequence >	codeArray,
			List < CharSequence >	dataArray,
			JSONArray jsobjs, String code) {
		JSONObject mtance;
		int selpos = 0;
		
		// Returning before the clear means a null or empty reply leaves the previously shown list
		// in place.
		if(null == jsobjs) return 0;
		if(0 == jsobjs.length()) return 0;
		
		clearDataArray(codeArray, dataArray);
		int size = jsobjs.length();
		for (int i = 0 ; i < size ; i++) {
			try {
				mtance = (JSONObject) jsobjs.get(i);
				dataArray.add(mtance.getString("name"));
				codeArray.add(mtance.getString("id"));
				
				if( code != null &&
					code.equalsIgnoreCase(mtance.getString("id")) ){
					selpos = i;
				}
			}
			catch(JSONException e) {
				e.printStackTrace();
			}
		}
		
		return selpos;
	}
	
	/**
	 * Returns -1 on no reply, a non-zero result code or unparsable JSON, after showing a toast. Otherwise it
	 * returns the position to select. An unknown addrtype loads nothing and returns 0.
	 */
	private int parseAddrinfo(String addrtype, Object obj, String code) {
		
		JSONObject jso = null;
		if(null == obj) {
			Toast.makeText(getApplicationContext(), "服务器无响应", Toast.LENGTH_LONG).show();
			return -1;
		}
		try {
			jso = (JSONObject)obj;
			JSONObject json_res = (JSONObject) jso.get("result");
			if(json_res.getInt("code") != 0) {
				Toast.makeText(	getApplicationContext(),
								json_res.getString("errmsg"),
								Toast.LENGTH_LONG).show();
				return -1;
			}
			JSONArray jsobjs = (JSONArray) jso.get("content");
			int selpos = 0;
			
			// addrtype picks which pair of lists the reply fills; the JSON parsing above runs for
			// every type.
			if(addrtype.equalsIgnoreCase("country")) {
				
				selpos = loadDataArray(codeContries, dataContries, jsobjs, code);
			} else
			if(addrtype.equalsIgnoreCase("province")) {
				
				selpos = loadDataArray(codeProvince, dataProvince, jsobjs, code);
				
			} else if(addrtype.equalsIgnoreCase("city")) {
				
				selpos = loadDataArray(codeCity, dataCity, jsobjs, code);
				
			} else if(addrtype.equalsIgnoreCase("area")) {
				
				selpos = loadDataArray(codeArea, dataArea, jsobjs, code);
				
			}
			
			return selpos;
			
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(	getApplicationContext(),
					"服务器返回数据错误",
					Toast.LENGTH_LONG).show();
			return -1;
		} 
	}
	
	
	/**
	 * Gives each of the four levels a single entry, taking ids from rs1 and names from rs2 at
	 * index 0 for country through 3 for area. Example: ids "1/2/3/4" and names "A/B/C/D" leave
	 * country holding only "1"/"A".
	 */
	private void filladdress(String[] rs1, String[] rs2) {
		// Emptied so the selection events caused by the new one-entry lists fail SpinnerListener's
		// length check and do not clear the levels below.
		m_LastCountryCode = "";
		m_LastProvinceCode = "";
		m_LastCityCode = "";
		m_LastAreaCode = "";
		
		// A shorter array throws at the first missing part; the exception is logged, that level
		// stays cleared and the levels below keep their old entries.
		try {
			clearDataArray(codeContries, dataContries);
			codeContries.add(rs1[0]);
			dataContries.add(rs2[0]);
			
			clearDataArray(codeProvince, dataProvince);
			codeProvince.add(rs1[1]);
			dataProvince.add(rs2[1]);
			
			clearDataArray(codeCity, dataCity);
			codeCity.add(rs1[2]);
			dataCity.add(rs2[2]);
			
			clearDataArray(codeArea, dataArea);
			codeArea.add(rs1[3]);
			dataArea.add(rs2[3]);
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		// Position 0 is the only entry each level holds after the refill.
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
	public void processData(int cmdReq, Object obj) {
		
		JSONObject jso = null;
		int selpos = -1;
		
		// The reply itself does not say which level it lists; the Session "cmd" value set by the
		// touch listener decides.
		if(	90001 == cmdReq) {
			if(	Session.getSession().get("cmd").
					equals("GET_CONTRY")) {
				
				// The current id is read before parseAddrinfo replaces the lists so the reload can
				// select it again. Example: province "p2" selected, new list "p1","p2","p3", so
				// position 1 is selected.
				int ipos = spi_country.getSelectedItemPosition();
				if( -1 != ipos ) {
					m_LastCountryCode = codeContries.get(ipos).toString();
				}
				
				selpos = parseAddrinfo("country", obj, m_LastCountryCode);
				if( -1 != selpos) {
					spi_country.setSelection(selpos);
					adapteCountry.notifyDataSetChanged();
					
					// The touch that asked for this list was consumed, so the dropdown is opened
					// here once the list is loaded.
					spi_country.performClick();
				}
				
			} else if(	Session.getSession().get("cmd").
					equals("GET_PROVINCE")) {
				
				int ipos = spi_province.getSelectedItemPosition();
				if( -1 != ipos ) {
					m_LastProvinceCode = codeProvince.get(ipos).toString();
				}
				selpos = parseAddrinfo("province", obj, m_LastProvinceCode);
				if( -1 != selpos) {
					spi_province.setSelection(selpos);
					adapteProvince.notifyDataSetChanged();
					
					spi_province.performClick();
				}
				
			} else if(	Session.getSession().get("cmd").
					equals("GET_CITY")) {
				
				int ipos = spi_city.getSelectedItemPosition();
				if( -1 != ipos ) {
					m_LastCityCode = codeCity.get(ipos).toString();
				}
				
				selpos = parseAddrinfo("city", obj, m_LastCityCode);
				if( -1 != selpos) {
					spi_city.setSelection(selpos);
					adapteCity.notifyDataSetChanged();
					
					spi_city.performClick();
				}
				
			} else if(	Session.getSession().get("cmd").
					equals("GET_AREA")) {
				
				int ipos = spi_area.getSelectedItemPosition();
				if( -1 != ipos ) {
					m_LastAreaCode = codeArea.get(ipos).toString();
				}
				selpos = parseAddrinfo("area", obj, m_LastAreaCode);
				if( -1 != selpos) {
					spi_area.setSelection(selpos);
					adapteArea.notifyDataSetChanged();
					
					spi_area.performClick();
				}
			}
			// Removed after every response, so the next touch may ask for another list.
			Session.getSession().remove("cmd");
		} else if(26004 == cmdReq) {
			// Fills the form with the stored record requested in onCreate.
			try {
				jso = (JSONObject)obj;
				JSONObject json_res = (JSONObject) jso.get("result");
				if(json_res.getInt("code") != 0) {
					String msg = json_res.getString("errmsg");
			        Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
					toast.show();
							 
					return ;
				}
				
				JSONObject content = (JSONObject) jso.get("content");
				
				String ss = content.getString("addr_id");
				// addr_id and addr_name are the slash-joined four-level strings that onSubmitClick
				// builds.
				String rs[]= ss.split("/");
				
				String addrname = content.getString("addr_name");
				String raddrn[] = addrname.split("/");
				
				filladdress(rs, raddrn);
				
				// isNull covers both an absent field and a JSON null, giving empty text instead of
				// "null".
				et_telnum.setText ( (content.isNull("mobileno")) ? "" : content.getString("mobileno") );
				et_username.setText ( (content.isNull("userName")) ? "" : content.getString("userName") );
				
				
				conditionInfoId = content.getString("conditionInfoId");
				String sAircon = content.getString("regnum");
				// Finds the listed air conditioner whose part after the first "/" equals the
				// reply's regnum, ignoring case; with no match the aircon selection is left
				// unchanged. Example: "Hall/AB12" matches regnum "ab12".
				for(int i = 0; i < dataAirconTypes.size();i++) {
					String str = dataAirconTypes.get(i).toString();
					int start = str.indexOf("/") + 1;
					String airconregnum = (String) dataAirconTypes.
										get(i).
										subSequence(start, str.length());
					if( airconregnum.equalsIgnoreCase(sAircon)) {
						
						if( i > 0) {
							// the selection change fires onItemSelected; let it skip the location lookup
							m_isFirst = true;
						}
						spi_aircon_type.setSelection(i);
						break;
					}
				}
				
				et_address.setText ( (content.isNull("address")) ? "" : content.getString("address") );
				et_complaint_desc.setText ( (content.isNull("details")) ? "" : content.getString("details") );
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else 
		if(	26001 == cmdReq ||
			26002 == cmdReq ) {
			// A null reply or a parse error leaves the screen open without a success message; a
			// non-zero code shows the server's errmsg.
			boolean bsucces	=	false;
			
			if( obj != null) {
				jso = (JSONObject)obj;
				try {
					JSONObject json_res = (JSONObject) jso.get("result");
					if(json_res.getInt("code") != 0) {
						Toast.makeText(	this,
										json_res.getString("errmsg"),
										Toast.LENGTH_SHORT).show();
						return ;
					}
					
					Toast.makeText(	getApplicationContext(),
							"数据提交成功",
							Toast.LENGTH_LONG).show();
					bsucces	=	true;
				} catch (JSONException e) {
					e.printStackTrace();
				} 
			}
			
			if( bsucces ) {
				// A "refresh" value under "qma_opt" is left in the shared Session before the
				// screen closes.
				Session.getSession().put("qma_opt", "refresh");
				this.finish();
			}
		} else
		if(	12015 == cmdReq) {
			// The location is stored whenever the reply parses, but the address levels and address
			// text change only when addr_id and addr_name are both non-empty.
			jso = (JSONObject)obj;
			Log.i("CMD_GET_AIRCON_LOCATION", jso.toString());
			try {
				JSONObject json_res = (JSONObject) jso.get("result");
				if(json_res.getInt("code") != 0) {
					Toast.makeText(	this,
							json_res.getString("errmsg"),
							Toast.LENGTH_SHORT).show();
					return ;
				} 
					
				JSONObject content = (JSONObject) jso.get("content");
				
				location = content.getString("location");
				
				String ss = content.getString("addr_id");
				if ( ss.length() > 0 ) {
					String rs[]= ss.split("/");
					String addrname = content.getString("addr_name");
					if( addrname.length() > 0 ) {
						String raddrn[] = addrname.split("/");
						filladdress(rs, raddrn);
						
						et_address.setText ( (location.equals(null)) ? "" : location );
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e("CMD_GET_AIRCON_LOCATION:JSON Parser", e.toString());
			}
		}
	}
	
	
	
	/**
	 * For the four address spinners a down touch sends a list request and returns true, so the
	 * spinner cannot open a stale list; the reply opens it. Touches on the air conditioner spinner
	 * reach the final return false and open normally.
	 */
	private View.OnTouchListener TouchListener=new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			JSONObject		paraobj;
			
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// One list at a time: its reply finds its level only by the "cmd" entry, which a
				// second request would overwrite. The touch waits for the reply that clears it.
				if(R.id.spinner_aircon_type != v.getId() && Session.getSession().get("cmd") != null)
					return true;
				if(R.id.sele_country == v.getId()) {
					paraobj = new JSONObject();
					
					try {
						// The country level has no parent selection, so its request carries the
						// fixed id "-1".
						paraobj.put("id", "-1");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					Session.getSession().put("cmd",	"GET_CONTRY");
					
					getAmtUnitAddr(paraobj);
						
					return true;
				} else
				if(R.id.sele_province == v.getId()) {
					// Each lower level asks for the children of the parent level's current
					// selection; with no parent selection a toast asks for it and no request or
					// "cmd" entry is made.
					int sipos = spi_country.getSelectedItemPosition();
					if( -1 != sipos ) {
						String ccode = codeContries.get(sipos).toString();
						paraobj = new JSONObject();
						
						try {
							paraobj.put("id", ccode);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						Session.getSession().put("cmd",	"GET_PROVINCE");
						
						getAmtUnitAddr(paraobj);
					} else {
						Toast.makeText(getApplicationContext(),
								"请先选择国家",
								Toast.LENGTH_LONG).
								show();
					}
					return true;
				} else
				if(R.id.sele_city == v.getId()) {
					
					int sipos = spi_province.getSelectedItemPosition();
					if( -1 != sipos ) {
						String provincecode = (String)codeProvince.get(sipos);
						paraobj = new JSONObject();
						
						try {
							paraobj.put("id", provincecode);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						Session.getSession().put("cmd",	"GET_CITY");
						
						getAmtUnitAddr(paraobj);
					} else {
						Toast.makeText(getApplicationContext(),
								"请先选择省市",
								Toast.LENGTH_LONG).
								show();
					}
					
					return true;
				} else
				if(R.id.sele_area == v.getId()) {

					int sipos = spi_city.getSelectedItemPosition();
					if( -1 != sipos ) {
						String citycode = (String)codeCity.get(sipos);
						paraobj = new JSONObject();
						
						try {
							paraobj.put("id", citycode);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						Session.getSession().put("cmd",	"GET_AREA");
						
						getAmtUnitAddr(paraobj);
					} else {
						Toast.makeText(getApplicationContext(),
								"请先选择市县",
								Toast.LENGTH_LONG).
								show();
					}
					
					return true;
				}
				
				break;
			// These actions fall through to return false and keep the spinner's default handling.
			case MotionEvent.ACTION_UP			:
			case MotionEvent.ACTION_CANCEL		:
			case MotionEvent.ACTION_MASK		:
				break;
			
			default:
				Log.d("mark", "Action:"+event.getAction());
				break;
			}
			Log.d("mark", v.getClass().getName());
			
			return false;
		}
		
	};
	
	/**
	 * When a level's choice differs from its last reloaded id, every level below it and the
	 * address text are emptied, so lower lists never hold children of an earlier parent. An empty
	 * last id, as at start or after filladdress, never clears anything.
	 */
	private AdapterView.OnItemSelectedListener SpinnerListener = new AdapterView.OnItemSelectedListener() {
			
	    @Override
	    public void onItemSelected(	
	    							AdapterView<?>	parent,
									View			view,
									int				position,
									long			rowId
	    ) {
			int					ctrlid		= parent.getId();
			JSONObject			jsonObject	= null;
			
			String id = null;
			String regcode,sAirconName;
			
			int index;
			
			switch(ctrlid) {
			case R.id.sele_country:
				id = (String) codeContries.get(position);
				// Example: last country "c1", user picks "c2", so province, city and area are
				// emptied and must be fetched again.
				if( (null != m_LastCountryCode) &&
					(m_LastCountryCode.length() > 0) &&
					!(id.equalsIgnoreCase(m_LastCountryCode)) ) {
					clearDataArray(codeProvince, dataProvince);
					clearDataArray(codeCity, dataCity);
					clearDataArray(codeArea, dataArea);
					
					adapteProvince.notifyDataSetChanged();
					adapteCity.notifyDataSetChanged();
					adapteArea.notifyDataSetChanged();
					et_address.setText("");
				}
				
				break;
			case R.id.sele_province:
				id = (String) codeProvince.get(position);
				if( (null != m_LastProvinceCode) &&
					(m_LastProvinceCode.length() > 0) &&
					!(id.equalsIgnoreCase(m_LastProvinceCode)) ) {
					clearDataArray(codeCity, dataCity);
					clearDataArray(codeArea, dataArea);
					
					adapteCity.notifyDataSetChanged();
					adapteArea.notifyDataSetChanged();
					et_address.setText("");
				}
				break;
			case R.id.sele_city:
				id = (String) codeCity.get(position);
				if( (null != m_LastCityCode) &&
					(m_LastCityCode.length() > 0) &&
					!(id.equalsIgnoreCase(m_LastCityCode)) ) {
					clearDataArray(codeArea, dataArea);
					
					adapteArea.notifyDataSetChanged();
					et_address.setText("");
				}
				break;
			case R.id.sele_area:
				id = (String) codeArea.get(position);
				if( (null != m_LastAreaCode) &&
					(m_LastAreaCode.length() > 0) &&
					!(id.equalsIgnoreCase(m_LastAreaCode)) ) {
					
					et_address.setText("");
				}
				break;
			case R.id.spinner_aircon_type:
				if (!OPT_ADD && m_isFirst) {
					m_isFirst = false;
					
        			return ;
				}
				
				sAirconName	=	dataAirconTypes.get(position).toString();
				try{
					// The registration code after the first "/" is used both to look up the record
					// id in the aircon manager and as "regCode" of the 12015 request.
					index = sAirconName.indexOf("/");
					regcode	=	sAirconName.substring (index + 1,
													sAirconName.length());
					conditionInfoId = APP.getAirconManager().getAircon(regcode).getRecordID();

					jsonObject = new JSONObject();
			         
			        jsonObject.put("cmd", 12015);
			        jsonObject.put("regCode", regcode);
			        getAsyncData(12015, jsonObject);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				
				break;
			}
	    }
	    
	    @Override
	    public void onNothingSelected(AdapterView<?> arg0) {
	    	
	    }
	};
	
	/**
	 * ArrayAdapter keeps the passed list, which is why the code changes the lists in place and
	 * then calls notifyDataSetChanged. Both listeners are attached here, so every spinner built
	 * this way shares the same touch and selection handling.
	 */
	private ArrayAdapter<CharSequence> addSpinner(	int				vresid,
													int				promptId,
													List<CharSequence>	objects) {
		Spinner				spi;
		ArrayAdapter<CharSequence>	adapter;
		
		spi = (Spinner) super.findViewById(vresid);
		spi.setPromptId(promptId);
		adapter = new ArrayAdapter<CharSequence>(	this,
								android.R.layout.simple_spinner_item,
								objects);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spi.setAdapter(adapter);
		spi.setOnItemSelectedListener(	SpinnerListener);
		spi.setOnTouchListener(TouchListener);
		
		return adapter;
	}
	

	/**
	 * The adapters are set up before the 26004 request goes out, because its reply writes into the
	 * address lists through filladdress.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_complaint);
		
		this.getWindow().setSoftInputMode
		(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		Intent intent = getIntent();
		
		// Any "opttype" value other than "add", ignoring case, opens the screen in edit mode.
		OPT_ADD	=	intent.getStringExtra("opttype").
							equalsIgnoreCase("add");
		
		et_telnum = (EditText) findViewById(R.id.et_telnum);
		et_username = (EditText) findViewById(R.id.et_username);
		et_address = (EditText) findViewById(R.id.et_address);
		et_complaint_desc = (EditText) findViewById(R.id.et_complaint_desc);
		
		// The phone limit of 11 matches the length check in onSubmitClick.
		setInputMaxLength(et_telnum, 11);
		setInputMaxLength(et_username, 16);
		setInputMaxLength(et_address, 50);
		setInputMaxLength(et_complaint_desc, 100);
		
		adapteCountry	=	addSpinner(	R.id.sele_country,
							R.string.name_select_country,
							dataContries);
		adapteProvince	=	addSpinner(	R.id.sele_province,
							R.string.name_select_province,
							dataProvince);
		adapteCity		=	addSpinner(	R.id.sele_city,
							R.string.name_select_city,
							dataCity);
		adapteArea		=	addSpinner(	R.id.sele_area,
							R.string.name_select_area,
							dataArea);
		
		// These are the same views addSpinner configured, kept for direct access in the reply
		// handlers.
		spi_country = (Spinner) super.findViewById(R.id.sele_country);
		spi_province = (Spinner) super.findViewById(R.id.sele_province);
		spi_city = (Spinner) super.findViewById(R.id.sele_city);
		spi_area = (Spinner) super.findViewById(R.id.sele_area);
		
		
		// Only entries whose isMain is true are offered, each shown as "name/regCode".
		List<CloudAircon> aircons = APP.getAirconManager().getAirconInfoList();
		for(int i = 0; i < aircons.size(); i++) {
			if(aircons.get(i).isMain()) {
				dataAirconTypes.add(aircons.get(i).getAirconName() + "/" + aircons.get(i).getRegCode());
			}
		}
			
		adapteAirconNo = addSpinner(R.id.spinner_aircon_type,
						  	 R.string.name_select_aircon_no,
						  	 dataAirconTypes);
		spi_aircon_type= (Spinner) findViewById(R.id.spinner_aircon_type);
		
		TextView tv_title = (TextView)findViewById(R.id.tv_title_name);
		
		// A new entry is prefilled from the user profile; an edit is filled later by the 26004
		// reply.
		if ( OPT_ADD ) {
			tv_title.setText(R.string.name_new_complaint);
			et_telnum.setText(APP.userprofile.MobilePhone);
			et_username.setText(APP.userprofile.UserName);
			et_address.setText(APP.userprofile.Addr);
		} else {
			tv_title.setText(R.string.name_modify_complaint);
			
			RecID = intent.getStringExtra("recid");
			
			JSONObject jsonObject = new JSONObject();
			
			try {
				jsonObject.put("cmd", 26004);
				
				JSONObject parameter = new JSONObject();
				parameter.put("id", String.valueOf(RecID));
				jsonObject.put("parameter", parameter);
				getAsyncData(26004, jsonObject);
			}catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Wraps the parent id in a 90001 request; the caller has already stored the level in Session
	 * "cmd".
	 */
	private void getAmtUnitAddr( JSONObject	paraobj) {
		JSONObject	jsonObject = new JSONObject();
		
		try {
	        jsonObject.put("cmd", 90001);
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
	 * Checks run in order: phone length 1 to 11, isMobileNO, an air conditioner chosen, all four
	 * address levels chosen; the first failure shows a toast and sends nothing.
	 */
	public void onSubmitClick(View v) {
		
		EditText et_telnum = (EditText) findViewById(R.id.et_telnum);
		String stel = et_telnum.getText().toString();
		if(stel.length() == 0 || stel.length() > 11) {
			Toast.makeText( 	getApplicationContext(),
					"请输入正确的手机号码",
					Toast.LENGTH_LONG).show();
			return ;
		}
		
		if( !BaseActivity.isMobileNO(stel) ) {
			Toast.makeText( 	getApplicationContext(),
					"请输入正确的手机号码",
					Toast.LENGTH_LONG).show();
			return ;
		}
		
		EditText et_username = (EditText) findViewById(R.id.et_username);
		EditText et_address = (EditText) findViewById(R.id.et_address);
		EditText et_complaint_desc = (EditText) findViewById(R.id.et_complaint_desc);
		
		
		// "-" stands for no selection, so an entry whose text is exactly "-" is also refused.
		String aircon_type = spi_aircon_type.getSelectedItem() == null ? "-" : spi_aircon_type.getSelectedItem().toString();
		if(aircon_type.equalsIgnoreCase("-")) {
			Toast.makeText( 	getApplicationContext(),
					"没有选择空调",
					Toast.LENGTH_LONG).show();
			return ;
		}
		
		String country = ((Spinner)findViewById(R.id.sele_country)).getSelectedItem() == null ? "-" : ((Spinner)findViewById(R.id.sele_country)).getSelectedItem().toString();
		String province = ((Spinner)findViewById(R.id.sele_province)).getSelectedItem() == null ? "-" : ((Spinner)findViewById(R.id.sele_province)).getSelectedItem().toString();
		String city = ((Spinner)findViewById(R.id.sele_city)).getSelectedItem() == null ? "-" : ((Spinner)findViewById(R.id.sele_city)).getSelectedItem().toString();
		String area = ((Spinner)findViewById(R.id.sele_area)).getSelectedItem() == null ? "-" : ((Spinner)findViewById(R.id.sele_area)).getSelectedItem().toString();
		
		if( country.equalsIgnoreCase("-") ||
			province.equalsIgnoreCase("-") ||
			city.equalsIgnoreCase("-") ||
			area.equalsIgnoreCase("-")){
			Toast.makeText( 	getApplicationContext(),
								"没有填充完整的地址信息",
								Toast.LENGTH_LONG).show();
			return ;
		}
		
		
		// Every level has a selected item at this point, so each position indexes its parallel id
		// list.
		int country_pos = ((Spinner)findViewById(R.id.sele_country)).getSelectedItemPosition();
		String contryid = (String) codeContries.get(country_pos);
		
		int province_pos = ((Spinner)findViewById(R.id.sele_province)).getSelectedItemPosition();
		String provinceid = (String) codeProvince.get(province_pos);
		
		int city_pos = ((Spinner)findViewById(R.id.sele_city)).getSelectedItemPosition();
		String cityid = (String) codeCity.get(city_pos);
		
		int area_pos = ((Spinner)findViewById(R.id.sele_area)).getSelectedItemPosition();
		String areaid = (String) codeArea.get(area_pos);
		
		// Splits at the first "/" as onCreate joined it. Example: "Bedroom/XY9" gives name
		// "Bedroom" and regcode "XY9".
		int ipos = aircon_type.indexOf("/");
		String airconname = aircon_type.
				subSequence(0, ipos).toString();
		
		String regcode =  aircon_type.
							subSequence(ipos+1, aircon_type.length()).
							toString();
		
		JSONObject paraobj = new JSONObject();
		JSONObject jsonObject = new JSONObject();
		try {
			// The record id is sent only when editing.
			if(!OPT_ADD) {
				paraobj.put("id", RecID);
			}
			
			paraobj.put("mobileno", et_telnum.getText().toString());
			paraobj.put("userName", et_username.getText().toString());
			
			paraobj.put("conditionInfoId", this.conditionInfoId);
			paraobj.put("conditionInfoName", airconname);
			paraobj.put("regnum", regcode);
			
			// Example: names "A/B/C/D" and ids "1/2/3/4", with "addr_endid" set to the area id
			// "4"; the 26004 reply is split by the same "/".
			String addr_names =
					country+"/"+province+"/"+city+"/"+area;
			String addr_ids =
					contryid+"/"+provinceid+"/"+cityid+"/"+areaid;
			
			paraobj.put("addr_name", addr_names);
			paraobj.put("addr_id", addr_ids);
			paraobj.put("addr_endid", areaid);
			
			paraobj.put("address", et_address.getText().toString());
			paraobj.put("details", et_complaint_desc.getText().toString());
			
			if(OPT_ADD) {
				jsonObject.put("cmd", 26001);
			} else {
				jsonObject.put("cmd", 26002);
			}
			
			jsonObject.put("token", APP.getToken());
			jsonObject.put("parameter", paraobj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		//提交
		if(OPT_ADD) {
			
			getAsyncData(26001, jsonObject);
		} else {
			
			getAsyncData(26002, jsonObject);
		}
		Log.i("add/modify complaint", paraobj.toString());
	}
	
	
	
	
	/**
	 * Closes without sending anything and without setting the Session refresh value.
	 */
	public void onCancelClick(View v) {
		this.finish();
	}
}
