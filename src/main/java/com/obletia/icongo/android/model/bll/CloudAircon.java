/*
 * Holds an aircon's state as one JSON object that grows by merging: update copies each incoming
 * key over the stored one, so keys a newer object omits keep their old value. Getters read that
 * object with a default per key, the mode getters turn a stored name into an enum constant, and
 * sleep modes and diagnosis are parsed into objects as they arrive. Power commands run on a new
 * thread through the application's dispatcher.
 */
package com.obletia.icongo.android.model.bll;

import com.obletia.icongo.android.controller.activity.CairconApplication;
import com.obletia.icongo.android.model.util.AirHandlingMode;
import com.obletia.icongo.android.model.util.BlowinginMode;
import com.obletia.icongo.android.model.util.DiagnosisInfo;
import com.obletia.icongo.android.model.util.RunningMode;
import com.obletia.icongo.android.model.util.SleepMode;
import com.obletia.icongo.android.model.util.SwingWindMode;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One air conditioner as the cloud describes it. The cloud's JSON keys are the property names of
 * the getters (e.g. "airconName", "acTemp", "airconMode"); update merges a newer description.
 */
public class CloudAircon {

	/** List check state in the sharing screens. */
	public boolean m_selected = false;

	private JSONObject m_data = new JSONObject();
	private List<SleepMode> m_sleepModes = new ArrayList<SleepMode>();
	private DiagnosisInfo m_diagInfo = new DiagnosisInfo(new JSONObject());

	public CloudAircon(JSONObject j) {
		update(j);
	}

	/**
	 * Shallow merge, so a nested value is replaced whole. Example: stored {"acTemp":24,"lock":1}
	 * updated with {"acTemp":26} becomes {"acTemp":26,"lock":1}.
	 */
	public void update(JSONObject j) {
		try {
			for (java.util.Iterator<String> it = j.keys(); it.hasNext();) {
				String key = it.next();
				m_data.put(key, j.get(key));
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		JSONArray modes = j.optJSONArray("sleepModes");
		// Only a present array replaces the modes, so an update without "sleepModes" keeps the old
		// list.
		if (modes != null) {
			List<SleepMode> list = new ArrayList<SleepMode>();
			for (int i = 0; i < modes.length(); i++)
				list.add(new SleepMode(modes.optJSONObject(i)));
			m_sleepModes = list;
		}
		// Likewise an absent "diagInfo" keeps the previous object.
		if (j.optJSONObject("diagInfo") != null)
			m_diagInfo = new DiagnosisInfo(j.optJSONObject("diagInfo"));
	}

	private String str(String key) {
		// Absent keys read as "", and optString turns a stored number into text, so 26 reads as
		// "26".
		return m_data.optString(key, "");
	}

	private int num(String key, int def) {
		// optInt also parses numeric strings, so "24" reads as 24; anything else gives def.
		return m_data.optInt(key, def);
	}

	/**
	 * Returns null for an unknown or empty name instead of throwing, so callers must check.
	 * Example: "HEATING" gives RunningMode.HEATING, while "heating" gives null because valueOf is
	 * case-sensitive.
	 */
	private static <E extends Enum<E>> E mode(Class<E> type, String name) {
		try {
			return Enum.valueOf(type, name);
		} catch (Exception e) {
			return null;
		}
	}

	public String getID() { return str("id"); }
	public String getRecordID() { return str("recordID"); }
	public String getRegCode() { return str("regCode"); }
	public String getAirconName() { return str("airconName"); }
	public String getAirconLoacation() { return str("airconLoacation"); }
	public String getAirconModelNO() { return str("airconModelNO"); }
	public String getModel() { return str("model"); }
	public String getSuser() { return str("suser"); }
	public String getTel() { return str("tel"); }
	public String getHeatCap() { return str("heatCap"); }
	public String getRefrigCap() { return str("refrigCap"); }
	public String getEnergyEff() { return str("energyEff"); }
	public String getBuyDate() { return str("buyDate"); }
	public String getWarranty() { return str("warranty"); }
	public String getAddr_id() { return str("addr_id"); }
	public String getAddr_name() { return str("addr_name"); }
	public boolean isMain() { return m_data.optBoolean("main"); }
	public int getStatus() { return num("status", 0); }
	public int getLock() { return num("lock", 0); }
	/**
	 * -1 when absent, while most other numbers default to 0.
	 */
	public int getTmLock() { return num("tmLock", -1); }
	public String getTmLockDes() { return str("tmLockDes"); }
	public int getAcTemp() { return num("acTemp", 26); }
	public int getIndoorTemperature() { return num("indoorTemperature", 0); }
	public RunningMode getAirconMode() { return mode(RunningMode.class, str("airconMode")); }
	public AirHandlingMode getAirHandlingMode() { return mode(AirHandlingMode.class, str("airHandlingMode")); }
	public BlowinginMode getWindSpeedMode() { return mode(BlowinginMode.class, str("windSpeedMode")); }
	public SwingWindMode getInnerSwingWindMode() { return mode(SwingWindMode.class, str("innerSwingWindMode")); }
	public SwingWindMode getOuterSwingWindMode() { return mode(SwingWindMode.class, str("outerSwingWindMode")); }
	public int getCadaptStatus() { return num("cadaptStatus", 0); }
	public int getCloudMode() { return num("cloudMode", -1); }
	public int getSleepModeEnable() { return num("sleepModeEnable", 0); }
	public String getSleepModelSelected() { return str("sleepModelSelected"); }
	public int getSleepModeParamIndex() { return num("sleepModeParamIndex", 0); }
	public int getSelfCheck() { return num("selfCheck", 0); }
	public int getDiagnosisStatus() { return num("diagnosisStatus", 0); }
	public DiagnosisInfo getDiagInfo() { return m_diagInfo; }
	public String getEh() { return m_data.optString("eh", "-1"); }
	public int getUpdateSettings() { return num("updateSettings", 0); }

	public void setSleepModeEnable(boolean enable) {
		try {
			m_data.put("sleepModeEnable", enable ? 1 : 0);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reached through AirconManager.setACaddr; the detail goes under "airconLoacation", so
	 * getAirconLoacation returns it afterwards.
	 */
	void setAddr(String addrId, String addrName, String addrDetail) {
		try {
			m_data.put("addr_id", addrId).put("addr_name", addrName).put("airconLoacation", addrDetail);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public SleepMode getSleepModeByID(String id) {
		for (SleepMode mode : m_sleepModes) {
			if (mode.m_ID.equals(id))
				return mode;
		}
		return null;
	}

	public void delSleepModeParam(String id, int index) {
		SleepMode mode = getSleepModeByID(id);
		// Does nothing for an unknown id or an index at or past the end; a negative index still
		// reaches remove and throws.
		if (mode != null && mode.m_listParam != null && index < mode.m_listParam.size())
			mode.m_listParam.remove(index);
	}

	/** Sends the power-on command through the core; the reply updates this aircon. */
	public void turnOn() {
		send(4355);
	}

	public void turnOff() {
		send(4356);
	}

	/**
	 * Each command gets its own thread, so calls return at once and two quick calls may reach the
	 * dispatcher in either order; runtime errors are printed, not passed on.
	 */
	private void send(final int cmd) {
		new Thread(new Runnable() {
			public void run() {
				try {
					// getID is read on the worker thread when the command runs, not when send was
					// called.
					CairconApplication.getInstance().dispatchCommand(cmd, getID());
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
