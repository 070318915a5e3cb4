/*
 * Parses one sleep mode from JSON, defaulting each field when absent, with m_temp_type defaulting
 * to 1 rather than 0. Steps are read in order and non-object entries are skipped, so the list may
 * be shorter than the array.
 */
package com.obletia.icongo.android.model.util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A sleep mode of an air conditioner: a built-in or custom curve of steps. JSON keys are the field
 * names; "m_listParam" is an array of SleepCustomParam objects.
 */
public class SleepMode {
	public String m_ID = "";
	/** 1: the name cannot be edited. */
	public int m_type = 0;
	/** 0 relative times, 1 clock times. */
	public int m_time_type = 0;
	/** 1 cooling, 2 heating. */
	public int m_temp_type = 1;
	public boolean m_bSelected = false;
	public String m_strName = "";
	/**
	 * Public and mutable; CloudAircon.delSleepModeParam removes entries from it in place.
	 */
	public List<SleepCustomParam> m_listParam = new ArrayList<SleepCustomParam>();

	public SleepMode(JSONObject j) {
		m_ID = j.optString("m_ID", "");
		m_type = j.optInt("m_type", 0);
		m_time_type = j.optInt("m_time_type", 0);
		m_temp_type = j.optInt("m_temp_type", 1);
		m_bSelected = j.optBoolean("m_bSelected", false);
		m_strName = j.optString("m_strName", "");
		JSONArray a = j.optJSONArray("m_listParam");
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject p = a.optJSONObject(i);
			if (p != null)
				m_listParam.add(new SleepCustomParam(p));
		}
	}
}
