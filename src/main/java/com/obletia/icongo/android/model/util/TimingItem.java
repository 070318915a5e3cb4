/*
 * Mutable timer record that the screens fill in field by field and send with toJSON; there is no
 * parsing constructor, and every field starts empty or 0.
 */
package com.obletia.icongo.android.model.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One timer of an air conditioner, as the timer screens edit it. toJSON uses the field names as
 * keys.
 */
public class TimingItem {
	/** "" for a new timer. */
	public String ID = "";
	/** "HH:mm", or "" for none. */
	public String on_time = "";
	public String off_time = "";
	/** Week days 1..7, e.g. "1,3,". */
	public String repeat = "";
	/** 1 enabled, 0 disabled. */
	public int status = 0;

	/**
	 * Always writes all five keys, empty strings included.
	 */
	public JSONObject toJSON() {
		JSONObject j = new JSONObject();
		try {
			j.put("ID", ID);
			j.put("on_time", on_time);
			j.put("off_time", off_time);
			j.put("repeat", repeat);
			j.put("status", status);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		return j;
	}
}
