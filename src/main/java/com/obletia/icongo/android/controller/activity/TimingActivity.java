/*
 * Shows the timing entries of the currently selected air conditioner in a list and lets the user
 * add, edit, delete and switch each one on or off. Requests go out through getAsyncData with a
 * numeric command code (30001 load the list, 30004 delete, 30006 set status, 4631 on cancel), and
 * processData handles results by the same codes, rebuilding mlistData or showing a toast. The list
 * is requested again on create, on resume and on every return from TimingItemMdfActivity.
 * ListViewAdapter reads mlistData directly, and m_select_index carries the row chosen by a tap or
 * the context menu into editing and deletion.
 */
package com.obletia.icongo.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obletia.icongo.android.model.bll.CloudAircon;
import com.obletia.icongo.android.model.util.TimingItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimingActivity extends BaseActivity {

	private CairconApplication m_application;
	private ListView mListView;
	ListViewAdapter mAdapter;
	final int MENU1 = Menu.FIRST;
	final int MENU2 = Menu.FIRST + 1;
	/**
	 * Stays -1 until a row is tapped or long-pressed; MdfItem and the 30004 reply both index
	 * mlistData with it.
	 */
	int m_select_index = -1;
	ColorStateList csl_select;
	ColorStateList csl_not_select;
	private CloudAircon m_Aircon = null;
	/**
	 * Sent as "select" in the 4631 request made by onCancelClick.
	 */
	String m_sleepModeID = "";

	int m_time_type = -1;
	int m_temp_type = 0;

	// 定时项列表
	List<TimingItem> mlistData = new ArrayList<TimingItem>();

	/**
	 * Row status icons: status 1 shows dEnable, any other value dDisable.
	 */
	Drawable dEnable;
	Drawable dDisable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm);

		Resources rs = this.getBaseContext().getResources();
		csl_select = rs.getColorStateList(R.color.timing_selected_text);
		csl_not_select = rs.getColorStateList(R.color.timing_not_selected_text);

		dEnable = getResources().getDrawable(R.drawable.worldclock_icon_on);
		dDisable = getResources().getDrawable(R.drawable.worldclock_icon_off);

		m_application = (CairconApplication) this.getApplication();
		mListView = (ListView) findViewById(R.id.alarms_list);
		// The adapter keeps no copy of the data; it reads mlistData on every call, so
		// notifyDataSetChanged after changing the list is enough to redraw.
		mAdapter = new ListViewAdapter(this, 0);
		mListView.setAdapter(mAdapter);
		registerForContextMenu(mListView);
		mListView.setOnItemClickListener(FOnItemClickListener);

		// A selected air conditioner must exist here, since getID() is called on it at once and
		// again in onResume and onActivityResult.
		m_Aircon = APP.getCurrentSelectedAircon();
		// onResume runs right after onCreate, so on first start the list is requested twice.
		getAsyncData(30001, m_Aircon.getID());
	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		menu.add(0, MENU2, 0, "删除");

	}

	public boolean onContextItemSelected(MenuItem aItem) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) aItem
				.getMenuInfo();
		// Stored before the switch so the delete reply in processData can remove the same row
		// later.
		m_select_index = menuInfo.position;
		switch (aItem.getItemId()) {
		case MENU1:
			MdfItem();
			break;
		case MENU2:
			// The delete request carries a fresh TimingItem with only the ID filled in; the row
			// leaves mlistData only when the reply reports code 0.
			TimingItem Titem = new TimingItem();
			Map<String, Object> mapParam = new HashMap<String, Object>();
			mapParam.put("aircondid", m_Aircon.getID());

			Titem.ID = mlistData.get(m_select_index).ID;
			mapParam.put("timingitem", Titem);
			getAsyncData(30004, mapParam);
		}
		return true;
	}

	void MdfItem() {
		Intent intent = new Intent(this, TimingItemMdfActivity.class);
		// Operation 2 opens the editor on an existing entry (request 301); onAddClick uses
		// operation 1 with request 300.
		intent.putExtra("operation", 2);
		TimingItem Titem = mlistData.get(m_select_index);
		intent.putExtra("id", Titem.ID);
		intent.putExtra("on_time", Titem.on_time);
		intent.putExtra("off_time", Titem.off_time);
		intent.putExtra("repeat", Titem.repeat);
		intent.putExtra("status", Titem.status);
		startActivityForResult(intent, 301);
	}

	public void onResume() {
		super.onResume();
		getAsyncData(30001, m_Aircon.getID());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads whatever the request or result code, so returning by cancel also refreshes the
		// list.
		getAsyncData(30001, m_Aircon.getID());

		// Redraws the current rows at once; the reloaded data arrives later through processData.
		if (301 == resultCode) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Builds an HTML fragment with the unit and value in two font colours, e.g. ("Temp", "26")
	 * gives the unit span "Temp:", the value span "26" and four non-breaking spaces.
	 */
	private String FormatStatus(String strUnit, String strValue) {
		String Unit = "<font color=\"#0788C4\">" + strUnit + ":</font>";
		String Value = "<font color=\"#EF6409\">" + strValue
				+ "</font>&nbsp;&nbsp;&nbsp;&nbsp;";
		return Unit + Value;
	}

	/**
	 * Re-reads the selected air conditioner and calls ReflashUI only when one exists.
	 */
	private void ReflashView() {
		// 获取当前选中的空调，有则刷新界面
		this.m_Aircon = APP.getCurrentSelectedAircon();

		if (this.m_Aircon != null) {
			this.ReflashUI();
		}
	}

	/**
	 * 添加定时
	 * 
	 * @param v
	 */
	public void onAddClick(View v) {
		Intent intent = new Intent(this, TimingItemMdfActivity.class);
		intent.putExtra("operation", 1);
		intent.putExtra("aircondid", m_Aircon.getID());
		startActivityForResult(intent, 300);
	}

	public void onSaveClick(View v) {
		mAdapter.getSelected();
	}

	public void onCancelClick(View v) {
		// 将任务从新复原
		m_Aircon = APP.getCurrentSelectedAircon();
		// With no air conditioner selected, no request is sent.
		if (m_Aircon != null) {
			Map<String, Object> mapParam = new HashMap<String, Object>();

			mapParam.put("aircondid", m_Aircon.getID());
			mapParam.put("select", m_sleepModeID);
			getAsyncData(4631, mapParam);
		}
	}

	public void onTopBarReturnClick(View v) {
		finish();
	}

	/**
	 * 数据处理
	 * 
	 * @param cmdReq
	 * @param obj
	 */
	public void processData(int cmdReq, Object obj) {
		
		// The 30001 reply is a JSONArray of objects; each needs timeSettingId, onTimeSetting,
		// offTimeSetting, weekSetting and an integer status, or getString/getInt throws and
		// parsing stops at that element.
		if (30001 == cmdReq) {

			if (obj != null) {
				JSONArray jsonItems;
				try {
					jsonItems = (JSONArray) obj;
					// The list is cleared first so it mirrors the reply. If a JSONException occurs
					// midway, the rows parsed so far are kept and shown.
					mlistData.clear();
					for (int i = 0; i < jsonItems.length(); i++) {
						JSONObject j_mode = (JSONObject) jsonItems.opt(i);
						TimingItem item = new TimingItem();
						item.ID = j_mode.getString("timeSettingId");
						item.on_time = j_mode.getString("onTimeSetting");
						item.off_time = j_mode.getString("offTimeSetting");
						item.repeat = j_mode.getString("weekSetting");
						item.status = j_mode.getInt("status");
						mlistData.add(item);
					}
					mAdapter.notifyDataSetChanged();
				} catch (JSONException e) {
					System.out.println("TimingActivity Json assign error");
					e.printStackTrace();
					mAdapter.notifyDataSetChanged();
				}
			}

		} else if (30004 == cmdReq) {

			// Delete and status replies share one format: cmd, code and errmsg must all be
			// present, otherwise the JSONException branch shows the failure toast.
			if (obj == null) {
				Toast.makeText(getApplicationContext(), "数据返回错误",
						Toast.LENGTH_LONG).show();
			} else {

				try {
					JSONObject jResultObj = (JSONObject) obj;
					// The value is discarded, but getInt still throws when cmd is missing, so it
					// acts as a presence check.
					jResultObj.getInt("cmd");
					int errcode = jResultObj.getInt("code");
					String errmsg = jResultObj.getString("errmsg");
					if (errcode == 0) {
						// Assumes mlistData has not been reloaded since the request, so
						// m_select_index still points at the deleted row.
						mlistData.remove(m_select_index);
						// A new adapter is installed instead of calling notifyDataSetChanged,
						// which also resets its selected value to 0.
						mAdapter = new ListViewAdapter(this, 0);
						mListView.setAdapter(mAdapter);
					} else {
						Toast.makeText(getApplicationContext(), "删除失败:"+errmsg,
								Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					System.out.println("Json parse error");
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "删除失败",
							Toast.LENGTH_LONG).show();
				}
			}

		} else if (30006 == cmdReq) {
			if (obj == null) {
				Toast.makeText(getApplicationContext(), "数据返回错误",
						Toast.LENGTH_LONG).show();
			} else {

				try {
					JSONObject jResultObj = (JSONObject) obj;
					jResultObj.getInt("cmd");
					int errcode = jResultObj.getInt("code");
					String errmsg = jResultObj.getString("errmsg");
					if (errcode == 0) {
						Toast.makeText(getApplicationContext(), "设置成功",
								Toast.LENGTH_LONG).show();
						// The row's status changes only with this reload, which brings the server's
						// value.
						getAsyncData(30001, m_Aircon.getID());
					} else {
						Toast.makeText(getApplicationContext(), "设置失败:"+errmsg,
								Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					System.out.println("Json parse error");
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "设置失败",
							Toast.LENGTH_LONG).show();
				}
			}
		}

	}

	/**
	 * 数据界面相关
	 */
	private void ReflashUI() {
		m_Aircon = APP.getCurrentSelectedAircon();
		if (m_Aircon == null) {
			return;
		}

	}

	/**
	 * 列表显示部分
	 */

	class OnItemClickListener implements
			android.widget.AdapterView.OnItemClickListener {
		/**
		 * A tap both selects the row and opens it in the editor.
		 */
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			view.setPressed(true);
			m_select_index = position;
			MdfItem();

		}

	}

	/**
	 * Cached in each row's tag so recycled rows skip the findViewById lookups.
	 */
	private final class ListViewHolder {
		public ImageButton imgbtn_enable;
		public TextView tv_time_on;
		public TextView tv_time_off;
		public TextView tv_week_of_1;
		public TextView tv_week_of_2;
		public TextView tv_week_of_3;
		public TextView tv_week_of_4;
		public TextView tv_week_of_5;
		public TextView tv_week_of_6;
		public TextView tv_week_of_7;
	}

	/**
	 * Created with the activity, before onCreate attaches it to the list.
	 */
	private OnItemClickListener FOnItemClickListener = new OnItemClickListener();

	private class ListViewAdapter extends BaseAdapter {

		private int selected;
		private int mIndex = 0;

		private Map<String, Integer> allValues;

		private Context mContext;
		private LayoutInflater mInflater;

		public ListViewAdapter(Context context, int index) {
			this.mContext = context;
			mInflater = LayoutInflater.from(mContext);

			allValues = new HashMap<String, Integer>();
			mIndex = index;
		}

		public void setSelected(int selected) {
			this.selected = selected;
			notifyDataSetChanged();
		}

		public int getSelected() {
			return selected;
		}

		/**
		 * Tracks mlistData live, e.g. after mlistData.clear() the list reports 0 rows.
		 */
		public int getCount() {
			return mlistData.size();
		}

		/**
		 * Returns null; row data is read from mlistData by position instead.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ListViewHolder viewHolder = null;

			// A null convertView means a new row: inflate it and cache its views; otherwise reuse
			// the holder stored in the recycled row's tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.timingitem, null);
				viewHolder = new ListViewHolder();
				viewHolder.imgbtn_enable = (ImageButton) convertView.findViewById(R.id.imgbtn_enable);
				viewHolder.tv_time_on = (TextView) convertView.findViewById(R.id.tv_time_on);
				viewHolder.tv_time_off = (TextView) convertView.findViewById(R.id.tv_time_off);
				viewHolder.tv_week_of_1 = (TextView) convertView.findViewById(R.id.tv_week_of_1);
				viewHolder.tv_week_of_2 = (TextView) convertView.findViewById(R.id.tv_week_of_2);
				viewHolder.tv_week_of_3 = (TextView) convertView.findViewById(R.id.tv_week_of_3);
				viewHolder.tv_week_of_4 = (TextView) convertView.findViewById(R.id.tv_week_of_4);
				viewHolder.tv_week_of_5 = (TextView) convertView.findViewById(R.id.tv_week_of_5);
				viewHolder.tv_week_of_6 = (TextView) convertView.findViewById(R.id.tv_week_of_6);
				viewHolder.tv_week_of_7 = (TextView) convertView.findViewById(R.id.tv_week_of_7);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ListViewHolder) convertView.getTag();
			}

			if (mlistData.get(position).status == 1) {
				viewHolder.imgbtn_enable.setImageDrawable(dEnable);
			} else {
				viewHolder.imgbtn_enable.setImageDrawable(dDisable);
			}

			// The listener reads the position back from the button's tag rather than the captured
			// parameter, so a recycled row acts on the position it was last bound to.
			viewHolder.imgbtn_enable.setTag(position);
			viewHolder.imgbtn_enable.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Integer iobj = (Integer) v.getTag();
					int position = iobj.intValue();
					Map<String, Object> mapParam = new HashMap<String, Object>();
					mapParam.put("aircondid", m_Aircon.getID());

					TimingItem Titem = mlistData.get(position);
					// The request carries a copy with the new status; the row keeps its own until
					// the reload after a success.
					TimingItem sent = new TimingItem();
					sent.ID = Titem.ID;
					sent.on_time = Titem.on_time;
					sent.off_time = Titem.off_time;
					sent.repeat = Titem.repeat;
					// Switching on (status 0 to 1) needs a non-empty repeat and at least one of
					// the two times, e.g. repeat "135", on "08:00", off "" passes. Switching off
					// has no checks.
					if (Titem.status == 0) {
						if (Titem.repeat.equals("")) {
							Toast.makeText(getApplicationContext(), "必须设置周次", Toast.LENGTH_LONG).show();
							return;
						} else if (Titem.on_time.equals("") && Titem.off_time.equals("")) {
							Toast.makeText(getApplicationContext(), "必须设置开机或关机时间", Toast.LENGTH_LONG).show();
							return;
						}
						sent.status = 1;						
					} else {
						// Any status other than 0 is treated as on and sent as 0.
						sent.status = 0;
					}

					mapParam.put("timingitem", sent);
					getAsyncData(30006, mapParam);
				}

			});

			viewHolder.tv_time_on.setText(mlistData.get(position).on_time);
			viewHolder.tv_time_off.setText(mlistData.get(position).off_time);

			// Each weekday cell is highlighted when repeat contains its digit anywhere, e.g.
			// "1,3,5" highlights cells 1, 3 and 5, whatever the order or separators.
			if (mlistData.get(position).repeat.contains("1")) {
				viewHolder.tv_week_of_1.setTextColor(csl_select);
			} else {
				viewHolder.tv_week_of_1.setTextColor(csl_not_select);
			}
			if (mlistData.get(position).repeat.contains("2")) {
				viewHolder.tv_week_of_2.setTextColor(csl_select);
			} else {
				viewHolder.tv_week_of_2.setTextColor(csl_not_select);
			}
			if (mlistData.get(position).repeat.contains("3")) {
				viewHolder.tv_week_of_3.setTextColor(csl_select);
			} else {
				viewHolder.tv_week_of_3.setTextColor(csl_not_select);
			}
			if (mlistData.get(position).repeat.contains("4")) {
				viewHolder.tv_week_of_4.setTextColor(csl_select);
			} else {
				viewHolder.tv_week_of_4.setTextColor(csl_not_select);
			}
			if (mlistData.get(position).repeat.contains("5")) {
				viewHolder.tv_week_of_5.setTextColor(csl_select);
			} else {
				viewHolder.tv_week_of_5.setTextColor(csl_not_select);
			}
			if (mlistData.get(position).repeat.contains("6")) {
				viewHolder.tv_week_of_6.setTextColor(csl_select);
			} else {
				viewHolder.tv_week_of_6.setTextColor(csl_not_select);
			}
			if (mlistData.get(position).repeat.contains("7")) {
				viewHolder.tv_week_of_7.setTextColor(csl_select);
			} else {
				viewHolder.tv_week_of_7.setTextColor(csl_not_select);
			}

			return convertView;
		}

	}

}
