/*
 * Shows a list of repair requests fetched from a server and lets the user delete, edit or add one.
 * Requests go out through getAsyncData with a numeric command code, and the replies come back
 * through processData, which checks the same code: 24000 fills the list and 24003 confirms a
 * delete. The rows live in mData, which the adapter reads directly, so every change there must be
 * followed by notifyDataSetChanged. The selected row is kept as an index into mData, which the
 * item click listener sets and the button click listener reads. onResume reads a one-shot option
 * from Session to run a filtered query or a plain reload.
 */
package com.obletia.icongo.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obletia.icongo.android.util.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplyforRepairsActivity extends BaseActivity
{
	/**
	 * Reads its rows straight from mData rather than holding its own copy, so it is created once
	 * in onCreate and only told to refresh.
	 */
	private MyAdapter			adapter;
	private ListView			  listview;

	/**
	 * One map per row, keyed by the names the adapter reads (id, aircon_modelnum, reg_num,
	 * location, fault_describe, subscribe_time, applyfor_time, complete_state); every value put in
	 * is a String apart from the Boolean under checked.
	 */
	private List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();

	private OnBtnClickListener	FOnBtnClickListener = new OnBtnClickListener();
	private OnItemClickListener	FOnItemClickListener = new OnItemClickListener();
	/**
	 * Index into mData of the last tapped row, or -1 when nothing is selected; the delete and
	 * modify buttons act only when it falls inside the list.
	 */
	private int								selected_position = -1;

	@Override
	public void processData(int cmdReq, Object obj) 
	{		
		// A null reply is ignored for both command codes, so the list keeps whatever it showed
		// before.
		if(obj!=null)
		{	
			if(24000==cmdReq)
			{	
				JSONObject response = (JSONObject)obj;
				JSONArray jsolist=null;
				try {
					JSONObject result = (JSONObject) response.get("result");					
					// A non-zero code means the server refused the query; its message is shown and
					// the current rows stay untouched.
					if(0!=result.getInt("code"))
					{
						Toast.makeText(this, result.getString("errmsg"), Toast.LENGTH_SHORT).show();
						return;
					}
					jsolist = (JSONArray) response.get("content"); 
					
				} catch (JSONException e1) {
					e1.printStackTrace();
					return; // a reply without its list leaves the rows as they are
				} 
				
				int size = jsolist.length();
				
				// The list is cleared first, so each response replaces the rows rather than adding
				// to them, and an earlier selection no longer applies.
				mData.clear();				
				selected_position = -1;
				for(int i=0; i<size; i++)
				{	
					Map<String, Object> map = new HashMap<String, Object>();
					
					// Each row is parsed in its own try block, so a row missing a required key
					// such as id, addr_id, details or addr_name is logged and skipped while the
					// other rows still load.
					try {
						JSONObject jsobj=(JSONObject)jsolist.get(i);
						
						Log.i("ApplyforRepairs", jsobj.toString());
						
						map.put("id", jsobj.getString("id"));
						map.put("checked", false);
						map.put("aircon_modelnum", jsobj.getString("conditionInfoName"));
						String regnum="";
						if(!jsobj.isNull("regnum"))
						    regnum=jsobj.getString("regnum");
						map.put("reg_num", regnum);
						String address="";
						// With org.json, a JSON null comes back from get as JSONObject.NULL, whose
						// equals(null) is true; this branch therefore catches an explicit null,
						// while a missing key throws and drops the row.
						if (jsobj.get("addr_name").equals(null)){
							address="";
						}else{
							address=jsobj.getString("addr_name");
						}
						Pattern pat=Pattern.compile("/");
						// All slashes are removed from the address before the location is appended
						// with no separator, so "A/B" with location "Room 3" becomes "ABRoom 3".
						address=pat.matcher(address).replaceAll("");
						String location="";
						if (jsobj.get("location").equals(null)){
							location="";
						}else{
							location=jsobj.getString("location");
						}
						address+=location;
						map.put("addr_id", jsobj.getString("addr_id"));
						map.put("location", address);
						map.put("fault_describe", jsobj.getString("details"));
						String stime="";
						if(!jsobj.isNull("subs_time"))
							stime=jsobj.getString("subs_time");
						map.put("subscribe_time", stime);
						String atime="";
						if(!jsobj.isNull("new_time"))
							atime=jsobj.getString("new_time");
						map.put("applyfor_time", atime);
						
						// The first label is the default; only a status of exactly 1 switches to
						// the second, so a null status or any other number shows the first, and a
						// non-numeric status throws and skips the row.
						String scomplete="登记失败";
						if(jsobj.isNull("status"))
						{
							scomplete="登记失败";	
						}
						else
						{
							if(jsobj.getInt("status")==1)
								scomplete="已登记";
						}
						
						map.put("complete_state", scomplete);
						
						mData.add(map);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				adapter.notifyDataSetChanged();	
			}
			else if(24003==cmdReq)
			{
				JSONObject object=(JSONObject)obj;
				JSONObject result;
				try {
					result = (JSONObject) object.get("result");
					
					if(0==result.getInt("code"))			
				    {						
						// A successful delete reloads the whole list with no filter, even if the
						// list was showing a filtered query before.
						getDatas(null);	
				    }
				    else
				    {
				    	Toast.makeText(this, result.getString("errmsg"), Toast.LENGTH_SHORT).show();
				    }				
				} catch (JSONException e) {
					e.printStackTrace();
				}	
				
			}		
		}
	}
	
	/**
	 * Builds the query request for command 24000 and sends it; the reply arrives later in
	 * processData. A null filter is allowed: org.json removes a key whose value is null, so the
	 * request then carries only cmd.
	 */
	private void getDatas(JSONObject conObj)
	{
    	JSONObject jsonObject = new JSONObject();	
    	
    	try
    	{
	    	jsonObject.put("cmd", 24000);
			jsonObject.put("parameter", conObj);	
    	}
    	catch (JSONException e) 
    	{
			e.printStackTrace();
		}
    	
    	// The same code 24000 is passed here and inside the body, and processData checks it to
    	// tell list replies from delete replies.
    	getAsyncData(24000, jsonObject);
    	Log.i("query recoder", jsonObject.toString());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_applyfor_repairs);
		
		// The adapter must exist before the first getDatas call, because the reply ends in
		// adapter.notifyDataSetChanged.
		adapter = new MyAdapter(this);
		listview = (ListView)this.findViewById(R.id.lv_applyfor_repairs_list);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(FOnItemClickListener);
		listview.setItemsCanFocus(false);
		// Multiple choice mode is set, but the actions below use only the single index stored by
		// the item click listener.
		listview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		TextView title_name = (TextView)this.findViewById(R.id.tv_title_name);
	    title_name.setText(R.string.title_applyfor_repairs);
	    // Each action (delete, modify, add) is drawn as three views, a left image, a middle text
	    // and a right image; all nine share one touch listener for the pressed look and one click
	    // listener for the action.
	    findViewById(R.id.btn_repairs_search).setOnClickListener(searchListener);
		
		ImageButton btn_repairs_del_r = (ImageButton)findViewById(R.id.btn_repairs_del_r);
		btn_repairs_del_r.setOnTouchListener(touchListener);
		btn_repairs_del_r.setOnClickListener(FOnBtnClickListener);
		ImageButton btn_repairs_del_l = (ImageButton)findViewById(R.id.btn_repairs_del_l);
		btn_repairs_del_l.setOnTouchListener(touchListener);
		btn_repairs_del_l.setOnClickListener(FOnBtnClickListener);
		TextView tv_repairs_del_m = (TextView)findViewById(R.id.tv_repairs_del_m);
		tv_repairs_del_m.setOnTouchListener(touchListener);
		tv_repairs_del_m.setOnClickListener(FOnBtnClickListener);
		
		ImageButton btn_repairs_modify_r = (ImageButton)findViewById(R.id.btn_repairs_modify_r);
		btn_repairs_modify_r.setOnTouchListener(touchListener);
		btn_repairs_modify_r.setOnClickListener(FOnBtnClickListener);
		ImageButton btn_repairs_modify_l = (ImageButton)findViewById(R.id.btn_repairs_modify_l);
		btn_repairs_modify_l.setOnTouchListener(touchListener);
		btn_repairs_modify_l.setOnClickListener(FOnBtnClickListener);
		TextView tv_repairs_modify_m = (TextView)findViewById(R.id.tv_repairs_modify_m);
		tv_repairs_modify_m.setOnTouchListener(touchListener);
		tv_repairs_modify_m.setOnClickListener(FOnBtnClickListener);
		
		ImageButton btn_repairs_add_r = (ImageButton)findViewById(R.id.btn_repairs_add_r);
		btn_repairs_add_r.setOnTouchListener(touchListener);
		btn_repairs_add_r.setOnClickListener(FOnBtnClickListener);
		ImageButton btn_repairs_add_l = (ImageButton)findViewById(R.id.btn_repairs_add_l);
		btn_repairs_add_l.setOnTouchListener(touchListener);
		btn_repairs_add_l.setOnClickListener(FOnBtnClickListener);
		TextView tv_repairs_add_m = (TextView)findViewById(R.id.tv_repairs_add_m);
		tv_repairs_add_m.setOnTouchListener(touchListener);
		tv_repairs_add_m.setOnClickListener(FOnBtnClickListener);
		
	   // The first load asks for every record, without a filter.
	   getDatas(null);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();	
		
		// qma_opt is a one-shot flag in Session: "query" runs a filtered load, "refresh" runs a
		// plain one, and any other value or none leaves the list as it is.
		if(Session.getSession().get("qma_opt")!=null &&
			 Session.getSession().get("qma_opt").toString().equalsIgnoreCase("query"))
		{
			JSONObject paramobj = new JSONObject();
			
			// These reads assume the query values are all present whenever the option is "query";
			// status must parse as an int, for example "1" becomes 1, or parseInt throws.
			String regnum = Session.getSession().get("qma_regnum").toString();
			String location = Session.getSession().get("qma_location").toString();
			String status = Session.getSession().get("status").toString();
			int istatus=Integer.parseInt(status);

			try {
				paramobj.put("regnum", regnum);
				paramobj.put("status", istatus);
				paramobj.put("location", location);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			getDatas(paramobj);					 
			
			// The flag is removed once it has been used, so a later resume, such as coming back
			// from another screen, does not run the same query again.
			Session.getSession().remove("qma_opt");
		}
		else if(Session.getSession().get("qma_opt")!=null &&
				Session.getSession().get("qma_opt").toString().equalsIgnoreCase("refresh"))
	    {
			getDatas(null);	
			
			Session.getSession().remove("qma_opt");
	    }	
	}
	
	/**
	 * Gives each three-part button group a shared pressed look: a touch on any one of its views
	 * switches all three drawables to their "on" forms, and lifting the finger puts back the
	 * normal ones.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener(){
		@Override
		public boolean onTouch(View v, MotionEvent event) 
		{	
			switch (event.getAction() & MotionEvent.ACTION_MASK) 
			{
				case MotionEvent.ACTION_DOWN:
					if(v.getId() == R.id.btn_repairs_del_r || v.getId() == R.id.tv_repairs_del_m ||
				       v.getId() == R.id.btn_repairs_del_l)
					{
						ImageButton btn_repairs_del_l = (ImageButton)findViewById(R.id.btn_repairs_del_l);
						btn_repairs_del_l.setImageResource(R.drawable.c_menu_l_del_on);
						TextView tv_repairs_del_m = (TextView)findViewById(R.id.tv_repairs_del_m);
						tv_repairs_del_m.setBackgroundResource(R.drawable.c_menu_on_m);
						ImageButton btn_repairs_del_r = (ImageButton)findViewById(R.id.btn_repairs_del_r);
						btn_repairs_del_r.setImageResource(R.drawable.c_menu_on_r);
					}
					else if(v.getId() == R.id.btn_repairs_modify_l || v.getId() == R.id.tv_repairs_modify_m ||
						       v.getId() == R.id.btn_repairs_modify_r)
					{
						ImageButton btn_repairs_modify_l = (ImageButton)findViewById(R.id.btn_repairs_modify_l);
						btn_repairs_modify_l.setImageResource(R.drawable.c_menu_l_on_modify);
						TextView tv_repairs_modify_m = (TextView)findViewById(R.id.tv_repairs_modify_m);
						tv_repairs_modify_m.setBackgroundResource(R.drawable.c_menu_on_m);
						ImageButton btn_repairs_modify_r = (ImageButton)findViewById(R.id.btn_repairs_modify_r);
						btn_repairs_modify_r.setImageResource(R.drawable.c_menu_on_r);
					}
					else if(v.getId() == R.id.btn_repairs_add_l || v.getId() == R.id.tv_repairs_add_m ||
						       v.getId() == R.id.btn_repairs_add_r)
					{
						ImageButton btn_repairs_add_l = (ImageButton)findViewById(R.id.btn_repairs_add_l);
						btn_repairs_add_l.setImageResource(R.drawable.c_menu_l_add_on);
						TextView tv_repairs_add_m = (TextView)findViewById(R.id.tv_repairs_add_m);
						tv_repairs_add_m.setBackgroundResource(R.drawable.c_menu_on_m);
						ImageButton btn_repairs_add_r = (ImageButton)findViewById(R.id.btn_repairs_add_r);
						btn_repairs_add_r.setImageResource(R.drawable.c_menu_on_r);
					}					
					break;
				// A second finger lifting is treated like the last finger lifting, so the group is
				// restored either way.
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_UP:{
					if(v.getId() == R.id.btn_repairs_del_r || v.getId() == R.id.tv_repairs_del_m ||
				       v.getId() == R.id.btn_repairs_del_l)
					{
						ImageButton btn_repairs_del_l = (ImageButton)findViewById(R.id.btn_repairs_del_l);
						btn_repairs_del_l.setImageResource(R.drawable.c_menu_l_del);
						TextView tv_repairs_del_m = (TextView)findViewById(R.id.tv_repairs_del_m);
						tv_repairs_del_m.setBackgroundResource(R.drawable.c_menu_m);
						ImageButton btn_repairs_del_r = (ImageButton)findViewById(R.id.btn_repairs_del_r);
						btn_repairs_del_r.setImageResource(R.drawable.c_menu_r);
					}
					else if(v.getId() == R.id.btn_repairs_modify_l || v.getId() == R.id.tv_repairs_modify_m ||
						       v.getId() == R.id.btn_repairs_modify_r)
					{
						ImageButton btn_repairs_modify_l = (ImageButton)findViewById(R.id.btn_repairs_modify_l);
						btn_repairs_modify_l.setImageResource(R.drawable.c_menu_l_modify);
						TextView tv_repairs_modify_m = (TextView)findViewById(R.id.tv_repairs_modify_m);
						tv_repairs_modify_m.setBackgroundResource(R.drawable.c_menu_m);
						ImageButton btn_repairs_modify_r = (ImageButton)findViewById(R.id.btn_repairs_modify_r);
						btn_repairs_modify_r.setImageResource(R.drawable.c_menu_r);
					}
					else if(v.getId() == R.id.btn_repairs_add_l || v.getId() == R.id.tv_repairs_add_m ||
						       v.getId() == R.id.btn_repairs_add_r)
					{
						ImageButton btn_repairs_add_l = (ImageButton)findViewById(R.id.btn_repairs_add_l);
						btn_repairs_add_l.setImageResource(R.drawable.c_menu_l_add);
						TextView tv_repairs_add_m = (TextView)findViewById(R.id.tv_repairs_add_m);
						tv_repairs_add_m.setBackgroundResource(R.drawable.c_menu_m);
						ImageButton btn_repairs_add_r = (ImageButton)findViewById(R.id.btn_repairs_add_r);
						btn_repairs_add_r.setImageResource(R.drawable.c_menu_r);
					}	
				}
				break;
				default:
					break;
			}
			// Returning false leaves the event unconsumed, so the view still sees the full gesture
			// and its click listener still fires.
			return false;
		}
		
	};
	
	//条目选择监听器
	class OnItemClickListener implements android.widget.AdapterView.OnItemClickListener
		{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{	
			view.setPressed(true);
			// Only the index is stored, not the row's id, so it is checked against mData's size
			// before any use.
			selected_position = position;
		}
	}		
	
	//self-define click/touch event listener - multi-clicks of different components
	class OnBtnClickListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) 
		{
			if(v.getId() == R.id.btn_repairs_del_r || v.getId() == R.id.tv_repairs_del_m ||
			   v.getId() == R.id.btn_repairs_del_l)
			{
				// A reload clears the selection; the bounds check keeps the position inside mData.
				if(selected_position>=0 && selected_position<mData.size())
				{
					String recid = mData.get(selected_position).get("id").toString();
					
					JSONArray jsarray = new JSONArray();

					// The record id is placed inside a JSON literal and parsed; an id that breaks
					// the literal, such as one containing a double quote, makes the parse throw
					// and the handler returns without sending.
					String ostr = String.format("{id:\"%s\"}", recid);

					try {
						JSONObject jsobj = new JSONObject(ostr);
						jsarray.put(jsobj);
					} catch (JSONException e) {
						e.printStackTrace();
						return;
					}
					
					JSONObject reqobj = new JSONObject();
			    	
			    	try
			    	{
				    	reqobj.put("cmd", 24003);
				    	// The parameter is an array holding one object, even though only one row
				    	// is ever deleted here.
				    	reqobj.put("parameter", jsarray);	
			    	}
			    	catch (JSONException e) 
			    	{
						e.printStackTrace();
					}
					
					// The result is handled in the 24003 branch of processData, which reloads the
					// list on success.
					getAsyncData(24003, reqobj);
				}
			}
			else if(v.getId() == R.id.btn_repairs_modify_l || v.getId() == R.id.tv_repairs_modify_m ||
					v.getId() == R.id.btn_repairs_modify_r)
		    {
				if(selected_position>=0 && selected_position<mData.size())
				{
					   String recid = mData.get(selected_position).get("id").toString();						
					
					   // The edit screen receives the operation type and the record id, so it can
					   // load that record; the add branch below sends only the type.
					   Intent intent = new Intent(ApplyforRepairsActivity.this, AddRepairsAppforActivity.class);
					   intent.putExtra("opttype", "modify");
					   intent.putExtra("recid",  recid);
					   startActivity(intent);
				}
		    }
			else if(v.getId() == R.id.btn_repairs_add_l || v.getId() == R.id.tv_repairs_add_m ||
					v.getId() == R.id.btn_repairs_add_r)
			{
				Intent intent = new Intent(ApplyforRepairsActivity.this, AddRepairsAppforActivity.class);
				intent.putExtra("opttype", "add");
				startActivity(intent);
			}
		}
	}
	
	/**
	 * Holds the seven text views of one row layout, stored as the view's tag so a recycled row
	 * skips the findViewById lookups.
	 */
	public final class ViewHolder
	{
		public TextView tv_aircon_modelnum;
		public TextView tv_reg_num;
		public TextView tv_aircon_location;
		public TextView tv_subscribe_time;
		public TextView tv_applyfor_time;
		public TextView tv_detail;
		public TextView tv_complete_state;
	}
	
	public class MyAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;

		public MyAdapter(Context context){
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mData.size();
		}
		
		/**
		 * These return placeholders; the item click listener works from the position argument
		 * alone, so no item object or id is needed.
		 */
		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHolder holder;
			// A new row layout is inflated only when the list has no recycled view to offer;
			// otherwise the cached holder is reused and only the text is replaced.
			if (convertView == null) {				
				holder=new ViewHolder();  
				convertView = mInflater.inflate(R.layout.item_repairs_applyfor, null);
				holder.tv_aircon_modelnum = (TextView)convertView.findViewById(R.id.aircon_modelnum);
				holder.tv_reg_num = (TextView)convertView.findViewById(R.id.reg_num);
				holder.tv_aircon_location = (TextView)convertView.findViewById(R.id.aircon_location);
				holder.tv_subscribe_time = (TextView)convertView.findViewById(R.id.subscribe_time);
				holder.tv_applyfor_time = (TextView)convertView.findViewById(R.id.applyfor_time);
				holder.tv_detail = (TextView)convertView.findViewById(R.id.tv_detail);
				holder.tv_complete_state = (TextView)convertView.findViewById(R.id.tv_complete_state);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder)convertView.getTag();
			}
			Boolean b = (Boolean) mData.get(position).get("checked");
			String aircontype = (String) mData.get(position).get("aircon_modelnum");
			holder.tv_aircon_modelnum.setText(aircontype);
			String regnum = (String) mData.get(position).get("reg_num");
			holder.tv_reg_num.setText(regnum);
			String location = (String) mData.get(position).get("location");
			holder.tv_aircon_location.setText(location);
			
			// Each time gets a label string in front; when the server sent a null time, the stored
			// value is the empty string, so only the label shows.
			String subtime = getResources().getString(R.string.name_subscribe_time)+
								(String) mData.get(position).get("subscribe_time");
			holder.tv_subscribe_time.setText(subtime);
			
			String applytime = getResources().getString(R.string.name_applyfor_time)+
									(String) mData.get(position).get("applyfor_time");
			holder.tv_applyfor_time.setText(applytime);
			// Unlike the other fields, this one is read through toString, which works because
			// processData always stores a String here.
			holder.tv_detail.setText(mData.get(position).get("fault_describe").toString());
			holder.tv_complete_state.setText((String) mData.get(position).get("complete_state"));
	
			return convertView;
		}		
		
	}	
	
	/**
	 * Opens the query screen; when this screen resumes, onResume reads the search values from
	 * Session if qma_opt is set to "query".
	 */
	private View.OnClickListener searchListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ApplyforRepairsActivity.this, QueryRepairsApplyforActivity.class);
			startActivity(intent);			
		}
	};

}
