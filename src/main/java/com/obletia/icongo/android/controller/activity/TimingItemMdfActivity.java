/*
 * Runs the screen that adds or modifies one timing rule for the selected air conditioner. A rule
 * has an on time, an off time and a set of repeat weekdays. onCreate seeds the hour and minute
 * fields either from the intent (modify) or from the current clock (add). ShowTime writes those
 * fields into the four edit boxes, while the arrow clicks and text watchers keep the fields and
 * boxes in step. SetTarget marks which of the on and off groups is active. onSaveClick builds a
 * TimingItem from the boxes and sends request 30002 or 30003 through getAsyncData, and processData
 * reads the JSON reply, closing the screen when the reply code is 0.
 */
package com.obletia.icongo.android.controller.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obletia.icongo.android.model.bll.CloudAircon;
import com.obletia.icongo.android.model.util.TimingItem;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TimingItemMdfActivity extends BaseActivity {

	/**
	 * Containers for the on and off groups; onTargetClick compares the clicked view against
	 * lay_on, and SetTarget swaps their backgrounds.
	 */
	LinearLayout lay_on;
	LinearLayout lay_off;
	TextView tv_title;
	EditText et_on_time_hour;
	EditText et_on_time_min;
	EditText et_off_time_hour;
	EditText et_off_time_min;

	/**
	 * Status read from the intent in modify mode and copied unchanged into the saved item; it
	 * stays 0 when adding.
	 */
	int m_status;
	/**
	 * Index 0 to 6 matches the weekday button tags 1 to 7 read by onWeekClick and the digits
	 * checked by InitRepeatUI.
	 */
	boolean m_arrWeek[] = new boolean[7];
	/**
	 * Comma-terminated list of selected weekday numbers; for example, days 1 and 3 give "1,3,". An
	 * empty value makes onSaveClick refuse to save.
	 */
	String m_strRepeat = "";
	int m_on_hour = 0;
	int m_on_min = 0;
	int m_off_hour = 0;
	int m_off_min = 0;
	/**
	 * False means that time is cleared, so ShowTime shows "--" for it; SetTarget sets it back to
	 * true when its group is selected.
	 */
	boolean m_on_time_enable = true;
	boolean m_off_time_enable = true;
	/**
	 * 0 selects the on group and 1 the off group; only SetTarget writes it.
	 */
	int m_target = 1;
	/**
	 * Id of the rule being modified; it is put into the item only when m_operation is 2.
	 */
	String m_item_ID = "";
	/**
	 * Any value other than 2 takes the add path in onCreate and onSaveClick.
	 */
	int m_operation = 0;

	/**
	 * Arrow containers; the visible arrow labels are the separate TextViews toggled by CtrolOnShow
	 * and CtrolOffShow.
	 */
	LinearLayout lay_on_hour_up;
	LinearLayout lay_on_min_up;
	LinearLayout lay_on_hour_down;
	LinearLayout lay_on_min_down;
	LinearLayout lay_off_hour_up;
	LinearLayout lay_off_min_up;
	LinearLayout lay_off_hour_down;
	LinearLayout lay_off_min_down;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timing_item_mdf);
		lay_on = (LinearLayout) this.findViewById(R.id.lay_on);
		lay_off = (LinearLayout) this.findViewById(R.id.lay_off);
		tv_title = (TextView) this.findViewById(R.id.tv_title);
		// Loaded here, before InitRepeatUI and SetTarget use them. dLayDisable and dBtnDisable
		// stay null, so a deselected group ends up with no background.
		dLayEnable = getResources().getDrawable(R.drawable.set_time_bg);
		dBtnEnable = getResources().getDrawable(R.drawable.weeb_over);

		et_on_time_hour = (EditText) this.findViewById(R.id.et_on_time_hour);
		et_on_time_min = (EditText) this.findViewById(R.id.et_on_time_min);
		et_off_time_hour = (EditText) this.findViewById(R.id.et_off_time_hour);
		et_off_time_min = (EditText) this.findViewById(R.id.et_off_time_min);
		lay_on_hour_up = (LinearLayout) this.findViewById(R.id.lay_on_hour_up);
		lay_on_min_up = (LinearLayout) this.findViewById(R.id.lay_on_min_up);
		lay_on_hour_down = (LinearLayout) this
				.findViewById(R.id.lay_on_hour_down);
		lay_on_min_down = (LinearLayout) this
				.findViewById(R.id.lay_on_min_down);
		lay_off_hour_up = (LinearLayout) this
				.findViewById(R.id.lay_off_hour_up);
		lay_off_min_up = (LinearLayout) this.findViewById(R.id.lay_off_min_up);
		lay_off_hour_down = (LinearLayout) this
				.findViewById(R.id.lay_off_hour_down);
		lay_off_min_down = (LinearLayout) this
				.findViewById(R.id.lay_off_min_down);

		Intent intent = this.getIntent();
		// 0 = add, 2 = modify
		m_operation = intent.getIntExtra("operation", 0);
		if (m_operation == 2) {
			tv_title.setText("修改定时规则");
			m_item_ID = intent.getStringExtra("id");
			String on_time = intent.getStringExtra("on_time");
			// A stored on time without a colon counts as cleared: the boxes show "--" and the on
			// time is disabled.
			if (!on_time.contains(":")) {
				et_on_time_hour.setText("--");
				et_on_time_min.setText("--");
				m_on_time_enable = false;
			} else {
				// Splits at the first colon, so "08:05" gives "08" and "05", which parse to 8 and
				// 5.
				int n = on_time.indexOf(":");
				String hour = on_time.substring(0, n);
				String min = on_time.substring(n + 1, on_time.length());
				try {
					m_on_hour = Integer.parseInt(hour);
					m_on_min = Integer.parseInt(min);
				} catch (Exception e) {
					et_on_time_hour.setText("--");
					et_on_time_min.setText("--");
				}
			}
			// Same parsing as the on time, writing the off fields and m_off_time_enable.
			String off_time = intent.getStringExtra("off_time");
			if (!off_time.contains(":")) {
				et_off_time_hour.setText("--");
				et_off_time_min.setText("--");
				m_off_time_enable = false;
			} else {
				int n = off_time.indexOf(":");
				String hour = off_time.substring(0, n);
				String min = off_time.substring(n + 1, off_time.length());
				try {
					m_off_hour = Integer.parseInt(hour);
					m_off_min = Integer.parseInt(min);
				} catch (Exception e) {
					et_off_time_hour.setText("--");
					et_off_time_min.setText("--");
				}
			}
			// Marks the weekday buttons and m_arrWeek from the stored repeat string.
			m_strRepeat = intent.getStringExtra("repeat");
			m_status = intent.getIntExtra("status", 0);
			InitRepeatUI();
		} else {
			// Add mode: the on time is now and the off time one minute later, wrapped by the
			// modulo steps. At 10:59 the off time is 11:00; at 23:59 the hour becomes 24 % 24 = 0
			// and the minute 60 % 60 = 0, giving 00:00.
			Time t = new Time();
			t.setToNow();
			m_on_hour = t.hour;
			m_on_min = t.minute;
			if (t.minute + 1 > 59) {
				m_off_hour = t.hour + 1;
			} else {
				m_off_hour = t.hour;
			}
			m_off_hour = m_off_hour % 24;
			m_off_min = (t.minute + 1) % 60;
		}
		
		// Runs before the text watchers below are attached, so these first setText calls skip the
		// range checks.
		this.ShowTime();
		
		// Focusing an on box selects the on group, which also re-enables the on time. A "--"
		// placeholder is emptied so digits can be typed fresh, and the cursor goes to the end.
		et_on_time_hour
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							SetTarget(0);
							if (et_on_time_hour.getText().toString()
									.contains("-")) {
								et_on_time_hour.setText("");
							}
							et_on_time_hour.setSelection(et_on_time_hour
									.getText().toString().length());
						}
					}
				});

		et_on_time_min
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							SetTarget(0);
							if (et_on_time_min.getText().toString()
									.contains("-")) {
								et_on_time_min.setText("");
							}
							et_on_time_min.setSelection(et_on_time_min.getText()
									.toString().length());
						}
					}
				});

		// Same focus handling for the off boxes, selecting the off group with SetTarget(1).
		et_off_time_hour
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							SetTarget(1);
							if (et_off_time_hour.getText().toString()
									.contains("-")) {
								et_off_time_hour.setText("");
							}
							et_off_time_hour.setSelection(et_off_time_hour
									.getText().toString().length());
						}
					}
				});

		et_off_time_min
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							SetTarget(1);
							if (et_off_time_min.getText().toString()
									.contains("-")) {
								et_off_time_min.setText("");
							}
							et_off_time_min.setSelection(et_off_time_min
									.getText().toString().length());
						}
					}
				});

		et_on_time_hour.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				String str = s.toString();
				// Rejects an out-of-range value by deleting the last character, so typing "2" then
				// "5" leaves "2"; a value in range is stored, so the arrows and ShowTime start from
				// it. The "--" placeholder is skipped so it is never parsed as a number.
				if (!str.contains("-")&&s.length()>0) {
					int pos = s.length() - 1;
					int n = Integer.parseInt(str);
					if (n < 0 || n > 23) {
						s.delete(pos, pos+1);
					} else {
						m_on_hour = n;
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}
		});
		// Same rule as the hour watcher, with range 0 to 59. Typing "6" then "5" gives 65, which
		// is out of range, so the last character is deleted. That deletion re-enters this watcher
		// with "6", which is then stored.
		et_on_time_min.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				String str = s.toString();
				if (!str.contains("-")&&s.length()>0) {
					int pos = s.length() - 1;
					int n = Integer.parseInt(str);
					if (n < 0 || n > 59) {
						s.delete(pos, pos+1);
					} else {
						m_on_min = n;
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}
		});
		// Off-hour watcher, same rule with range 0 to 23, storing into m_off_hour.
		et_off_time_hour.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				String str = s.toString();
				if (!str.contains("-")&&s.length()>0) {
					int pos = s.length() - 1;
					int n = Integer.parseInt(str);
					if (n < 0 || n > 23) {
						s.delete(pos, pos+1);
					} else {
						m_off_hour = n;
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}
		});
		// Off-minute watcher, range 0 to 59, storing into m_off_min.
		et_off_time_min.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				String str = s.toString();
				if (!str.contains("-")&&s.length()>0) {
					int pos = s.length() - 1;
					int n = Integer.parseInt(str);
					if (n < 0 || n > 59) {
						s.delete(pos, pos+1);
					} else {
						m_off_min = n;
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}
		});
	}

	/**
	 * Pads single digits with a leading zero, so 7 shows as "07". After onCreate, each setText
	 * here passes through the watchers; in-range values are stored back unchanged, and "--" is
	 * skipped.
	 */
	void ShowTime() {
		if (m_on_time_enable) {
			et_on_time_hour.setText(m_on_hour < 10 ? "0" + m_on_hour
					: "" + m_on_hour);
			et_on_time_min.setText(m_on_min < 10 ? "0" + m_on_min : ""
					+ m_on_min);
		} else {
			et_on_time_hour.setText("--");
			et_on_time_min.setText("--");
		}
		if (m_off_time_enable) {
			et_off_time_hour.setText(m_off_hour < 10 ? "0" + m_off_hour
					: "" + m_off_hour);
			et_off_time_min.setText(m_off_min < 10 ? "0" + m_off_min : ""
					+ m_off_min);
		} else {
			et_off_time_hour.setText("--");
			et_off_time_min.setText("--");
		}
	}

	void InitRepeatUI() {
		// Checks each digit with contains, so the commas do not matter; "1,3," sets indexes 0 and
		// 2. Entries are only ever set to true here, never cleared.
		if (m_strRepeat.contains("1")) {
			Button btn_week_1 = (Button) this.findViewById(R.id.btn_week_1);
			btn_week_1.setBackgroundDrawable(dBtnEnable);
			m_arrWeek[0] = true;
		}
		if (m_strRepeat.contains("2")) {
			Button btn_week_2 = (Button) this.findViewById(R.id.btn_week_2);
			btn_week_2.setBackgroundDrawable(dBtnEnable);
			m_arrWeek[1] = true;
		}
		if (m_strRepeat.contains("3")) {
			Button btn_week_3 = (Button) this.findViewById(R.id.btn_week_3);
			btn_week_3.setBackgroundDrawable(dBtnEnable);
			m_arrWeek[2] = true;
		}
		if (m_strRepeat.contains("4")) {
			Button btn_week_4 = (Button) this.findViewById(R.id.btn_week_4);
			btn_week_4.setBackgroundDrawable(dBtnEnable);
			m_arrWeek[3] = true;
		}
		if (m_strRepeat.contains("5")) {
			Button btn_week_5 = (Button) this.findViewById(R.id.btn_week_5);
			btn_week_5.setBackgroundDrawable(dBtnEnable);
			m_arrWeek[4] = true;
		}
		if (m_strRepeat.contains("6")) {
			Button btn_week_6 = (Button) this.findViewById(R.id.btn_week_6);
			btn_week_6.setBackgroundDrawable(dBtnEnable);
			m_arrWeek[5] = true;
		}
		if (m_strRepeat.contains("7")) {
			Button btn_week_7 = (Button) this.findViewById(R.id.btn_week_7);
			btn_week_7.setBackgroundDrawable(dBtnEnable);
			m_arrWeek[6] = true;
		}
	}

	/**
	 * Handles replies by request code; any other code is ignored.
	 */
	@Override
	public void processData(int cmdReq, Object obj) {
		// 30002 = add timing item, 30003 = edit timing item
		if (30002 == cmdReq) {
			// A null reply shows an error toast, and the screen stays open.
			if (null == obj) {
				Toast.makeText(getApplicationContext(), "数据返回错误",
						Toast.LENGTH_LONG).show();
				return;
			} else {
				try {
					JSONObject jResultObj = (JSONObject) obj;

					// The value is discarded, but getInt throws JSONException when "cmd" is
					// missing, so such a reply lands in the catch block with a failure toast.
					jResultObj.getInt("cmd");
					int code = jResultObj.getInt("code"); 
					String msg = jResultObj.getString("errmsg");

					// Code 0 closes the screen; any other code keeps it open and shows the
					// server's errmsg.
					if (code == 0) {
						Toast.makeText(getApplicationContext(), "添加成功",
								Toast.LENGTH_LONG).show();
						finish();
					} else {
						Toast.makeText(getApplicationContext(), "添加失败:" + msg,
								Toast.LENGTH_LONG).show();
					}

				} catch (JSONException e) {
					System.out.println("Json parse error");
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "添加失败",
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (30003 == cmdReq) {
			if (null == obj) {
				Toast.makeText(getApplicationContext(), "数据返回错误",
						Toast.LENGTH_LONG).show();
				return;
			} else {
				try {
					JSONObject jResultObj = (JSONObject) obj;

					jResultObj.getInt("cmd");
					int code = jResultObj.getInt("code");
					String msg = jResultObj.getString("errmsg");

					if (code == 0) {
						finish();
					} else {
						Toast.makeText(getApplicationContext(), "修改失败:" + msg,
								Toast.LENGTH_LONG).show();
					}

				} catch (JSONException e) {
					System.out.println("Json parse error");
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "修改失败",
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Shows or hides the four arrow labels of the on group. GONE also removes them from the layout
	 * rather than leaving empty space.
	 */
	private void CtrolOnShow(boolean show) {
		TextView tv_on_hour_up = (TextView) this
				.findViewById(R.id.tv_on_hour_up);
		TextView tv_on_min_up = (TextView) this.findViewById(R.id.tv_on_min_up);
		TextView tv_on_hour_down = (TextView) this
				.findViewById(R.id.tv_on_hour_down);
		TextView tv_on_min_down = (TextView) this
				.findViewById(R.id.tv_on_min_down);
		int visable = android.view.View.VISIBLE;
		if (!show) {
			visable = android.view.View.GONE;
		}
		tv_on_hour_up.setVisibility(visable);
		tv_on_min_up.setVisibility(visable);
		tv_on_hour_down.setVisibility(visable);
		tv_on_min_down.setVisibility(visable);
	}

	/**
	 * Same as CtrolOnShow for the off group's arrow labels.
	 */
	private void CtrolOffShow(boolean show) {
		TextView tv_off_hour_up = (TextView) this
				.findViewById(R.id.tv_off_hour_up);
		TextView tv_off_min_up = (TextView) this
				.findViewById(R.id.tv_off_min_up);
		TextView tv_off_hour_down = (TextView) this
				.findViewById(R.id.tv_off_hour_down);
		TextView tv_off_min_down = (TextView) this
				.findViewById(R.id.tv_off_min_down);
		int visable = android.view.View.VISIBLE;
		if (!show) {
			visable = android.view.View.GONE;
		}
		tv_off_hour_up.setVisibility(visable);
		tv_off_min_up.setVisibility(visable);
		tv_off_hour_down.setVisibility(visable);
		tv_off_min_down.setVisibility(visable);
	}

	Drawable dLayEnable;
	Drawable dLayDisable = null;
	Drawable dBtnEnable;
	Drawable dBtnDisable = null;

	public void onTargetClick(View v) {
		// Compares references: any view other than lay_on, including lay_off, selects the off
		// group.
		if (lay_on == (LinearLayout) v) {
			SetTarget(0);
		} else {
			SetTarget(1);
		}
	}

	// 0 = on time, 1 = off time
	private void SetTarget(int t) {
		// Selecting a group re-enables its time and hides the other group's arrows. Values other
		// than 0 and 1 change nothing.
		if (t == 0) {
			m_on_time_enable = true;
			m_target = 0;
			lay_on.setBackgroundDrawable(dLayEnable);
			CtrolOnShow(true);
			lay_off.setBackgroundDrawable(dLayDisable);
			CtrolOffShow(false);
		}
		if (t == 1) {
			m_off_time_enable = true;
			m_target = 1;
			lay_off.setBackgroundDrawable(dLayEnable);
			CtrolOffShow(true);
			lay_on.setBackgroundDrawable(dLayDisable);
			CtrolOnShow(false);
		}
	}

	public void onWeekClick(View v) {
		Button btn = (Button) v;
		// The button tag must hold "1" to "7", because index - 1 addresses m_arrWeek.
		int index = Integer.parseInt(v.getTag().toString());
		m_arrWeek[index - 1] = !m_arrWeek[index - 1];
		if (m_arrWeek[index - 1]) {
			btn.setBackgroundDrawable(dBtnEnable);
		} else {
			btn.setBackgroundDrawable(null);
		}
		// Rebuilt from scratch in weekday order, so toggling day 3 and then day 1 still gives
		// "1,3,".
		m_strRepeat = "";
		for (int i = 0; i < m_arrWeek.length; i++) {
			if (m_arrWeek[i]) {
				String w = "" + (i + 1);
				m_strRepeat += w + ",";
			}
		}
	}

	public void onTopBarReturnClick(View v) {
		this.finish();
	}

	/**
	 * Returns "" when either field is empty or still shows "--" (time cleared), otherwise "HH:mm"
	 * with both parts zero-padded, e.g. hour "7" and minute "5" give "07:05". This also copies the
	 * typed values back into m_on_hour and m_on_min.
	 */
	String getOnTime() {
		String s = "";
		// \d+ rejects both "--" and an empty box, so a cleared or half-typed time gives "".
		if (!et_on_time_hour.getText().toString().matches("\\d+") || !et_on_time_min.getText().toString().matches("\\d+")) {
			s = "";
		} else {
			String s_on_hour = et_on_time_hour.getText().toString();
			String s_on_min = et_on_time_min.getText().toString();
			m_on_hour = Integer.parseInt(s_on_hour);
			m_on_min = Integer.parseInt(s_on_min);
			String time;
			if (m_on_hour < 10) {
				time = "0" + m_on_hour;
			}
			else {
				time = "" + m_on_hour;
			}
			time += ":";
			time += (m_on_min < 10 ? "0" + m_on_min : "" + m_on_min);
			s += time;
		}
		return s;
	}

	/**
	 * Same rule as getOnTime for the off time: "" when either field is empty or shows "--",
	 * otherwise "HH:mm", and m_off_hour and m_off_min are refreshed from the text.
	 */
	String getOffTime() {
		String s = "";
		// Same check for the off boxes.
		if (!et_off_time_hour.getText().toString().matches("\\d+") || !et_off_time_min.getText().toString().matches("\\d+")) {
			s = "";
		} else {
			String s_off_hour = et_off_time_hour.getText().toString();
			String s_off_min = et_off_time_min.getText().toString();
			m_off_hour = Integer.parseInt(s_off_hour);
			m_off_min = Integer.parseInt(s_off_min);
			String time;
			if (m_off_hour < 10) {
				time = "0" + m_off_hour;
			}
			else {
				time = "" + m_off_hour;
			}
			time += ":";
			time += (m_off_min < 10 ? "0" + m_off_min : "" + m_off_min);
			s += time;
		}
		return s;
	}

	private CloudAircon m_Aircon = null;

	public void onSaveClick(View v) {
		m_Aircon = APP.getCurrentSelectedAircon();
		// With no selected air conditioner the click does nothing.
		if (m_Aircon != null) {
			TimingItem item = new TimingItem();
			// The add request sends an empty ID; only the modify branch fills in m_item_ID.
			item.ID = "";
			// Read from the boxes, so typed text counts even if ShowTime has not run since.
			item.on_time = getOnTime();
			item.off_time = getOffTime();
			item.repeat = m_strRepeat;
			item.status = m_status;

			// Weekdays are checked first; after that, at least one of the two times must be set,
			// and one alone is accepted.
			if (item.repeat.equals("")) {
				Toast.makeText(this.getApplicationContext(), "必须设置周次",
						Toast.LENGTH_LONG).show();
			} else if (item.on_time.equals("") && (item.off_time.equals(""))) {
				Toast.makeText(this.getApplicationContext(), "必须设置开机或关机时间",
						Toast.LENGTH_LONG).show();
			} else {
				// Both requests send the aircon id under "aircondid" and the item under
				// "timingitem"; only the request code and the item ID differ.
				if (m_operation == 2) {
					Map<String, Object> mapParam = new HashMap<String, Object>();
					mapParam.put("aircondid", m_Aircon.getID());
					item.ID = m_item_ID;
					mapParam.put("timingitem", item);
					getAsyncData(30003, mapParam);
				} else {
					Map<String, Object> mapParam = new HashMap<String, Object>();
					mapParam.put("aircondid", m_Aircon.getID());
					mapParam.put("timingitem", item);
					getAsyncData(30002, mapParam);
				}
			}

		}
	}

	public void onCancelClick(View v) {
		this.finish();
	}

	/**
	 * Puts "--" in the boxes, which the watchers skip and getOnTime turns into "". m_on_hour and
	 * m_on_min keep their values, so an arrow click brings them back through SetTarget and
	 * ShowTime.
	 */
	public void onTimingOnClearClick(View v) {
		m_on_time_enable = false;
		et_on_time_hour.setText("--");
		et_on_time_min.setText("--");
	}

	/**
	 * Off-time counterpart: disables the off time and shows "--" without touching m_off_hour or
	 * m_off_min.
	 */
	public void onTimingOffClearClick(View v) {
		m_off_time_enable = false;
		et_off_time_hour.setText("--");
		et_off_time_min.setText("--");
	}

	/**
	 * Selects the on group first, so a cleared on time is re-enabled before ShowTime redraws it.
	 * 23 wraps to 0.
	 */
	public void onOnHourUpClick(View v) {
		SetTarget(0);
		m_on_hour++;
		if (m_on_hour > 23) {
			m_on_hour = 0;
		}
		ShowTime();
	}

	/**
	 * 59 wraps to 0; no carry into the hour.
	 */
	public void onOnMinUpClick(View v) {
		SetTarget(0);
		m_on_min++;
		if (m_on_min > 59) {
			m_on_min = 0;
		}
		ShowTime();
	}

	/**
	 * 0 wraps to 23.
	 */
	public void onOnHourDownClick(View v) {
		SetTarget(0);
		m_on_hour--;
		if (m_on_hour < 0) {
			m_on_hour = 23;
		}
		ShowTime();
	}

	/**
	 * 0 wraps to 59; no borrow from the hour.
	 */
	public void onOnMinDownClick(View v) {
		SetTarget(0);
		m_on_min--;
		if (m_on_min < 0) {
			m_on_min = 59;
		}
		ShowTime();
	}

	/**
	 * Off-group arrows behave like the on-group ones, using SetTarget(1); 23 wraps to 0.
	 */
	public void onOffHourUpClick(View v) {
		SetTarget(1);
		m_off_hour++;
		if (m_off_hour > 23) {
			m_off_hour = 0;
		}
		ShowTime();
	}

	/**
	 * 59 wraps to 0 without changing m_off_hour.
	 */
	public void onOffMinUpClick(View v) {
		SetTarget(1);
		m_off_min++;
		if (m_off_min > 59) {
			m_off_min = 0;
		}
		ShowTime();
	}

	/**
	 * 0 wraps to 23.
	 */
	public void onOffHourDownClick(View v) {
		SetTarget(1);
		m_off_hour--;
		if (m_off_hour < 0) {
			m_off_hour = 23;
		}
		ShowTime();
	}

	/**
	 * 0 wraps to 59 without changing m_off_hour.
	 */
	public void onOffMinDownClick(View v) {
		SetTarget(1);
		m_off_min--;
		if (m_off_min < 0) {
			m_off_min = 59;
		}
		ShowTime();
	}

}
