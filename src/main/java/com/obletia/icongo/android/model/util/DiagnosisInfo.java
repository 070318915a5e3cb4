/*
 * Built once from a JSON object, each field defaulted when absent; CloudAircon replaces the whole
 * object on each update that carries "diagInfo" rather than changing this one, so a reference held
 * across updates keeps the older values.
 */
package com.obletia.icongo.android.model.util;

import org.json.JSONObject;

/**
 * Progress of a cloud diagnosis. JSON keys are the field names.
 */
public class DiagnosisInfo {
	/** 0 idle, 1..4 the stage running, -1 finished. */
	public int m_diagnosis_sub_sys = 0;
	/** Percent of the stage. */
	public int m_diagnosis_sub_pro = 0;
	public boolean m_is_error = false;
	public String m_diagnosis_code = "";
	public String m_diagnosis_msg = "";
	/** The final message. */
	public String m_ret_msg = "";

	public DiagnosisInfo(JSONObject j) {
		m_diagnosis_sub_sys = j.optInt("m_diagnosis_sub_sys", 0);
		m_diagnosis_sub_pro = j.optInt("m_diagnosis_sub_pro", 0);
		m_is_error = j.optBoolean("m_is_error", false);
		m_diagnosis_code = j.optString("m_diagnosis_code", "");
		m_diagnosis_msg = j.optString("m_diagnosis_msg", "");
		m_ret_msg = j.optString("m_ret_msg", "");
	}
}
