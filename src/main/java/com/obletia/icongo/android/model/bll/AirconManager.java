/*
 * Keeps one CloudAircon per id for the session: both list setters pass the cloud's JSON array
 * through merge, which reuses the object already known for an id and updates it in place, so the
 * control list and the management list share objects and a screen holding one sees newer data.
 * Lookups by name, registration code and record id scan the lists in order, and the management
 * list reload goes through the application's command dispatcher.
 */
package com.obletia.icongo.android.model.bll;

import com.obletia.icongo.android.controller.activity.CairconApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's aircons: the control list (command 3) and the management list (5120/5121). An aircon
 * is one object in both, kept by id, so a reply updates what the screens already hold.
 */
public class AirconManager {

	private CairconApplication m_app;
	/**
	 * Never cleared: an id that drops out of both lists stays here, so findById can still return
	 * it.
	 */
	private Map<String, CloudAircon> m_byId = new HashMap<String, CloudAircon>();
	private List<CloudAircon> m_aircons = new ArrayList<CloudAircon>();
	private List<CloudAircon> m_infoList = new ArrayList<CloudAircon>();

	public AirconManager(CairconApplication app) {
		m_app = app;
	}

	/**
	 * Builds a new list in the array's order; a null array gives an empty list. Every element must
	 * be a JSON object, because j is used without a null check.
	 */
	private List<CloudAircon> merge(JSONArray array) {
		List<CloudAircon> list = new ArrayList<CloudAircon>();
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject j = array.optJSONObject(i);
			CloudAircon aircon = m_byId.get(j.optString("id"));
			if (aircon == null) {
				aircon = new CloudAircon(j);
				m_byId.put(aircon.getID(), aircon);
			} else {
				aircon.update(j);
			}
			list.add(aircon);
		}
		return list;
	}

	public synchronized void setAircons(JSONArray array) {
		// Replaces the list rather than editing it, so a list handed out earlier by getAircons
		// keeps the old rows.
		m_aircons = merge(array);
	}

	public synchronized void setAirconInfoList(JSONArray array) {
		m_infoList = merge(array);
		for (CloudAircon aircon : m_infoList)
			aircon.m_selected = false; // a list that comes in starts with nothing ticked
	}

	public synchronized CloudAircon findById(String id) {
		return m_byId.get(id);
	}

	public List<CloudAircon> getAircons() {
		// Returns the current list itself, not a copy.
		return m_aircons;
	}

	public int getAircondCount() {
		return m_aircons.size();
	}

	public CloudAircon getAircon(int index) {
		return m_aircons.get(index);
	}

	/**
	 * Returns the first exact, case-sensitive name match, or -1 when none matches.
	 */
	public int getAirconIndex(String name) {
		for (int i = 0; i < m_aircons.size(); i++) {
			if (m_aircons.get(i).getAirconName().equals(name))
				return i;
		}
		return -1;
	}

	public List<CloudAircon> getAirconInfoList() {
		return m_infoList;
	}

	/** The user's own units, the ones that can be shared with others. */
	public List<CloudAircon> getMainAirconInfoList() {
		List<CloudAircon> list = new ArrayList<CloudAircon>();
		for (CloudAircon aircon : m_infoList) {
			if (aircon.isMain())
				list.add(aircon);
		}
		return list;
	}

	/**
	 * Searches only the management list; a regcode present only in the control list gives null.
	 */
	public CloudAircon getAircon(String regcode) {
		for (CloudAircon aircon : m_infoList) {
			if (aircon.getRegCode().equals(regcode))
				return aircon;
		}
		return null;
	}

	public CloudAircon getAirconByRecordID(String recordId) {
		for (CloudAircon aircon : m_infoList) {
			if (aircon.getRecordID().equals(recordId))
				return aircon;
		}
		return null;
	}

	/**
	 * Removes the same object from both lists, which works because merge made them share it; an
	 * unknown recordId gives null, and removing null changes neither list.
	 */
	public synchronized void delAirconInfo(String recordId) {
		CloudAircon aircon = getAirconByRecordID(recordId);
		m_infoList.remove(aircon);
		m_aircons.remove(aircon);
	}

	public void setACaddr(String aircondId, String addrIds, String addrNames, String addrDetail) {
		CloudAircon aircon = findById(aircondId);
		if (aircon != null)
			aircon.setAddr(addrIds, addrNames, addrDetail);
	}

	/** Reloads the management list from the cloud; called off the main thread. */
	public boolean reflashAircondInfoList(int pageSize, int pageNo) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("pageSize", pageSize);
		param.put("pageNO", pageNo);
		JSONObject reply = (JSONObject) m_app.dispatchCommand(5120, param);
		// Success means result.code equals 0; a missing result or code counts as failure through
		// the -1 default.
		return reply.optJSONObject("result") != null && reply.optJSONObject("result").optInt("code", -1) == 0;
	}
}
