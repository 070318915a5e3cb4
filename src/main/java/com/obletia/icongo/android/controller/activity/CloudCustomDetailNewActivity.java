/*
 * Shows and edits one custom sleep schedule of the currently selected air conditioner: its name, a
 * time-type and temperature-type spinner, and a list of steps (time, temperature, wind speed,
 * swing). The steps live in APP.m_mdf_sleepmode.m_listParam, which the list adapter reads directly
 * and which add, edit and delete act on. Work is sent through getAsyncData with a numeric request
 * code, and processData branches on those same codes: 4626 loads the mode, 4629 saves it, 4630
 * starts it, 4631 stops it. Saving and starting are chained: m_save_and_start is set before
 * SleepSave, and only a successful save reply then calls SleepStart. onMsgNotify tracks which step
 * of this mode is running, and that row is marked with "->".
 */
package com.obletia.icongo.android.controller.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obletia.icongo.android.model.bll.CloudAircon;
import com.obletia.icongo.android.model.bll.IMsgNotify;
import com.obletia.icongo.android.model.util.AirHandlingMode;
import com.obletia.icongo.android.model.util.RunningMode;
import com.obletia.icongo.android.model.util.SleepCustomParam;
import com.obletia.icongo.android.model.util.SleepMode;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudCustomDetailNewActivity extends BaseActivity implements IMsgNotify {
	private LinearLayout layout;
	private ListView mListView;
	ListViewAdapter mAdapter;
	private ArrayAdapter<CharSequence> m_adp_windspeed;
	private ArrayAdapter<CharSequence> m_adp_direction;
	private ArrayAdapter<CharSequence> m_adp_temp;
	private ArrayAdapter<CharSequence> m_adp_time;
	Spinner m_sp_temp;
	Spinner m_sp_time;
	private CairconApplication m_application;

	final int MENU1 = Menu.FIRST;
	final int MENU2 = Menu.FIRST + 1;

	/**
	 * Row chosen by tap or long press; -1 means no selection. MdfItem, DelItem and the row
	 * highlight in getView all read it.
	 */
	int m_select_index = -1;
	private CloudAircon m_Aircon = null;

	TableLayout tbl_table = null;

	TextView tv_title = null;
	EditText et_title = null;
	RelativeLayout lay_name;
	TextView tvStatus = null;
	/**
	 * Index of the step now running, taken from onMsgNotify; stays -1 while another mode, or none,
	 * is running, so no row gets the "->" prefix.
	 */
	int m_param_index = -1;

	String m_sleepModeID = "";
	boolean m_is_selected = false;

	/**
	 * Mirrors the time spinner position: 0 shows and sends relative minutes (m_rel_time), any
	 * other value uses absolute times (m_abs_time).
	 */
	int m_time_type = 0;
	/**
	 * One-based temperature type: spinner position 0 is stored as 1. Value 1 makes rows show the
	 * cooling temperature; anything else shows the heating temperature.
	 */
	int m_temp_type = 0;
	/**
	 * Read by the 4629 reply handler to decide whether a successful save goes on to start the
	 * mode.
	 */
	boolean m_save_and_start = false;

	private OnItemClickListener FOnItemClickListener = new OnItemClickListener();
	private int m_selected_pisition = -1;

	private SleepMode m_curMode = null;
	Drawable dEnable, dDisable;
	boolean m_bInit = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloudcustm_detail);
		m_Aircon = APP.getCurrentSelectedAircon();
		Bundle mBundle = getIntent().getBundleExtra("result");// 从解析意图获取数据

		// Expects the starting intent to carry a "result" bundle holding the mode ID and the
		// ISSELECTED flag; without that bundle getString is called on null.
		m_sleepModeID = mBundle.getString("ID");
		m_is_selected = mBundle.getBoolean("ISSELECTED");// 获取数据

		dEnable = getResources().getDrawable(R.drawable.worldclock_icon_on);
		dDisable = getResources().getDrawable(R.drawable.worldclock_icon_off);

		tv_title = (TextView) findViewById(R.id.tv_title);
		et_title = (EditText) findViewById(R.id.et_title);
		lay_name = (RelativeLayout) findViewById(R.id.lay_name);

		mListView = (ListView) findViewById(R.id.listv_param);

		mAdapter = new ListViewAdapter(this, 0);
		mListView.setAdapter(mAdapter);

		registerForContextMenu(mListView);
		mListView.setOnItemClickListener(FOnItemClickListener);

		// 为风速Spinner指定 Adapter
		m_adp_windspeed = ArrayAdapter.createFromResource(this,
				R.array.windspeed_items,
				android.R.layout.simple_spinner_item);

		// 为室外风向Spinner指定 Adapter
		m_adp_direction = ArrayAdapter.createFromResource(this,
				R.array.out_winddirect_items,
				android.R.layout.simple_spinner_item);

		m_sp_temp = (Spinner) findViewById(R.id.sp_i_temp);
		m_sp_temp.setPrompt("选择温度类型");
		m_adp_temp = ArrayAdapter.createFromResource(this,
				R.array.temptype_items,
				android.R.layout.simple_spinner_item);
		m_adp_temp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		m_sp_temp.setAdapter(m_adp_temp);

		m_sp_time = (Spinner) findViewById(R.id.sp_i_time);
		m_sp_time.setPrompt("选择时间类型");
		m_adp_time = ArrayAdapter.createFromResource(this,
				R.array.timetype_items,
				android.R.layout.simple_spinner_item);
		m_adp_time.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		m_sp_time.setAdapter(m_adp_time);

		// When no aircon is selected, nothing is requested and this activity is not registered for
		// notifications, so the list stays empty.
		m_Aircon = APP.getCurrentSelectedAircon();
		if (m_Aircon != null) {
			// Clearing the old steps first makes getCount return 0 until the 4626 reply replaces
			// APP.m_mdf_sleepmode.
			if (APP.m_mdf_sleepmode != null)
				APP.m_mdf_sleepmode.m_listParam.clear();
			Map<String, Object> mapParam = new HashMap<String, Object>();
			mapParam.put("aircondid", m_Aircon.getID());
			mapParam.put("sleepmodeid", m_sleepModeID);
			getAsyncData(4626, mapParam);
			// Registers this activity as the IMsgNotify target so onMsgNotify receives status
			// pushes; onResume repeats this.
			APP.setMsgNotify(this);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, MENU2, 0, "删除");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The long-pressed row becomes the selection, so the delete below acts on that index.
		m_select_index = info.position;

		switch (item.getItemId()) {
		case MENU1: {

			Toast.makeText(getApplicationContext(), "修改" + m_select_index, Toast.LENGTH_LONG).show();

			Intent it = new Intent(this, CondCustomParamMdfActivity.class);
			it.putExtra("operation", 2);
			it.putExtra("aircondid", m_Aircon.getID());
			it.putExtra("sleepmodeid", m_sleepModeID);
			it.putExtra("modetype", m_curMode.m_type);
			it.putExtra("timeType", m_time_type);

			SleepCustomParam p_a = APP.m_mdf_sleepmode.m_listParam.get(m_select_index);

			it.putExtra("data_index", m_select_index);
			it.putExtra("data_temp", p_a.m_cool_temp);
			// Which time is passed depends on the mode's time type: 0 sends the relative minutes,
			// other values the absolute time.
			if (m_curMode.m_time_type == 0)
				it.putExtra("data_time", p_a.m_rel_time);
			else
				it.putExtra("data_time", p_a.m_abs_time);

			it.putExtra("data_windspeed", p_a.m_windspeed);
			it.putExtra("data_outswing", p_a.m_out_door_wind);

			// Request code 301 marks an edit and 300 marks an add, but onActivityResult ignores
			// both codes and simply redraws.
			startActivityForResult(it, 301);

		}
			break;

		case MENU2:
			// The step is removed from the aircon model by mode ID and index, then the same index
			// is removed from the edited list so the two stay aligned.
			m_Aircon.delSleepModeParam(m_curMode.m_ID, m_select_index);

			APP.m_mdf_sleepmode.m_listParam.remove(m_select_index);
			// The old index would now point at the row that moved up, so the selection is dropped.
			m_select_index = -1;
			ReflashUI();
			break;
		}
		return false;
	}

	/**
	 * Reloads the mode from the server exactly as onCreate does; it is called after a successful
	 * save so the list shows the stored data.
	 */
	private void ReflashData() {
		if (APP.m_mdf_sleepmode != null)
			APP.m_mdf_sleepmode.m_listParam.clear();
		Map<String, Object> mapParam = new HashMap<String, Object>();
		mapParam.put("aircondid", m_Aircon.getID());
		mapParam.put("sleepmodeid", m_sleepModeID);
		getAsyncData(4626, mapParam);
	}

	/**
	 * Recreates the adapter so every row is redrawn with the new time or temperature type; the
	 * rows themselves are read live from APP.
	 */
	private void LoadData() {
		if (m_Aircon != null) {
			mAdapter = new ListViewAdapter(this, 0);
			mListView.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		ReflashUI();
	}

	/**
	 * Builds an HTML fragment pairing a blue label with an orange value and four non-breaking
	 * spaces, e.g. ("Temp","26") gives a "Temp:" font tag followed by a "26" font tag and the
	 * spaces.
	 */
	private String FormatStatus(String strUnit, String strValue) {
		String Unit = "<font color=\"#0788C4\">" + strUnit + ":" + "</font>";
		String Value = "<font color=\"#EF6409\">" + strValue + "</font>&nbsp;&nbsp;&nbsp;&nbsp;";
		return Unit + Value;
	}

	private void ReflashView() {
		if (m_Aircon != null) {
			ReflashUI();
		}
	}

	public void onAddClick(View v) {
		// Operation 1 opens the step editor empty for a new step; only the aircon, mode ID and
		// time type go along.
		Intent it = new Intent(this, CondCustomParamMdfActivity.class);
		it.putExtra("operation", 1);
		it.putExtra("aircondid", m_Aircon.getID());
		it.putExtra("sleepmodeid", m_sleepModeID);
		it.putExtra("timeType", m_time_type);
		startActivityForResult(it, 300);
	}

	void MdfItem() {
		// Needs a selected row and a non-null m_curMode, which ReflashUI sets, since the mode type
		// and time type are read from it.
		if (m_select_index < 0) {
			Toast.makeText(getApplicationContext(), "请选择一行", Toast.LENGTH_LONG).show();
		} else {
			Intent it = new Intent(this, CondCustomParamMdfActivity.class);
			it.putExtra("operation", 2);
			it.putExtra("aircondid", m_Aircon.getID());
			it.putExtra("sleepmodeid", m_sleepModeID);
			it.putExtra("modetype", m_curMode.m_type);
			it.putExtra("timeType", m_time_type);

			SleepCustomParam p_a = APP.m_mdf_sleepmode.m_listParam.get(m_select_index);

			it.putExtra("data_index", m_select_index);
			it.putExtra("data_temp", p_a.m_cool_temp);
			if (m_curMode.m_time_type == 0)
				it.putExtra("data_time", p_a.m_rel_time);
			else
				it.putExtra("data_time", p_a.m_abs_time);

			it.putExtra("data_windspeed", p_a.m_windspeed);
			it.putExtra("data_outswing", p_a.m_out_door_wind);

			startActivityForResult(it, 301);
		}
	}

	void DelItem() {
		if (m_select_index < 0) {
			Toast.makeText(getApplicationContext(), "请选择一行", Toast.LENGTH_LONG).show();
		} else {
			// Looks the mode up again by ID before deleting, rather than relying on m_curMode.
			m_curMode = m_Aircon.getSleepModeByID(m_sleepModeID);
			m_Aircon.delSleepModeParam(m_curMode.m_ID, m_select_index);
			m_select_index = -1;
			ReflashUI();
		}
	}

	void SleepSave() {
		// A failed duplicate-time check stops the save before any request is sent.
		boolean bok = CheckRepeat();
		if (!bok) {
			Toast.makeText(getApplicationContext(), "有重复的时间，不能保存", Toast.LENGTH_SHORT).show();
		} else {
			mAdapter.getSelected();

			Map<String, Object> mapParam = new HashMap<String, Object>();
			// This request sends the aircon object itself under "aircond", whereas the other
			// requests send its ID.
			mapParam.put("aircond", m_Aircon);
			mapParam.put("sleepmodeid", m_sleepModeID);
			mapParam.put("name", et_title.getText().toString());
			mapParam.put("paramlist", APP.m_mdf_sleepmode.m_listParam);
			mapParam.put("timetype", APP.m_mdf_sleepmode.m_time_type);
			// Spinner position plus one, so the first temperature type is sent as 1, matching how
			// m_temp_type is stored.
			mapParam.put("tempmode", m_sp_temp.getSelectedItemPosition() + 1);

			getAsyncData(4629, mapParam);
		}
	}

	/**
	 * Returns false when the steps cannot be saved; an empty list passes.
	 */
	boolean CheckRepeat() {
		int size = APP.m_mdf_sleepmode.m_listParam.size();
		int timetype = APP.m_mdf_sleepmode.m_time_type;

		// In relative mode only the first step may have time "0": the list "0","30","0" fails at x
		// = 2.
		if (timetype == 0) {
			for (int x = 0; x < size; x++) {
				SleepCustomParam p_a = APP.m_mdf_sleepmode.m_listParam.get(x);
				if (x > 0 && p_a.m_rel_time.equals("0"))
					return false;
			}
		} else {
			for (int x = 0; x < size; x++) {
				SleepCustomParam p_a = APP.m_mdf_sleepmode.m_listParam.get(x);
				// In absolute mode each pair is compared once: "22:00","23:00","22:00" fails at x
				// = 0, y = 2.
				for (int y = x + 1; y < size; y++) {
					SleepCustomParam p_b = APP.m_mdf_sleepmode.m_listParam.get(y);

					if (p_a.m_abs_time.equals(p_b.m_abs_time)) {
						Toast.makeText(getApplicationContext(), "有重复的时间，不能保存", Toast.LENGTH_SHORT).show();
						return false;
					}
				}
			}
		}
		return true;
	}

	void SleepStart() {
		if (m_Aircon != null) {
			// A cloud-adapt status of 1 blocks starting, as does the brute-force handling mode
			// checked next.
			if (m_Aircon.getCadaptStatus() == 1) {
				Toast.makeText(getApplicationContext(), "云适应已启动，不能启动云定制", Toast.LENGTH_SHORT).show();
			} else {
				AirHandlingMode hMode = m_Aircon.getAirHandlingMode();
				if (hMode == AirHandlingMode.BRUTE_FORCE) {
					Toast.makeText(getApplicationContext(), "在强力模式下不能启动睡眠", Toast.LENGTH_SHORT).show();
				} else {
					Map<String, Object> mapParam = new HashMap<String, Object>();
					mapParam.put("aircondid", m_Aircon.getID());
					mapParam.put("select", m_sleepModeID);
					mapParam.put("tempType", m_sp_temp.getSelectedItemPosition() + 1);
					// The temperature type is sent one-based, the same way SleepSave sends it.
					getAsyncData(4630, mapParam);
				}
			}
		}
	}

	public void onStartClick(View v) {
		if (m_Aircon != null) {
			// Checks run in order: the list must have steps, the running mode must be known and be
			// heating or refrigeration, and the mode must not already be enabled; only then is it
			// saved with the start flag.
			if (APP.m_mdf_sleepmode.m_listParam.size() == 0) {
				Toast.makeText(getApplicationContext(), "请添加规则参数", Toast.LENGTH_LONG).show();
			} else {
				RunningMode rMode = m_Aircon.getAirconMode();
				if (rMode == null) {
					Toast.makeText(getApplicationContext(), "内部错误 getAirconMode err", Toast.LENGTH_LONG).show();
				} else {
					if (rMode == RunningMode.HEATING || rMode == RunningMode.REFRIGERATION) {
						if (m_Aircon.getSleepModeEnable() == 1) {
							Toast.makeText(getApplicationContext(), "云定制正在运行，不能保存", Toast.LENGTH_SHORT).show();
						} else {
							m_save_and_start = true;
							SleepSave();
						}
					} else {
						Toast.makeText(getApplicationContext(), "只有在制热，制冷模式下才能启动睡眠模式", Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	public void onMdfClick(View v) {
		MdfItem();
	}

	public void onDelClick(View v) {
		DelItem();
	}

	public void onSaveClick(View v) {
		if (m_Aircon.getSleepModeEnable() == 1) {
			Toast.makeText(getApplicationContext(), "云定制正在运行，不能保存", Toast.LENGTH_SHORT).show();
		} else {
			// Clearing the flag makes the save reply stop after saving, even if an earlier start
			// click had set it.
			m_save_and_start = false;
			SleepSave();
		}
	}

	public Dialog createExitDialog() {
		AlertDialog.Builder bui = new AlertDialog.Builder(CloudCustomDetailNewActivity.this);
		// When this mode is the selected one and sleep mode is enabled, the dialog offers Stop
		// (4631); otherwise it offers Start, which checks the running mode and then saves and
		// starts.
		if (m_is_selected && m_Aircon.getSleepModeEnable() == 1) {
			bui.setMessage(APP.m_mdf_sleepmode.m_strName).setCancelable(false)
					.setNeutralButton("停止", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Map<String, Object> mapParam = new HashMap<String, Object>();
							mapParam.put("aircondid", m_Aircon.getID());
							mapParam.put("select", m_sleepModeID);
							getAsyncData(4631, mapParam);
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							return;
						}
					});
		} else {
			bui.setMessage(APP.m_mdf_sleepmode.m_strName).setCancelable(false)
					.setPositiveButton("启动", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							RunningMode rMode = m_Aircon.getAirconMode();
							if (rMode == RunningMode.HEATING || rMode == RunningMode.REFRIGERATION) {
								m_save_and_start = true;
								SleepSave();
							} else {
								Toast.makeText(getApplicationContext(), "只有在制热，制冷模式下才能启动睡眠模式", Toast.LENGTH_LONG).show();
							}
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							return;
						}
					});
		}
		return bui.create();
	}

	public void onCtrlClick(View v) {
		createExitDialog().show();
	}

	public void onCancelClick(View v) {
		// Stopping is sent only while sleep mode is enabled and the loaded mode is marked
		// selected.
		if (m_Aircon.getSleepModeEnable() != 1) {
			Toast.makeText(getApplicationContext(), "睡眠模式未启动，不能取消！", Toast.LENGTH_LONG).show();
		} else {
			if (m_curMode != null && m_curMode.m_bSelected) {
				Map<String, Object> mapParam = new HashMap<String, Object>();
				mapParam.put("aircondid", m_Aircon.getID());
				mapParam.put("select", m_sleepModeID);
				getAsyncData(4631, mapParam);
			}
		}
	}

	public void onTopBarReturnClick(View v) {
		finish();
	}

	public void onNameClick(View v) {
		// Modes of type 1 cannot be renamed. For other types the label is swapped for the edit
		// box, the cursor goes to the end of the name and the keyboard is forced open; SleepSave
		// reads the name from this box.
		if (m_curMode.m_type == 1) {
			return;
		}
		tv_title.setVisibility(View.GONE);
		et_title.setVisibility(View.VISIBLE);
		et_title.requestFocus();
		et_title.setSelection(et_title.getText().toString().length());
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(et_title, InputMethodManager.SHOW_FORCED);
	}

	/**
	 * Adapter with no copy of its own: count and rows come straight from
	 * APP.m_mdf_sleepmode.m_listParam, so any change there shows after notifyDataSetChanged or a
	 * new adapter.
	 */
	private class ListViewAdapter extends BaseAdapter {
		private int selected;
		private int mIndex = 0;
		private Context mContext;
		private LayoutInflater mInflater;
		private Map<String, Integer> allValues;

		public ListViewAdapter(Context ctx, int index) {
			mContext = ctx;
			mInflater = LayoutInflater.from(ctx);
			allValues = new HashMap<String, Integer>();
			mIndex = index;
		}

		public int getSelected() {
			return selected;
		}

		@Override
		public int getCount() {
			// No loaded mode or list means an empty list rather than a null dereference.
			if (APP.m_mdf_sleepmode == null || APP.m_mdf_sleepmode.m_listParam == null)
				return 0;
			return APP.m_mdf_sleepmode.m_listParam.size();
		}

		@Override
		public Object getItem(int arg0) {
			// Returns no item, so row data has to be fetched by position from the APP list.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			ViewHolder holder;
			// Inflates a row only when none is recycled, caching its views in a ViewHolder tag so
			// reused rows skip findViewById.
			if (convertView == null) {

				convertView = mInflater.inflate(R.layout.cloundcustom_detail_item_new,
						null);
				holder = new ViewHolder();
				holder.lyou_item = (LinearLayout) convertView.findViewById(R.id.lyou_item);

				holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
				holder.tv_temp = (TextView) convertView.findViewById(R.id.tv_temp);
				holder.tv_windspeed = (TextView) convertView.findViewById(R.id.tv_windspeed);
				holder.tv_direction = (TextView) convertView.findViewById(R.id.tv_direction);
				convertView.setTag(holder);

			} else {

				holder = (ViewHolder) convertView.getTag();
			}
			SleepCustomParam itemP = APP.m_mdf_sleepmode.m_listParam.get(position);
			if (m_select_index == position) {
				holder.lyou_item.setBackgroundResource(R.drawable.list_item_bg_selected);
			} else {
				holder.lyou_item.setBackgroundResource(R.drawable.list_item_bg_normal);
			}
			// The running step gets a "->" prefix: in relative mode a time of "30" at
			// m_param_index reads "->30分钟".
			if (m_time_type == 0) {
				if (m_param_index == position)
					holder.tv_time.setText("->" + itemP.m_rel_time + "分钟");
				else
					holder.tv_time.setText(itemP.m_rel_time + "分钟");
			} else {
				if (m_param_index == position)
					holder.tv_time.setText("->" + itemP.m_abs_time);
				else
					holder.tv_time.setText(itemP.m_abs_time);
			}
			if (m_temp_type == 1) {
				holder.tv_temp.setText(itemP.m_cool_temp + "℃");
			} else {
				holder.tv_temp.setText(itemP.m_heat_temp + "℃");
			}

			// Wind speed codes 0 to 3 map to auto, low, medium and high; any other value leaves
			// whatever text the recycled row held.
			switch (itemP.m_windspeed) {
			case 0:
				holder.tv_windspeed.setText("自动");
				break;
			case 1:
				holder.tv_windspeed.setText("低风");
				break;
			case 2:
				holder.tv_windspeed.setText("中风");
				break;
			case 3:
				holder.tv_windspeed.setText("高风");
				break;
			}

			// Swing codes 0, 1 and 2 map to natural, fixed and swing, with the same carry-over for
			// other values.
			switch (itemP.m_out_door_wind) {
			case 0:
				holder.tv_direction.setText("自然");
				break;
			case 1:
				holder.tv_direction.setText("固定");
				break;
			case 2:
				holder.tv_direction.setText("摆风");
				break;
			}

			if (m_selected_pisition == position) {
				convertView.setPressed(true);
			} else {
				convertView.setPressed(false);
			}

			return convertView;
		}

	}

	private final class ViewHolder {
		public LinearLayout lyou_item;
		public TextView tv_time;
		public TextView tv_temp;
		public TextView tv_windspeed;
		public TextView tv_direction;

	}

	class OnItemClickListener implements ListView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Stores the tapped row and notifies the adapter so getView repaints the highlight.
			view.setPressed(true);
			m_select_index = position;
			mAdapter.notifyDataSetChanged();
		}

	}

	@Override
	public void processData(int cmdReq, Object obj) {
		if (4626 == cmdReq) {
			// The edited mode becomes the one the aircon model holds for this ID; m_bInit is false
			// while the UI is rebuilt from it.
			APP.m_mdf_sleepmode = m_Aircon.getSleepModeByID(m_sleepModeID);
			m_bInit = false;
			ReflashUI();
			m_bInit = true;
		} else if (4629 == cmdReq) {
			if (obj == null) {
				Toast.makeText(getApplicationContext(), "数据返回错误", Toast.LENGTH_LONG).show();
			} else {
				try {
					JSONObject jResultObj = (JSONObject) obj;

					// Save replies carry cmd, code and errmsg at the top level, while the start
					// and stop replies below carry them inside a nested "result" object.
					jResultObj.getInt("cmd");
					int code = jResultObj.getInt("code");
					String msg = jResultObj.getString("errmsg");

					// Code 0 means success; other codes show the server's errmsg.
					if (code == 0) {
						Toast.makeText(getApplicationContext(), "保存成功", Toast.LENGTH_LONG).show();
						ReflashData();
						// Only a saved mode is started.
						if (m_save_and_start) {
							SleepStart();
						}
					} else {
						Toast.makeText(getApplicationContext(), "保存失败:" + msg, Toast.LENGTH_LONG).show();
					}

				} catch (JSONException e) {
					// A malformed save reply is only printed; unlike the start and stop branches,
					// no toast is shown.
					System.out.println("Json parse error");
					e.printStackTrace();
				}
			}

		} else if (4630 == cmdReq) {
			if (obj == null) {
				Toast.makeText(getApplicationContext(), "数据返回错误", Toast.LENGTH_LONG).show();
			} else {

				try {
					JSONObject jObj = (JSONObject) obj;
					JSONObject jResultObj = jObj.getJSONObject("result");
					jResultObj.getInt("cmd");
					int code = jResultObj.getInt("code");
					String msg = jResultObj.getString("errmsg");

					if (code == 0) {
						Toast.makeText(getApplicationContext(), "启动成功", Toast.LENGTH_LONG).show();

						if (m_Aircon != null) {
							// After a successful start the aircon state is requested again with
							// 4352 and the aircon ID; the stop branch does the same.
							getAsyncData(4352, m_Aircon.getID());
						}
					} else {
						Toast.makeText(getApplicationContext(), "启动失败:" + msg, Toast.LENGTH_LONG).show();
					}

				} catch (JSONException e) {
					System.out.println("Json parse error");
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "启动失败", Toast.LENGTH_LONG).show();
				}
			}
		} else if (4631 == cmdReq) {
			if (obj == null) {
				Toast.makeText(getApplicationContext(), "数据返回错误", Toast.LENGTH_LONG).show();
			} else {
				try {
					JSONObject jObj = (JSONObject) obj;
					JSONObject jResultObj = jObj.getJSONObject("result");
					jResultObj.getInt("cmd");
					int code = jResultObj.getInt("code");
					String msg = jResultObj.getString("errmsg");

					if (code == 0) {
						Toast.makeText(getApplicationContext(), "取消成功", Toast.LENGTH_LONG).show();

						if (m_Aircon != null) {
							getAsyncData(4352, m_Aircon.getID());
						}
					} else {
						Toast.makeText(getApplicationContext(), "取消失败:" + msg, Toast.LENGTH_LONG).show();
					}

				} catch (JSONException e) {
					System.out.println("Json parse error");
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "取消失败", Toast.LENGTH_LONG).show();
				}
			}
		}

	}

	private void ReflashUI() {
		// Re-reads the selected aircon and this mode on every refresh, because either may have
		// changed while another screen was open.
		m_Aircon = APP.getCurrentSelectedAircon();
		if (m_Aircon != null) {
			m_curMode = m_Aircon.getSleepModeByID(m_sleepModeID);

			if (m_curMode != null && m_curMode.m_bSelected == true) {
				m_Aircon.getSleepModeEnable();
			}

			if (APP.m_mdf_sleepmode != null) {
				// The time listener is detached so that setting the spinner from stored data does
				// not fire LoadData and write the value back into APP.
				m_sp_time.setOnItemSelectedListener(null);
				tv_title.setText(APP.m_mdf_sleepmode.m_strName);
				et_title.setText(APP.m_mdf_sleepmode.m_strName);

				m_time_type = APP.m_mdf_sleepmode.m_time_type;
				m_temp_type = APP.m_mdf_sleepmode.m_temp_type;

				m_sp_time.setSelection(m_time_type, false);
				// Turns the stored one-based temperature type into a zero-based spinner position:
				// type 2 selects the second item.
				m_sp_temp.setSelection(m_temp_type - 1);

				mAdapter = new ListViewAdapter(this, 0);
				mListView.setAdapter(mAdapter);

				if (m_select_index != -1 & m_select_index < APP.m_mdf_sleepmode.m_listParam.size()) {
					mListView.setSelection(m_select_index);
				}

				mAdapter.notifyDataSetChanged();

				m_sp_time.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						// User changes are written into the edited mode, so the next save sends
						// the new time type.
						m_time_type = position;
						APP.m_mdf_sleepmode.m_time_type = m_time_type;
						LoadData();
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {

					}
				});

				m_sp_temp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						// Spinner position 0 becomes temperature type 1, kept one-based as
						// elsewhere.
						m_temp_type = position + 1;
						APP.m_mdf_sleepmode.m_temp_type = m_temp_type;
						LoadData();
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {

					}
				});
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers again as the notify target and redraws each time the screen returns, for
		// example after the step editor closes.
		APP.setMsgNotify(this);
		Log.v("CloudControlActivity", "onResume");
		m_Aircon = APP.getCurrentSelectedAircon();
		ReflashView();
	}

	@Override
	public void onMsgNotify(int error, Object o) {
		m_Aircon = APP.getCurrentSelectedAircon();
		if (m_Aircon.getSleepModelSelected().equals(m_sleepModeID))
			m_is_selected = true;
		else
			m_is_selected = false;

		// Refresh only when the running mode or its current step has changed
		if (!m_Aircon.getSleepModelSelected().equals(m_sleepModeID)
				|| m_Aircon.getSleepModeParamIndex() != m_param_index) {
			if (m_Aircon.getSleepModelSelected().equals(m_sleepModeID)) {
				// The step index is kept only while this mode is running; otherwise -1 clears the
				// arrow. A step change from 1 to 2 triggers a refresh that moves the arrow to the
				// next row.
				m_param_index = m_Aircon.getSleepModeParamIndex();
			} else {
				m_param_index = -1;
			}
			ReflashView();
		}
	}
}
