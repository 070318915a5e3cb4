/*
 * Read-only message parsed from JSON: every text field defaults to "" and status to 0, so a
 * partial object still builds, and no setters follow, so it never changes after parsing.
 */
package com.obletia.icongo.android.model.util;

import org.json.JSONObject;

/**
 * A leave word (message to the service). JSON keys: "index", "title", "time", "status", "details".
 */
public class LeaveWord {
	private String index;
	private String title;
	private String time;
	/** 1 replied. */
	private int status;
	private String details;

	public LeaveWord(JSONObject j) {
		index = j.optString("index", "");
		title = j.optString("title", "");
		time = j.optString("time", "");
		status = j.optInt("status", 0);
		details = j.optString("details", "");
	}

	public String getIndex() {
		return index;
	}

	public String getTitle() {
		return title;
	}

	public String getTime() {
		return time;
	}

	public int getStatus() {
		return status;
	}

	public String getDetails() {
		return details;
	}
}
