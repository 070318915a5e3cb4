/*
 * Activity form for applying for, or changing, an aircon maintenance appointment. Touching an
 * address spinner sends request 90001 for that level's list, and processData fills the list when
 * the reply arrives; the session "cmd" entry records which level was asked for. In modify mode,
 * onCreate requests the saved record with 23004 and processData fills the form from it; picking an
 * aircon requests 12015 to fill the address from that aircon's location. onSubmitClick checks the
 * input and sends 23001 (add) or 23002 (modify); on success the session gets "qma_opt" = "refresh"
 * and the activity finishes.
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddMaintainanceAppforActivity extends BaseActivity {
	private EditText et_telnum, et_username, et_address, et_mtainance_desc;

	/**
	 * For each address level, the data list holds the names the adapter shows and the code list
	 * holds the ids at the same positions, so a spinner position indexes both lists.
	 */
	private ArrayAdapter<CharSequence> adapteCountry = null;
	private List<CharSequence> dataContries = new ArrayList<CharSequence>();
	private List<CharSequence> codeContries = new ArrayList<CharSequence>();
	private Spinner spi_country;

	private ArrayAdapter<CharSequence> adapteProvince = null;
	private List<CharSequence> dataProvince = new ArrayList<CharSequence>();
	private List<CharSequence> codeProvince = new ArrayList<CharSequence>();
	private Spinner spi_province;

	private ArrayAdapter<CharSequence> adapteCity = null;
	private List<CharSequence> dataCity = new ArrayList<CharSequence>();
	private List<CharSequence> codeCity = new ArrayList<CharSequence>();
	private Spinner spi_city;

	private ArrayAdapter<CharSequence> adapteArea = null;
	private List<CharSequence> dataArea = new ArrayList<CharSequence>();
	private List<CharSequence> codeArea = new ArrayList<CharSequence>();
	private Spinner spi_area;

	private List<CharSequence> dataAirconTypes = new ArrayList<CharSequence>();
	/**
	 * Set in onCreate from the "opttype" extra: true only for "add", otherwise the form edits the
	 * record named by the "recid" extra.
	 */
	private boolean OPT_ADD = true;

	/**
	 * Code selected at a level just before its list was reloaded; SpinnerListener clears the lower
	 * levels only when this is non-empty and differs from the new selection.
	 */
	private String m_LastCountryCode, m_LastProvinceCode, m_LastCityCode,
			m_LastAreaCode;
	private String RecID;
	private String conditionInfoId;
	private Spinner spi_aircon_type;
	/**
	 * In modify mode, makes SpinnerListener skip one aircon selection event, so a selection made
	 * by the code does not send 12015 and overwrite the address loaded from the record.
	 */
	private boolean m_isFirst = true;

	private void clearDataArray(List<CharSequence> codeArray,
			List<CharSequence> dataArray) {
		codeArray.clear();
		dataArray.clear();
	}

	/**
	 * Replaces both lists with the objects' "name" and "id" values and returns the index whose id
	 * equals code, ignoring case, or 0 when none matches. Example: ids ["110000", "320000"] with
	 * code "320000" return 1. A null or empty array returns 0 and leaves the old entries in place.
	 */
	private int loadDataArray(List<CharSequence> codeArray,
			List<CharSequence> dataArray, JSONArray jsobjs, String code) {
		int nselect = 0;
		if (null == jsobjs || jsobjs.length() == 0)
			return nselect;
		clearDataArray(codeArray, dataArray);

		int size = jsobjs.length();
		for (int j = 0; j < size; j++) {
			try {
				JSONObject mtance = (JSONObject) jsobjs.get(j);
				dataArray.add(mtance.getString("name"));
				codeArray.add(mtance.getString("id"));
				if (null != code
						&& code.equalsIgnoreCase(mtance.getString("id"))) {
					nselect = j;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return nselect;
	}

	/**
	 * Returns the position to select, or -1 after a toast when no reply came, the server code is
	 * non-zero or the JSON is malformed. An unknown addrtype returns 0 and changes nothing.
	 */
	private int parseAddrinfo(String addrtype, Object obj, String selcode) {
		// 0 is also the result when the content array is empty, so the first entry is selected.
		int nselect = 0;
		if (null == obj) {
			Toast.makeText(getApplicationContext(), "服务器无响应", Toast.LENGTH_LONG).show();
			return -1;
		}
		try {
			JSONObject response = (JSONObject) obj;
			JSONObject result = (JSONObject) response.get("result");
			if (result.getInt("code") == 0) {
				// content is expected to be an array of objects, each with "name" and "id".
				JSONArray jsobjs = (JSONArray) response.get("content");

				if (addrtype.equalsIgnoreCase("country")) {
					nselect = loadDataArray(codeContries, dataContries,
							jsobjs, selcode);
				} else if (addrtype.equalsIgnoreCase("province")) {
					nselect = loadDataArray(codeProvince, dataProvince, jsobjs,
							selcode);
				} else if (addrtype.equalsIgnoreCase("city")) {
					nselect = loadDataArray(codeCity, dataCity, jsobjs, selcode);
				} else if (addrtype.equalsIgnoreCase("area")) {
					nselect = loadDataArray(codeArea, dataArea, jsobjs, selcode);
				}
			} else {
				Toast.makeText(getApplicationContext(),
						result.getString("errmsg"), Toast.LENGTH_LONG).show();
				nselect = -1;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "服务器返回数据错误",
					Toast.LENGTH_LONG).show();
			nselect = -1;
		}
		return nselect;
	}

	/**
	 * Shows one fixed entry per level, taken from "/"-separated ids and names such as "a/b/c/d",
	 * which fill country, province, city and area in that order. The last codes are reset to empty
	 * so the selection events caused here never clear lower levels. An array shorter than four
	 * stops at the first missing index: that level is left empty, later levels keep their old
	 * entries, and the selections and refreshes below still run.
	 */
	private void filladdress(String[] codes, String[] names) {
		m_LastCountryCode = "";
		m_LastProvinceCode = "";
		m_LastCityCode = "";
		m_LastAreaCode = "";
		try {
			clearDataArray(codeContries, dataContries);
			codeContries.add(codes[0]);
			dataContries.add(names[0]);

			clearDataArray(codeProvince, dataProvince);
			codeProvince.add(codes[1]);
			dataProvince.add(names[1]);

			clearDataArray(codeCity, dataCity);
			codeCity.add(codes[2]);
			dataCity.add(names[2]);

			clearDataArray(codeArea, dataArea);
			codeArea.add(codes[3]);
			dataArea.add(names[3]);
		} catch (Exception e) {
			e.printStackTrace();
		}

		spi_country.setSelection(0);
		adapteCountry.notifyDataSetChanged();

		spi_province.setSelection(0);
		adapteProvince.notifyDataSetChanged();

		spi_city.setSelection(0);
		adapteCity.notifyDataSetChanged();

		spi_area.setSelection(0);
		adapteArea.notifyDataSetChanged();
	}

	public void processData(int cmdReq, Object obj) {
		// Responses to 90001 all look alike, so the level is taken from the session "cmd" that
		// TouchListener stored before the request. The key is removed at the end so the next
		// touch may ask for another list.
		if (90001 == cmdReq) {
			int ipos = 0;
			// The current selection's code is saved before the list is replaced, so parseAddrinfo
			// can select the same id in the new list and SpinnerListener can tell later whether
			// the user changed it.
			if (Session.getSession().get("cmd").equals("GET_CONTRY")) {
				ipos = spi_country.getSelectedItemPosition();
				if (-1 != ipos) {
					m_LastCountryCode = codeContries.get(ipos).toString();
				}
				ipos = parseAddrinfo("country", obj, m_LastCountryCode);
				if (-1 != ipos) {
					spi_country.setSelection(ipos);
					adapteCountry.notifyDataSetChanged();
					// Opens the dropdown for the user, because TouchListener consumed the touch
					// that started this request.
					spi_country.performClick();
				}
			} else if (Session.getSession().get("cmd").equals("GET_PROVINCE")) {
				ipos = spi_province.getSelectedItemPosition();
				if (-1 != ipos) {
					m_LastProvinceCode = codeProvince.get(ipos).toString();
				}

				ipos = parseAddrinfo("province", obj, m_LastProvinceCode);
				if (-1 != ipos) {
					spi_province.setSelection(ipos);
					adapteProvince.notifyDataSetChanged();
					spi_province.performClick();
				}
			} else if (Session.getSession().get("cmd").equals("GET_CITY")) {
				ipos = spi_city.getSelectedItemPosition();
				if (-1 != ipos) {
					m_LastCityCode = codeCity.get(ipos).toString();
				}
				ipos = parseAddrinfo("city", obj, m_LastCityCode);
				if (-1 != ipos) {
					spi_city.setSelection(ipos);
					adapteCity.notifyDataSetChanged();
					spi_city.performClick();
				}
			} else if (Session.getSession().get("cmd").equals("GET_AREA")) {
				ipos = spi_area.getSelectedItemPosition();
				if (-1 != ipos) {
					m_LastAreaCode = codeArea.get(ipos).toString();
				}
				ipos = parseAddrinfo("area", obj, m_LastAreaCode);
				if (-1 != ipos) {
					spi_area.setSelection(ipos);
					adapteArea.notifyDataSetChanged();
					spi_area.performClick();
				}
			}
			Session.getSession().remove("cmd");
		} else if (23001 == cmdReq
				|| 23002 == cmdReq) {
			try {
				JSONObject response = (JSONObject) obj;
				JSONObject result = (JSONObject) response.get("result");

				// A zero code means the server saved the appointment; any other code only shows
				// errmsg and keeps the form open for another try.
				if (result.getInt("code") == 0) {
					Session.getSession().put("qma_opt", "refresh");
					Toast.makeText(getApplicationContext(), "数据提交成功",
							Toast.LENGTH_LONG).show();
					finish();
				} else {
					String msg = result.getString("errmsg");
					Toast.makeText(getApplicationContext(), msg,
							Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				System.out.println("保养申请提交:JSONException ");
			}
		} else if (23004 == cmdReq) {
			try {
				JSONObject response = (JSONObject) obj;
				JSONObject result = (JSONObject) response.get("result");
				if (result.getInt("code") == 0) {
					JSONObject content = (JSONObject) response.get("content");

					// addr_id and addr_name hold the four levels separated by "/", in the same
					// format onSubmitClick sends.
					String ss = content.getString("addr_id");
					String[] codes = ss.split("/");

					String addrname = content.getString("addr_name");
					String[] addrarray = addrname.split("/");
					filladdress(codes, addrarray);

					location = content.getString("location");
					// JSONObject.NULL.equals(null) is true, so a JSON null shows as empty text
					// rather than the word "null".
					et_telnum.setText(content.get("mobileno").equals(null) ? ""
							: content.getString("mobileno"));
					et_username.setText(content.get("userName").equals(null) ? ""
							: content.getString("userName"));
					conditionInfoId = content.getString("conditionInfoId");
					// 查询所选Spinner 的是第几个
					String sAircon = content.getString("regnum");
					// Each entry is "name/regcode", and its regcode is the text after the first
					// "/", so "Hall/AB12" matches regnum "AB12".
					for (int i = 0; i < dataAirconTypes.size(); i++) {
						String str = dataAirconTypes.get(i).toString();
						int start = str.indexOf("/") + 1;
						String airconregnum = (String) dataAirconTypes.get(i)
								.subSequence(start, str.length());
						if (airconregnum.equalsIgnoreCase(sAircon)) {
							// The setSelection below makes one more selection event, which
							// m_isFirst tells SpinnerListener to skip; index 0 is not flagged
							// because position 0 is already selected.
							if (i > 0)
								m_isFirst = true;
							spi_aircon_type.setSelection(i);
							break;
						}
					}

					// subs_time is read as "year-month-day hour:minute:second"; the text is split
					// at the space, then at the dashes and colons, and the seconds are dropped.
					String datetime = content.getString("subs_time");
					int ipos = datetime.indexOf(" ");
					String sdate = datetime.substring(0, ipos);
					String stime = datetime.substring(ipos + 1);

					ipos = sdate.indexOf("-");
					String syear = sdate.substring(0, ipos);

					String md = sdate.substring(ipos + 1);
					ipos = md.indexOf("-");
					String smonth = md.substring(0, ipos);
					String sday = md.substring(ipos + 1);

					mYear = Integer.parseInt(syear);
					// The month is stored 0-based, as Calendar and DatePickerDialog use it, so
					// "07" is stored as 6.
					mMonth = Integer.parseInt(smonth) - 1;
					mDay = Integer.parseInt(sday);

					ipos = stime.indexOf(":");
					mHour = Integer.parseInt(stime.substring(0, ipos));

					String ms = stime.substring(ipos + 1);
					ipos = ms.indexOf(":");
					mMinute = Integer.parseInt(ms.substring(0, ipos));

					updateDateDisplay();
					updateTimeDisplay();

					et_mtainance_desc.setText(content.get("details").equals(
							null) ? "" : content.getString("details"));
					et_address.setText(content.isNull("location") ? "" : location);
				} else {
					Toast.makeText(getApplicationContext(),
							result.getString("errmsg"), Toast.LENGTH_LONG)
							.show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), "数据格式错误",
						Toast.LENGTH_LONG).show();
			}
		} else if (12015 == cmdReq) {
			// Reply to the 12015 request sent when an aircon is selected; it gives the address
			// where that aircon is installed.
			JSONObject jso = (JSONObject) obj;
			Log.i("CMD_GET_AIRCON_LOCATION", jso.toString());

			String[] codes;
			try {
				JSONObject result = (JSONObject) jso.get("result");
				if (result.getInt("code") != 0) {
					Toast.makeText(getApplicationContext(),
							result.getString("errmsg"), Toast.LENGTH_LONG)
							.show();
				} else {
					JSONObject content = (JSONObject) jso.get("content");

					try {
						location = content.getString("location");

						String ss = content.getString("addr_id");
						// The address levels and the address text are replaced only when both the
						// ids and the names are non-empty; otherwise the form keeps what the user
						// chose.
						if (ss.length() > 0) {
							codes = ss.split("/");
							String addrname = content.getString("addr_name");
							if (addrname.length() > 0) {
								String[] addrarray = addrname.split("/");
								filladdress(codes, addrarray);
								et_address.setText(location.equals(null) ? ""
										: location);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("CMD_GET_AIRCON_LOCATION:parse addr_id",
								e.toString());
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e("CMD_GET_AIRCON_LOCATION:JSON Parser", e.toString());
			}
		}
	}

	/**
	 * The adapter is built on the given list, so code that changes the list and calls
	 * notifyDataSetChanged updates the spinner. Every spinner gets the same selection and touch
	 * listeners, which branch on the view id.
	 */
	private ArrayAdapter<CharSequence> addSpinner(int vresid, int promptId,
			List<CharSequence> objects) {
		Spinner spi;
		spi = (Spinner) super.findViewById(vresid);
		spi.setPromptId(promptId);

		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
				this, android.R.layout.simple_spinner_item, objects);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spi.setAdapter(adapter);
		spi.setOnItemSelectedListener(SpinnerListener);
		spi.setOnTouchListener(TouchListener);
		return adapter;
	}

	private EditText showDate = null;
	private EditText showTime = null;

	/**
	 * Only ACTION_UP opens a picker: the date field opens the date picker and any other field
	 * opens the time picker. Returning false lets the EditText handle the touch as usual. The
	 * dialog is opened through dateandtimeHandler, so it is shown after this touch event has been
	 * handled.
	 */
	private OnTouchListener EditTouchListener = new OnTouchListener() {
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
				Log.d("EditTouchListener", "Action:" + event.getAction());
			}
			return false;
		}
	};

	// 以下是与时间有关的颗属性和函数
	private static final int TIME_DIALOG_ID = 31;
	/**
	 * SHOW_DATAPICK and SHOW_TIMEPICK are message codes for dateandtimeHandler; DATE_DIALOG_ID and
	 * TIME_DIALOG_ID are the ids passed to showDialog and checked in onCreateDialog.
	 */
	private static final int SHOW_DATAPICK = 0;
	private static final int SHOW_TIMEPICK = 2;
	private static final int DATE_DIALOG_ID = 11;
	/**
	 * Chosen appointment date and time; mMonth is 0-based and mHour runs 0 to 23.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMinute;

	Handler dateandtimeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_DATAPICK:
				showDialog(DATE_DIALOG_ID);
				break;
			case SHOW_TIMEPICK:
				showDialog(TIME_DIALOG_ID);
				break;
			}
		}
	};

	private void setDateTime() {
		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		updateDateDisplay();
	}

	/**
	 * 设置日期 利用StringBuilder追加参数
	 */
	private void updateDateDisplay() {
		// Writes the date as zero-padded "yyyy-MM-dd", for example mMonth 2 and mDay 5 give
		// "-03-05". The padding matters because onSubmitClick compares this text with today's date
		// as strings.
		showDate.setText(new StringBuilder().append(mYear).append("-")
				.append((mMonth + 1) < 10 ? "0" + (mMonth + 1) : (mMonth + 1))
				.append("-").append((mDay < 10) ? "0" + mDay : mDay));
	}

	private void updateTimeDisplay() {
		// The hour is not padded and ":00" seconds are always added, so 9 and 5 give "9:05:00".
		showTime.setText(new StringBuilder().append(mHour).append(":")
				.append((mMinute < 10) ? "0" + mMinute : mMinute)
				.append(":00"));
	}

	private void setTimeOfDay() {
		final Calendar c = Calendar.getInstance();
		mHour = c.get(Calendar.HOUR_OF_DAY);
		mMinute = c.get(Calendar.MINUTE);
		updateTimeDisplay();
	}

	/**
	 * 当Activity调用showDialog函数时会触发该函数的调用， 根据不同的请求生成不同的对话框
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Each dialog is built from the current fields only the first time its id is shown;
		// onPrepareDialog brings it up to date on every later show.
		switch (id) {
		case DATE_DIALOG_ID:
			return new DatePickerDialog(this, mDateSetListener, mYear, mMonth,
					mDay);
		case TIME_DIALOG_ID:
			return new TimePickerDialog(this, mTimeSetListener, mHour,
					mMinute, true);
		}
		return super.onCreateDialog(id);
	}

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

	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// The picker gives a 0-based month, which is stored unchanged.
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			updateDateDisplay();
		}
	};

	/**
	 * 时间控件的事件
	 */

	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			mHour = hourOfDay;
			mMinute = minute;
			updateTimeDisplay();
		}
	};

	/**
	 * Handles ACTION_DOWN on the four address spinners by asking for that level's list, using the
	 * selected code of the level above as "id" (the country list uses "-1"). Returning true
	 * consumes the touch, so the spinner does not open its old list; processData opens it after
	 * the reply. Touches on the aircon spinner fall through with false and open its list at once.
	 */
	private OnTouchListener TouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// One list at a time: its reply finds its level only by the "cmd" entry, which a
				// second request would overwrite. The touch waits for the reply that clears it.
				if (R.id.spinner_aircon_type != v.getId() && Session.getSession().get("cmd") != null)
					return true;
				boolean bRet = false;
				if (R.id.sele_country == v.getId()) {
					bRet = true;
					JSONObject paraobj = new JSONObject();
					try {
						paraobj.put("id", "-1"); // fetch country item;
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Session.getSession().put("cmd", "GET_CONTRY");
					getAmtUnitAddr(paraobj);
				} else if (R.id.sele_province == v.getId()) {
					bRet = true;
					int sipos = spi_country.getSelectedItemPosition();
					// Position -1 means the level above has no selection, so the user is asked to
					// choose it first and no request goes out.
					if (-1 != sipos) {
						String ccode = codeContries.get(sipos).toString();
						JSONObject paraobj = new JSONObject();
						try {
							paraobj.put("id", ccode); // fetch province items;
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Session.getSession().put("cmd", "GET_PROVINCE");
						getAmtUnitAddr(paraobj);
					} else {
						Toast.makeText(getApplicationContext(), "请先选择国家",
								Toast.LENGTH_LONG).show();
					}
				} else if (R.id.sele_city == v.getId()) {
					bRet = true;
					int sipos = spi_province.getSelectedItemPosition();
					if (-1 != sipos) {
						String provincecode = (String) codeProvince.get(sipos);
						JSONObject paraobj = new JSONObject();
						try {
							paraobj.put("id", provincecode); // fetch city
																// items;
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Session.getSession().put("cmd", "GET_CITY");
						getAmtUnitAddr(paraobj);
					} else {
						Toast.makeText(getApplicationContext(), "请先选择省市",
								Toast.LENGTH_LONG).show();
					}
				} else if (R.id.sele_area == v.getId()) {
					bRet = true;
					int sipos = spi_city.getSelectedItemPosition();
					if (-1 != sipos) {
						String citycode = (String) codeCity.get(sipos);
						JSONObject paraobj = new JSONObject();
						try {
							paraobj.put("id", citycode); // fetch area items;
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Session.getSession().put("cmd", "GET_AREA");
						getAmtUnitAddr(paraobj);
					} else {
						Toast.makeText(getApplicationContext(), "请先选择市县",
								Toast.LENGTH_LONG).show();
					}
				}
				return bRet;
			default:
				return false;
			}
		}
	};

	/**
	 * For an address level, a new selection that differs from the code saved at the last reload
	 * empties every level below it and the address text. Example: the country list was reloaded
	 * while "86" was selected, and the user now picks another id, so the province, city and area
	 * lists are emptied.
	 */
	private AdapterView.OnItemSelectedListener SpinnerListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long rowId) {

			int ctrlid = parent.getId();
			switch (ctrlid) {
			case R.id.sele_country:
				String id = codeContries.get(position).toString();
				if (null != m_LastCountryCode
						&& m_LastCountryCode.length() > 0
						&& !id.equalsIgnoreCase(m_LastCountryCode)) {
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
				id = codeProvince.get(position).toString();
				if (null != m_LastProvinceCode
						&& m_LastProvinceCode.length() > 0
						&& !id.equalsIgnoreCase(m_LastProvinceCode)) {
					clearDataArray(codeCity, dataCity);
					clearDataArray(codeArea, dataArea);

					adapteCity.notifyDataSetChanged();
					adapteArea.notifyDataSetChanged();
					et_address.setText("");
				}
				break;
			case R.id.sele_city:
				id = codeCity.get(position).toString();
				if (null != m_LastCityCode && m_LastCityCode.length() > 0
						&& !id.equalsIgnoreCase(m_LastCityCode)) {
					clearDataArray(codeArea, dataArea);
					adapteArea.notifyDataSetChanged();
					et_address.setText("");
				}
				break;
			case R.id.sele_area:
				id = codeArea.get(position).toString();
				if (null != m_LastAreaCode && m_LastAreaCode.length() > 0
						&& !id.equalsIgnoreCase(m_LastAreaCode)) {
					et_address.setText("");
				}
				break;
			case R.id.spinner_aircon_type:
				// Skips one event in modify mode: the one from the spinner's first layout, and the
				// one caused by the setSelection made while the record is loaded.
				if (!OPT_ADD && m_isFirst) {
					m_isFirst = false;
					break;
				}
				String sAirconName = dataAirconTypes.get(position).toString();
				try {
					// The regcode after the first "/" is used to look up the aircon's record id,
					// which is sent as conditionInfoId on submit, and to ask the server for that
					// aircon's location.
					int index = sAirconName.indexOf("/");
					String regcode = sAirconName.substring(index + 1,
							sAirconName.length());
					// 通过regcode 获取对应的空调记录编号
					conditionInfoId = APP.getAirconManager()
							.getAircon(regcode).getRecordID();

					JSONObject jsonObject = new JSONObject();
					jsonObject.put("cmd", 12015);
					jsonObject.put("regCode", regcode);
					getAsyncData(12015, jsonObject);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}

		// 若没有事件发生
		public void onNothingSelected(AdapterView<?> parent) {
			Log.d("Spinner", "onNothingSelected");
		}
	};

	private String location = ""; // 服务点所在地址信息
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_maintainance_appfor);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		

		et_telnum = (EditText) findViewById(R.id.et_telnum);
		et_username = (EditText) findViewById(R.id.et_username);
		et_address = (EditText) findViewById(R.id.et_address);
		et_mtainance_desc = (EditText) findViewById(R.id.et_mtainance_desc);

		// Maximum input lengths: 11 for the phone number, 16 for the name, 50 for the address and
		// 100 for the description.
		setInputMaxLength(et_telnum, 11);
		setInputMaxLength(et_username, 16);
		setInputMaxLength(et_address, 50);
		setInputMaxLength(et_mtainance_desc, 100);

		showDate = (EditText) findViewById(R.id.et_subscribe_date);
		showTime = (EditText) findViewById(R.id.et_subscribe_time);
		showDate.setOnTouchListener(EditTouchListener);
		showTime.setOnTouchListener(EditTouchListener);

		// The date and time fields are edited only through the pickers. On old API levels
		// TYPE_NULL keeps the keyboard away; on newer ones setShowSoftInputOnFocus(false) is
		// called through reflection, and setSoftInputShownOnFocus is tried if that call fails.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			showDate.setInputType(InputType.TYPE_NULL);
			showTime.setInputType(InputType.TYPE_NULL);
		} else {

			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			boolean bok = true;
			try {
				Class<EditText> cls = EditText.class;
				Method setShowSoftInputOnFocus = cls.getMethod(
						"setShowSoftInputOnFocus", boolean.class);
				setShowSoftInputOnFocus.setAccessible(true);
				setShowSoftInputOnFocus.invoke(showDate, false);
				setShowSoftInputOnFocus.invoke(showTime, false);
			} catch (Exception e) {
				bok = false;
				e.printStackTrace();
			}

			if (!bok) {
				try {
					Class<EditText> cls = EditText.class;
					Method setSoftInputShownOnFocus = cls.getMethod(
							"setSoftInputShownOnFocus", boolean.class);
					setSoftInputShownOnFocus.setAccessible(true);
					setSoftInputShownOnFocus.invoke(showDate, false);
					setSoftInputShownOnFocus.invoke(showTime, false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		Intent intent = getIntent();
		String opttype = intent.getStringExtra("opttype");
		OPT_ADD = opttype.equalsIgnoreCase("add") ? true : false;
		// A new application starts at the current date and time, but onSubmitClick rejects a date
		// that is not later than today, so the user has to pick a later day.
		if (OPT_ADD) {
			final Calendar c = Calendar.getInstance();
			mYear = c.get(Calendar.YEAR);
			mMonth = c.get(Calendar.MONTH);
			mDay = c.get(Calendar.DAY_OF_MONTH);

			mHour = c.get(Calendar.HOUR_OF_DAY);
			mMinute = c.get(Calendar.MINUTE);
			setDateTime();
			setTimeOfDay();
		}

		TextView tv_title = (TextView) findViewById(R.id.tv_title_name);

		spi_country = (Spinner) super.findViewById(R.id.sele_country);
		spi_province = (Spinner) super.findViewById(R.id.sele_province);
		spi_city = (Spinner) super.findViewById(R.id.sele_city);
		spi_area = (Spinner) super.findViewById(R.id.sele_area);

		adapteCountry = addSpinner(R.id.sele_country,
				R.string.name_select_country, dataContries);
		adapteProvince = addSpinner(R.id.sele_province,
				R.string.name_select_province, dataProvince);
		adapteCity = addSpinner(R.id.sele_city, R.string.name_select_city,
				dataCity);
		adapteArea = addSpinner(R.id.sele_area, R.string.name_select_area,
				dataArea);

		// Only aircons for which isMain() is true are offered, each shown as "name/regcode".
		List<CloudAircon> aircons = APP.getAirconManager().getAirconInfoList();
		for (int i = 0; i < aircons.size(); i++) {
			// Only main aircons are listed, as "name/regcode"; the format is split again when a
			// record is loaded, on selection and on submit.
			if (aircons.get(i).isMain()) {
				dataAirconTypes.add(aircons.get(i).getAirconName() + "/"
						+ aircons.get(i).getRegCode());
			}
		}
		addSpinner(R.id.spinner_aircon_type, R.string.name_select_aircon_no,
				dataAirconTypes);
		spi_aircon_type = (Spinner) findViewById(R.id.spinner_aircon_type);

		// In add mode the phone and name come from the user profile; in modify mode every field
		// waits for the 23004 reply.
		if (OPT_ADD) {
			et_telnum.setText(APP.userprofile.MobilePhone);
			et_username.setText(APP.userprofile.UserName);
			tv_title.setText(R.string.name_applyfor_maintainance);
		} else if (!OPT_ADD) {
			tv_title.setText(R.string.name_modify_applyfor_maintainance);

			RecID = intent.getStringExtra("recid");

			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("cmd", 23004);

				// Builds the request parameter {id: RecID} from text; org.json also accepts the
				// unquoted key.
				String jsstr = String.format("{id:\"%s\"}", RecID);
				jsonObject.put("parameter", new JSONObject(jsstr));
				getAsyncData(23004, jsonObject);

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Wraps the level parameter as {"cmd": 90001, "parameter": paraobj}; the reply is handled by
	 * processData.
	 */
	private void getAmtUnitAddr(JSONObject paraobj) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("cmd", 90001);
			jsonObject.put("parameter", paraobj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		getAsyncData(90001, jsonObject);
		// With no network nothing went out, so no reply comes to clear the level.
		if (!APP.isNetworkConnected(getApplicationContext()))
			Session.getSession().remove("cmd");
	}

	/**
	 * Checks the input in order and stops at the first error with a toast: a phone number of 1 to
	 * 11 characters that isMobileNO accepts, a selected aircon, in add mode a date later than
	 * today, and a selection at each of the four address levels. It then sends 23001 or 23002, and
	 * processData handles the reply.
	 */
	public void onSubmitClick(View v) {
		String stel = et_telnum.getText().toString();
		if (0 == stel.length() || stel.length() > 11) {
			Toast.makeText(getApplicationContext(), "请输入正确的手机号码",
					Toast.LENGTH_LONG).show();
			return;
		}

		if (!isMobileNO(et_telnum.getText().toString())) {
			Toast.makeText(getApplicationContext(), "请输入正确的手机号码",
					Toast.LENGTH_LONG).show();
			return;
		}

		Spinner sp_airconlist = (Spinner) findViewById(R.id.spinner_aircon_type);
		int idpos = sp_airconlist.getSelectedItemPosition();
		Log.d("Spinner", String.valueOf(idpos));

		// "-" stands for a spinner with no selection, which is the case while its list is empty.
		String aircon_type = sp_airconlist.getSelectedItem() == null ? "-" : sp_airconlist.getSelectedItem().toString();
		if (aircon_type.equalsIgnoreCase("-")) {
			Toast.makeText(getApplicationContext(), "没有选择空调",
					Toast.LENGTH_LONG).show();
			return;
		}

		if (OPT_ADD) {
			SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			String strdate = sDateFormat.format(new java.util.Date());
			Log.d("Calendar compare", strdate + " "
					+ showDate.getText().toString());
			// Both strings are zero-padded "yyyy-MM-dd", so string order matches date order;
			// today's date gives 0 and is rejected along with earlier dates.
			if (strdate.compareTo(showDate.getText().toString()) >= 0) {
				Toast.makeText(getApplicationContext(), "预约日期必须大当前申请日期",
						Toast.LENGTH_LONG).show();
				return;
			} else {
				Log.i("Calendar compare", "OK");
			}
		}

		String country = ((Spinner) findViewById(R.id.sele_country)).getSelectedItem() == null ? "-" :
				((Spinner) findViewById(R.id.sele_country))
				.getSelectedItem().toString();
		String province = ((Spinner) findViewById(R.id.sele_province)).getSelectedItem() == null ? "-" :
				((Spinner) findViewById(R.id.sele_province))
				.getSelectedItem().toString();
		String city = ((Spinner) findViewById(R.id.sele_city)).getSelectedItem() == null ? "-" :
				((Spinner) findViewById(R.id.sele_city))
				.getSelectedItem().toString();
		String area = ((Spinner) findViewById(R.id.sele_area)).getSelectedItem() == null ? "-" : ((Spinner) findViewById(R.id.sele_area)).getSelectedItem()
				.toString();
		if (country.equalsIgnoreCase("-") || province.equalsIgnoreCase("-")
				|| city.equalsIgnoreCase("-") || area.equalsIgnoreCase("-")) {
			Toast.makeText(getApplicationContext(), "没有填充完整的地址信息",
					Toast.LENGTH_LONG).show();
			return;
		}

		// The ids are read at the same positions as the names shown, which relies on the code and
		// data lists being kept in parallel.
		int country_pos = ((Spinner) findViewById(R.id.sele_country))
				.getSelectedItemPosition();
		String contryid = (String) codeContries.get(country_pos);
		int province_pos = ((Spinner) findViewById(R.id.sele_province))
				.getSelectedItemPosition();
		String provinceid = (String) codeProvince.get(province_pos);
		int city_pos = ((Spinner) findViewById(R.id.sele_city))
				.getSelectedItemPosition();
		String cityid = (String) codeCity.get(city_pos);
		int area_pos = ((Spinner) findViewById(R.id.sele_area))
				.getSelectedItemPosition();
		String areaid = (String) codeArea.get(area_pos);

		int ipos;
		String airconname;
		try {
			// The selected entry is split at the first "/" into the aircon name and its regcode;
			// an entry without "/" ends the submit without any message.
			ipos = aircon_type.indexOf("/");
			if (ipos < 0) {
				return;
			}
			airconname = aircon_type.subSequence(0, ipos).toString();
		} catch (Exception e) {

			return;
		}
		String regcode = aircon_type.subSequence(ipos + 1, aircon_type.length())
				.toString();

		JSONObject paraobj = new JSONObject();

		String addr_names;
		String addr_ids;
		JSONObject jsonObject = new JSONObject();
		try {
			// Only a modify request carries the record id, which tells the server which
			// appointment to update.
			if (!OPT_ADD)
				paraobj.put("id", RecID);

			paraobj.put("mobileno", et_telnum.getText().toString());
			paraobj.put("userName", et_username.getText().toString());
			addr_names = country + "/" + province + "/" + city + "/" + area;
			// addr_id and addr_name join the four levels with "/", the same format that
			// filladdress later splits, and addr_endid repeats the area id alone.
			addr_ids = contryid + "/" + provinceid + "/" + cityid + "/" + areaid;
			paraobj.put("addr_name", addr_names);
			paraobj.put("addr_id", addr_ids);
			paraobj.put("addr_endid", areaid);
			paraobj.put("location", et_address.getText().toString());
			paraobj.put("conditionInfoId", conditionInfoId);
			paraobj.put("conditionInfoName", airconname);
			paraobj.put("regnum", regcode);

			String hm = showTime.getText().toString();
			// Adds seconds to a short time such as "9:05"; text written by updateTimeDisplay
			// already ends in ":00".
			if (hm.length() < 6)
				hm += ":00";

			paraobj.put("subs_time", showDate.getText().toString() + " " + hm);

			paraobj.put("details", et_mtainance_desc.getText().toString());
			if (OPT_ADD)
				jsonObject.put("cmd", 23001);
			else
				jsonObject.put("cmd", 23002);
			jsonObject.put("parameter", paraobj);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Log.i("AddMaintainance", jsonObject.toString());
		if (OPT_ADD)
			getAsyncData(23001, jsonObject);
		else
			getAsyncData(23002, jsonObject);

		Log.d("AddMaintainanceAppforActivity", jsonObject.toString());
	}

	public void onCancelClick(View v) {
		finish();
	}

}
