/*
 * Round-trips a profile through JSON with the same keys, missing keys becoming "" or 0. errcode
 * and errmsg are read but not written by toJSON, so a sent profile never holds error fields.
 */
package com.obletia.icongo.android.model.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user's profile, or a user the owner shares with. JSON keys are the field names.
 */
public class UserProfile {
	public String ID = "";
	public String UserName = "";
	public String MobilePhone = "";
	public String Addr = "";
	/** Address level ids, joined by "/". */
	public String Addr_id = "";
	/** Address level names, joined by "/". */
	public String Addr_name = "";
	public int errcode = 0;
	public String errmsg = "";

	/**
	 * Leaves every field at its default, for filling in before toJSON.
	 */
	public UserProfile() {
	}

	public UserProfile(JSONObject j) {
		ID = j.optString("ID", "");
		UserName = j.optString("UserName", "");
		MobilePhone = j.optString("MobilePhone", "");
		Addr = j.optString("Addr", "");
		Addr_id = j.optString("Addr_id", "");
		Addr_name = j.optString("Addr_name", "");
		errcode = j.optInt("errcode", 0);
		errmsg = j.optString("errmsg", "");
	}

	public JSONObject toJSON() {
		JSONObject j = new JSONObject();
		try {
			j.put("ID", ID);
			j.put("UserName", UserName);
			j.put("MobilePhone", MobilePhone);
			j.put("Addr", Addr);
			j.put("Addr_id", Addr_id);
			j.put("Addr_name", Addr_name);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		return j;
	}
}
