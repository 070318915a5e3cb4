/*
 * Converts one sleep step to and from JSON with the same keys both ways, so toJSON of a parsed
 * step gives back what it read; missing keys become "" or 0, and the empty constructor gives a
 * blank step for editing.
 */
package com.obletia.icongo.android.model.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One step of a custom sleep curve. JSON keys are the field names.
 */
public class SleepCustomParam {
	/** Minutes after the previous step, e.g. "60". */
	public String m_rel_time = "";
	/** Clock time "HH:MM". */
	public String m_abs_time = "";
	/**
	 * Temperatures stay strings, so no number check happens here.
	 */
	public String m_cool_temp = "";
	public String m_heat_temp = "";
	/** 0 auto, 1 low, 2 middle, 3 high. */
	public int m_windspeed = 0;
	/** 0 natural, 1 fixed, 2 swing. */
	public int m_out_door_wind = 0;

	public SleepCustomParam() {
	}

	public SleepCustomParam(JSONObject j) {
		m_rel_time = j.optString("m_rel_time", "");
		m_abs_time = j.optString("m_abs_time", "");
		m_cool_temp = j.optString("m_cool_temp", "");
		m_heat_temp = j.optString("m_heat_temp", "");
		m_windspeed = j.optInt("m_windspeed", 0);
		m_out_door_wind = j.optInt("m_out_door_wind", 0);
	}

	public JSONObject toJSON() {
		JSONObject j = new JSONObject();
		try {
			j.put("m_rel_time", m_rel_time);
			j.put("m_abs_time", m_abs_time);
			j.put("m_cool_temp", m_cool_temp);
			j.put("m_heat_temp", m_heat_temp);
			j.put("m_windspeed", m_windspeed);
			j.put("m_out_door_wind", m_out_door_wind);
		} catch (JSONException e) {
			// Only string and int values are put under fixed keys, so this wrap has nothing to
			// catch in practice.
			throw new RuntimeException(e);
		}
		return j;
	}
}
