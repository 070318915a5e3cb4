/*
 * Adds or edits one entry of the custom sleep-mode parameter list kept in APP.m_mdf_sleepmode.
 * onCreate sets up the time input according to the mode's time type: a text field for relative
 * time, or hour and minute wheels for absolute time. When the intent's "operation" is 2, it also
 * loads the entry at "data_index" into the temperature label, the time views and the two spinners.
 * A seek bar maps 0–100 onto the 16–32 temperature range and writes the result into tv_temp, and
 * the wheel listeners write into tv_time in the same way. onSaveClick reads these views back,
 * writes the entry into the shared list, and finishes with a result code and the values as extras.
 */
package com.obletia.icongo.android.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.obletia.icongo.android.model.bll.CloudAircon;
import com.obletia.icongo.android.model.util.SleepCustomParam;
import com.obletia.icongo.android.ui.NumbericWheelAdapter;
import com.obletia.icongo.android.ui.OnWheelChangedListener;
import com.obletia.icongo.android.ui.OnWheelScrollListener;
import com.obletia.icongo.android.ui.WheelView;

import java.util.Calendar;

public class CondCustomParamMdfActivity extends BaseActivity {

	LinearLayout lay_time;
	TextView tv_time;
	EditText et_time;
	TextView tv_caption_time;
	TextView tv_temp;

	SeekBar skb_temp;

	Spinner sp_winspeed;
	private ArrayAdapter<CharSequence> adp_windspeed;
	private ArrayAdapter<CharSequence> adp_direction;

	Spinner sp_out_winddirect;
	private ArrayAdapter<CharSequence> adp_time;
	private boolean timeChanged = false;
	/**
	 * True while a wheel is being dragged or flung, so onChanged leaves the label alone and
	 * onScrollingFinished writes it once at the end.
	 */
	private boolean timeScrolled = false;
	
	/**
	 * Bounds of the selectable temperature; both the seek bar mapping and its inverse scale by
	 * their difference of 16.
	 */
	int temp_max = 32;
	int temp_min = 16;
	/**
	 * Default temperature for a new entry, which places the seek bar at progress 50.
	 */
	int m_temp = 24;
	int m_hour = 0;
	int m_minu = 0;
	int m_sleepmodetype = 0;
	int m_operation = 0;
	/**
	 * Position of the edited entry in m_listParam; it stays -1 unless operation is 2.
	 */
	int data_index = -1;
	String data_temp = "";
	String data_time = "";
	int data_windspeed = 0;
	int data_outswing = 0;
	private CloudAircon m_Aircon = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.cloundcustom_item_add);
		m_Aircon = APP.getCurrentSelectedAircon();
		// With no air conditioner there is no mode to edit, so the screen closes.
		if (null == m_Aircon) {
			finish();
			return;
		}
		lay_time = (LinearLayout) this.findViewById(R.id.lay_time);
		tv_time = (TextView) this.findViewById(R.id.tv_time);
		et_time = (EditText) this.findViewById(R.id.et_time);
		tv_caption_time = (TextView) this.findViewById(R.id.tv_caption_time);
		tv_temp = (TextView) this.findViewById(R.id.tv_temp);

		// 风速
		sp_winspeed = (Spinner) this.findViewById(R.id.sp_winspeed);
		sp_winspeed.setPrompt("选择风速");
		adp_windspeed = ArrayAdapter.createFromResource(this,
				R.array.windspeed_items,
				android.R.layout.simple_spinner_item);
		adp_windspeed
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_winspeed.setAdapter(adp_windspeed);
		sp_winspeed.setSelection(0);

		// 外摆风
		sp_out_winddirect = (Spinner) this
				.findViewById(R.id.sp_out_winddirect);
		sp_out_winddirect.setPrompt("选择外摆风");
		adp_direction = ArrayAdapter.createFromResource(this,
				R.array.out_winddirect_items,
				android.R.layout.simple_spinner_item);
		adp_direction
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_out_winddirect.setAdapter(adp_direction);
		sp_out_winddirect.setSelection(0);

		// 时间
		Intent intent = getIntent();
		// Operation 2 means editing an existing entry; any other value is handled as adding one,
		// both here and in onSaveClick.
		m_operation = intent.getIntExtra("operation", 0);
		switch (APP.m_mdf_sleepmode.m_time_type) {
		case 0://相对时间
			tv_caption_time.setText("相对时间");
			et_time.setText("60");
			et_time.setVisibility(View.VISIBLE);
			tv_time.setVisibility(View.GONE);
			lay_time.setVisibility(View.GONE);
			break;
		case 1://绝对时间
			tv_caption_time.setText("绝对时间");
			et_time.setVisibility(View.GONE);
			tv_time.setVisibility(View.VISIBLE);
			break;
		case 2:
			break;
		}
		if (m_operation == 2) {
			data_index = intent.getIntExtra("data_index", -1);
			SleepCustomParam param=APP.m_mdf_sleepmode.m_listParam.get(data_index) ;
			// Temp type 1 reads the cooling value and 2 the heating value; any other type keeps
			// the default 24.
			if (APP.m_mdf_sleepmode.m_temp_type == 1){
				m_temp = Integer.parseInt(param.m_cool_temp);
			}
			else if(APP.m_mdf_sleepmode.m_temp_type == 2){
				m_temp = Integer.parseInt(param.m_heat_temp);
			}
			tv_temp.setText(m_temp+"");
			
			if(APP.m_mdf_sleepmode.m_time_type == 0){//相对时间
				data_time = param.m_rel_time;	
			}
			else{
				data_time = param.m_abs_time;
			}
			// Both views get the stored time because only one of them is visible for the current
			// time type.
			tv_time.setText(data_time);
			et_time.setText(data_time);
			
			data_windspeed = param.m_windspeed;
			sp_winspeed.setSelection(data_windspeed);
			data_outswing = param.m_out_door_wind;
			sp_out_winddirect.setSelection(data_outswing);
		}

		// wheel时间
		final WheelView hours = (WheelView) findViewById(R.id.hour);
		hours.setAdapter(new NumbericWheelAdapter(0, 23));
		hours.setLabel("H");
		hours.setCyclic(true);

		final WheelView minutes = (WheelView) findViewById(R.id.minute);
		minutes.setAdapter(new NumbericWheelAdapter(0, 59));
		minutes.setLabel("M");
		minutes.setCyclic(true);

		// set current time
		Calendar c = Calendar.getInstance();
		// The wheels start at the current clock time. They are positioned before the listeners are
		// added, so tv_time keeps an edited entry's stored time until a wheel is turned.
		int curHours = c.get(Calendar.HOUR_OF_DAY);
		int curMinutes = c.get(Calendar.MINUTE);
		m_hour = curHours;
		m_minu = curMinutes;

		hours.setCurrentItem(curHours);
		minutes.setCurrentItem(curMinutes);

		OnWheelChangedListener listener = new OnWheelChangedListener() {
			// Outside a scroll, each change rewrites tv_time as zero-padded HH:MM; for example,
			// hour 7 and minute 5 give "07:05".
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (!timeScrolled) {
                    timeChanged = true;
                    timeChanged = false;
                    m_hour = hours.getCurrentItem();
                    m_minu = minutes.getCurrentItem();
					tv_time.setText((m_hour < 10 ? "0" + m_hour
							: m_hour + "") + ":" + (m_minu < 10 ? "0" + m_minu
							: m_minu + ""));
				}
			}
		};
		OnWheelScrollListener scrolledListener = new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
                timeScrolled = true;
			}

			// Writes the final wheel positions once scrolling stops, covering the changes
			// onChanged skipped during the scroll.
			public void onScrollingFinished(WheelView wheel) {
                timeScrolled = false;
                timeChanged = true;
                timeChanged = false;
                m_hour = hours.getCurrentItem();
                m_minu = minutes.getCurrentItem();

                tv_time.setText((m_hour < 10 ? "0" + m_hour
                        : m_hour + "") + ":" + (m_minu < 10 ? "0" + m_minu
                        : m_minu + ""));
			}
		};
		hours.addChangingListener(listener);
		minutes.addChangingListener(listener);

		hours.addScrollingListener(scrolledListener);
		minutes.addScrollingListener(scrolledListener);
		// Runs after an edited entry's temperature has been read into m_temp, so the seek bar
		// starts at that value.
		InitTempUI();
	}
	@Override
	public void processData(int cmdReq, Object obj) {
	}
	/**
	 * Shows the wheel panel, which relative mode hides in onCreate.
	 */
	public void onTimeClick(View v) {
		lay_time.setVisibility(View.VISIBLE);
	}
	public void onSaveClick(View v) {
		SleepCustomParam param = new SleepCustomParam();
		
		// 300 tells the caller that a new entry was appended, and 301 that the entry at data_index
		// was changed.
		int nResatulCode = 300;
		Intent resultIntent = new Intent();
		String temp = tv_temp.getText().toString();

		resultIntent.putExtra("temp", temp);
		if (m_operation == 2) {
			resultIntent.putExtra("data_index", data_index);
			nResatulCode = 301;
			// An edit starts from the entry's times and temperatures, so the other type's ones
			// are kept.
			param.m_abs_time = APP.m_mdf_sleepmode.m_listParam.get(data_index).m_abs_time;
			param.m_rel_time = APP.m_mdf_sleepmode.m_listParam.get(data_index).m_rel_time;
			param.m_cool_temp = APP.m_mdf_sleepmode.m_listParam.get(data_index).m_cool_temp;
			param.m_heat_temp = APP.m_mdf_sleepmode.m_listParam.get(data_index).m_heat_temp;
		}
		// For a new entry, relative mode also stamps the absolute time with the current clock;
		// absolute mode fixes the relative time at "60".
		if (APP.m_mdf_sleepmode.m_time_type == 0) {
			// The "time" extra is only put in relative mode; absolute mode returns no time extra.
			resultIntent.putExtra("time", "" + et_time.getText().toString());
			param.m_rel_time = et_time.getText().toString();
			Time t=new Time();
			t.setToNow(); // 取得系统时间。
			int nHour=t.hour;  // 0-23
			int nMin = t.minute;
			String tempTime = ""+ (nHour<10?"0"+nHour:""+nHour);
			 tempTime += ":";
			tempTime +=  (nMin<10?"0"+nMin:""+nMin);
			if (param.m_abs_time.equals(""))
				param.m_abs_time = tempTime;
		} else {// 绝对时间
			param.m_abs_time = tv_time.getText().toString();
			if (param.m_rel_time.equals(""))
				param.m_rel_time = "60";
		}

		// If the other mode's temperature is empty (a new entry) it takes the same value, so both
		// fields hold a number.
		if (APP.m_mdf_sleepmode.m_temp_type == 1) { // 制冷
			param.m_cool_temp = tv_temp.getText().toString();
			 if(param.m_heat_temp.equals("")){
				 param.m_heat_temp = param.m_cool_temp;
			 }
		}
		else{
			param.m_heat_temp = tv_temp.getText().toString();
			if(param.m_cool_temp.equals("")){
				 param.m_cool_temp = param.m_heat_temp;
			 }
		}

		// Spinner positions are stored as indexes into the item arrays, the same indexes onCreate
		// passes back to setSelection when editing.
		param.m_windspeed = sp_winspeed.getSelectedItemPosition();
		param.m_out_door_wind = sp_out_winddirect.getSelectedItemPosition();
        if (m_operation == 2) {
			// An edit copies each field into the existing list object instead of replacing it, so
			// anything else holding that object sees the new values.
			APP.m_mdf_sleepmode.m_listParam.get(data_index).m_abs_time = param.m_abs_time;
			APP.m_mdf_sleepmode.m_listParam.get(data_index).m_rel_time = param.m_rel_time;
			APP.m_mdf_sleepmode.m_listParam.get(data_index).m_cool_temp = param.m_cool_temp;
			APP.m_mdf_sleepmode.m_listParam.get(data_index).m_heat_temp = param.m_heat_temp;
			APP.m_mdf_sleepmode.m_listParam.get(data_index).m_windspeed = param.m_windspeed;
			APP.m_mdf_sleepmode.m_listParam.get(data_index).m_out_door_wind = param.m_out_door_wind;
		} else {
			APP.m_mdf_sleepmode.m_listParam.add(param);
		}
		this.setResult(nResatulCode,resultIntent);
		this.finish();
	}
	private void InitTempUI() {

		skb_temp = (SeekBar) findViewById(R.id.skb_temp);
		// A maximum of 100 lets progress act as a percentage of the 16–32 span.
		skb_temp.setMax(100);
		SetTempSeek(m_temp);

		// The listener is attached after the first SetTempSeek, so that placement does not rewrite
		// tv_temp. A stored 25 maps to progress 56, which would read back as 24.
		skb_temp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Integer division rounds down: progress 50 gives 16 + 8 = 24, and progress 99
				// gives 16 + 15 = 31, so 32 is reached only at 100.
				m_temp = temp_min
						+ (temp_max - temp_min) * progress / 100;

				tv_temp.setText(m_temp + "");
			}
		});
	}
	private void SetTempSeek(int temp) {
		// Temperatures at or below 16 give progress 0; otherwise, for example, 24 gives 8 * 100 /
		// 16 = 50.
		if (temp > temp_min) {
			int t = temp - temp_min;
			int sd = t * 100 / (temp_max - temp_min);
			skb_temp.setProgress(sd);
		} else {
			skb_temp.setProgress(0);
		}
	}
}
