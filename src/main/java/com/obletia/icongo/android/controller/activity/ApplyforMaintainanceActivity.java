/*
 * Shows the user's maintenance appointments as a list with one selectable row, and drives the add,
 * modify, delete and search flows from it. Requests go out through getAsyncData, and replies come
 * back into processData keyed by command number. A 23000 reply rebuilds mData and redraws the
 * list; a successful 23003 sends a fresh unfiltered 23000. The selection is only a row index in
 * selected_position: getView uses it to tint the row, and selectedId turns it into a record id.
 * Other screens pass a filter or a reload request through the Session key "qma_opt", which
 * onResume consumes once.
 */
package com.obletia.icongo.android.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.obletia.icongo.android.util.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the user's maintenance appointments (23000), lets the user select one row, and offers
 * add, modify, delete (23003) and search.
 */
public class ApplyforMaintainanceActivity extends BaseActivity
{
	/**
	 * Bound to mData in onCreate, so rows are changed by editing mData in place and then calling
	 * notifyDataSetChanged.
	 */
	private SimpleAdapter		adapter;
	private ListView			listview;

	private List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();

	/**
	 * -1 means no selection; any index outside mData counts as none in selectedId.
	 */
	private int					selected_position = -1;

	@Override
	public void processData(int cmdReq, Object obj)
	{
		// A null result, which the dispatcher passes when the call failed, is dropped without a
		// message.
		if(obj!=null)
		{
			if(23000==cmdReq)
			{
				JSONObject response = (JSONObject)obj;
				try {
					JSONObject result = response.getJSONObject("result");
					// On a non-zero code the server's message is shown and the old rows stay
					// unchanged.
					if(0!=result.getInt("code"))
					{
						Toast.makeText(this, result.getString("errmsg"), Toast.LENGTH_SHORT).show();
						return;
					}
					JSONArray jsolist = response.getJSONArray("content");

					// Each reply replaces the rows, and the selection with them.
					mData.clear();
					// Resetting here keeps a stale index from pointing at a different record after
					// the reload.
					selected_position = -1;
					for(int i=0; i<jsolist.length(); i++)
					{
						JSONObject jsobj = jsolist.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						// getString throws if "id" is missing. The catch then ends the loop, so
						// only the rows built so far are shown.
						map.put("id", jsobj.getString("id"));
						map.put("aircon_modelnum", text(jsobj, "conditionInfoName"));
						map.put("reg_num", text(jsobj, "regnum"));
						// "/"-joined address names, with the slashes removed, then the location.
						map.put("location", text(jsobj, "addr_name").replace("/", "") + text(jsobj, "location"));
						map.put("subscribe_time", getString(R.string.name_subscribe_time) + text(jsobj, "subs_time"));
						map.put("applyfor_time", getString(R.string.name_applyfor_time) + text(jsobj, "new_time"));
						map.put("details", text(jsobj, "details"));
						// Only status 1 gives the first label; a missing status defaults to 0 and
						// gets the second.
						map.put("complete_state", jsobj.optInt("status", 0)==1 ? "已登记" : "登记失败");
						mData.add(map);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// This runs after a JSONException too, so a partly filled list is still drawn.
				adapter.notifyDataSetChanged();
			}
			else if(23003==cmdReq)
			{
				JSONObject object=(JSONObject)obj;
				try {
					JSONObject result = object.getJSONObject("result");
					if(0==result.getInt("code"))
					{
						// The reload after a delete carries no filter, so an earlier search filter
						// is dropped.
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

	// A missing key or a JSON null gives "".
	private String text(JSONObject jsobj, String key)
	{
		// isNull is true both for an absent key and for JSON null; any other value comes back as
		// text, for example 5 as "5".
		return jsobj.isNull(key) ? "" : jsobj.optString(key);
	}

	/**
	 * Sends command 23000 with an optional filter. With a null conObj, put() removes "parameter",
	 * so the request carries only "cmd".
	 */
	private void getDatas(JSONObject conObj)
	{
		JSONObject jsonObject = new JSONObject();
		try
		{
			jsonObject.put("cmd", 23000);
			jsonObject.put("parameter", conObj);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		getAsyncData(23000, jsonObject);
		Log.i("query maintainance", jsonObject.toString());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maintainance_list);

		adapter = new SimpleAdapter(this, mData, R.layout.item_repairs_applyfor,
				new String[] {"aircon_modelnum", "reg_num", "location", "subscribe_time", "applyfor_time", "details", "complete_state"},
				new int[] {R.id.aircon_modelnum, R.id.reg_num, R.id.aircon_location, R.id.subscribe_time, R.id.applyfor_time, R.id.tv_detail, R.id.tv_complete_state})
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View v = super.getView(position, convertView, parent);
				// Every row is set, not just the selected one, because a recycled convertView may
				// still carry an old tint.
				v.setBackgroundColor(position==selected_position ? 0xffcce8f4 : 0x00000000);
				return v;
			}
		};
		listview = (ListView)findViewById(R.id.lv_maintainance_list);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// A tap only marks the row; the redraw repaints all the tints.
				selected_position = position;
				adapter.notifyDataSetChanged();
			}
		});

		// The first load is unfiltered; filters only arrive later through onResume.
		getDatas(null);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// The search screen leaves "query" with its filter values, the form leaves "refresh".
		// QueryMaintainanceApplyforActivity sets no "status", so none is sent.
		Object opt = Session.getSession().get("qma_opt");
		// Removing "qma_opt" after use keeps a later resume from sending the same request again.
		if(opt!=null && opt.toString().equalsIgnoreCase("query"))
		{
			JSONObject paramobj = new JSONObject();
			try {
				// "qma_regnum" and "qma_location" must both be in the Session whenever "query" is,
				// because toString is called on them directly.
				paramobj.put("regnum", Session.getSession().get("qma_regnum").toString());
				paramobj.put("location", Session.getSession().get("qma_location").toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			getDatas(paramobj);
			Session.getSession().remove("qma_opt");
		}
		else if(opt!=null && opt.toString().equalsIgnoreCase("refresh"))
		{
			getDatas(null);
			Session.getSession().remove("qma_opt");
		}
	}

	private String selectedId()
	{
		// The bounds check also covers a list that was cleared or reloaded shorter.
		if(selected_position>=0 && selected_position<mData.size())
			return mData.get(selected_position).get("id").toString();
		return null;
	}

	public void onAddClick(View v)
	{
		Intent intent = new Intent(this, AddMaintainanceAppforActivity.class);
		// The form reads "opttype"; for "modify" it also gets "recid".
		intent.putExtra("opttype", "add");
		startActivity(intent);
	}

	public void onModifyClick(View v)
	{
		String recid = selectedId();
		// With no row selected, modify and delete do nothing and show nothing.
		if(recid!=null)
		{
			Intent intent = new Intent(this, AddMaintainanceAppforActivity.class);
			intent.putExtra("opttype", "modify");
			intent.putExtra("recid", recid);
			startActivity(intent);
		}
	}

	/**
	 * Deletes the selected row with 23003; the parameter is an array of one object,
	 * [{"id":"<recid>"}].
	 */
	public void onDelClick(View v)
	{
		String recid = selectedId();
		if(recid!=null)
		{
			JSONObject reqobj = new JSONObject();
			try
			{
				JSONObject idobj = new JSONObject();
				idobj.put("id", recid);
				reqobj.put("cmd", 23003);
				// The reply is handled by the 23003 branch of processData, which reloads the list
				// on success.
				reqobj.put("parameter", new JSONArray().put(idobj));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			getAsyncData(23003, reqobj);
		}
	}

	public void onSearchClick(View v)
	{
		// The search screen returns its filter through the Session, and onResume picks it up.
		startActivity(new Intent(this, QueryMaintainanceApplyforActivity.class));
	}
}
