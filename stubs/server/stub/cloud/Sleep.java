package stub.cloud;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The cloud stand-in's sleep modes: each aircon's built-in modes (modetype 1) and the user's own, each
 * with its steps (keys as the app's SleepMode reads them), which one runs, and cloud adaptation (17201).
 */
public class Sleep {

	private final CloudServer server;
	/** aircon id → its modes {m_ID, m_type, m_time_type, m_temp_type, m_strName, profilesUserId, m_listParam} */
	public final Map<String, List<JSONObject>> modes = new HashMap<String, List<JSONObject>>();

	Sleep(CloudServer server) {
		this.server = server;
	}

	void register() {
		server.on(4624, call -> {
			String id = String.valueOf(call.param);
			JSONArray content = new JSONArray();
			for (JSONObject m : modesOf(call.user(), id))
				content.put(new JSONObject().put("id", m.getString("m_ID")).put("name", m.getString("m_strName"))
						.put("profilesUserId", m.getString("profilesUserId")).put("modetype", m.getInt("m_type")));
			return new JSONObject().put("select", server.aircons.states.get(id).getString("sleepModelSelected")).put("content", content);
		});
		server.on(4626, call -> {
			String id = call.p().optString("aircondid");
			mode(call.user(), id, call.p().optString("sleepmodeid"));
			return new JSONObject().put("aircon", new JSONObject().put("id", id).put("sleepModes", sleepModes(call.user(), id)));
		});
		server.on(4629, call -> {
			JSONObject p = call.p();
			JSONObject m = mode(call.user(), p.optString("aircond"), p.optString("sleepmodeid"));
			m.put("m_strName", p.getString("name")).put("m_listParam", p.getJSONArray("paramlist"))
					.put("m_temp_type", p.getInt("tempmode")).put("m_time_type", p.optInt("timetype", m.getInt("m_time_type")));
			return new JSONObject();
		});
		server.on(4630, call -> {
			String id = call.p().optString("aircondid"), select = call.p().optString("select");
			mode(call.user(), id, select);
			JSONObject state = server.aircons.states.get(id);
			if (state.getInt("status") != 1)
				throw new CloudServer.Refused(5, "空调已关机");
			state.put("sleepModeEnable", 1).put("sleepModelSelected", select).put("sleepModeParamIndex", 0);
			return aircon(call.user(), id);
		});
		server.on(4631, call -> {
			String id = call.p().optString("aircondid");
			mode(call.user(), id, call.p().optString("select"));
			JSONObject state = server.aircons.states.get(id);
			if (state.getInt("sleepModeEnable") != 1 || !state.getString("sleepModelSelected").equals(call.p().optString("select")))
				throw new CloudServer.Refused(6, "睡眠模式未启动");
			state.put("sleepModeEnable", 0).put("sleepModelSelected", "");
			return aircon(call.user(), id);
		});
		server.on(17201, call -> {
			String id = call.p().optString("aircondid");
			int workMode = call.p().getInt("workMode");
			server.aircons.bindingOf(call.user(), id);
			JSONObject state = server.aircons.states.get(id);
			if (state.getInt("status") != 1)
				throw new CloudServer.Refused(5, "空调已关机");
			String[] running = { "DEHUMIDIFICATION", "REFRIGERATION", "HEATING" };
			state.put("cadaptStatus", 1).put("cloudMode", workMode).put("airconMode", running[workMode]);
			return aircon(call.user(), id);
		});
	}

	/** The user's aircon as it stands now, with its sleep modes. */
	private JSONObject aircon(String phone, String id) throws Exception {
		return new JSONObject().put("aircon", server.aircons.view(server.aircons.bindingOf(phone, id)).put("sleepModes", sleepModes(phone, id)));
	}

	private JSONArray sleepModes(String phone, String id) throws Exception {
		JSONArray list = new JSONArray();
		String selected = server.aircons.states.get(id).getString("sleepModelSelected");
		for (JSONObject m : modesOf(phone, id))
			list.put(new JSONObject(m.toString()).put("m_bSelected", m.getString("m_ID").equals(selected)));
		return list;
	}

	private JSONObject mode(String phone, String id, String modeId) throws Exception {
		for (JSONObject m : modesOf(phone, id)) {
			if (m.getString("m_ID").equals(modeId))
				return m;
		}
		throw new CloudServer.Refused(4, "没有这个睡眠模式");
	}

	/** The aircon's modes, first made when asked: three built-in curves and the user's own "4". */
	private List<JSONObject> modesOf(String phone, String id) throws Exception {
		server.aircons.bindingOf(phone, id);
		if (!modes.containsKey(id)) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			list.add(mode("1", "标准睡眠", 1, "", "0/26/22", "60/27/21", "120/28/20"));
			list.add(mode("2", "老人睡眠", 1, "", "0/27/23", "90/28/22"));
			list.add(mode("3", "儿童睡眠", 1, "", "0/26/23", "60/27/22"));
			list.add(mode("4", "我的睡眠", 2, phone, "0/25/22", "60/26/21"));
			modes.put(id, list);
		}
		return modes.get(id);
	}

	/** A relative-time mode from 22:00; each step is "minutes/cool/heat". */
	private static JSONObject mode(String id, String name, int type, String owner, String... steps) throws Exception {
		JSONArray params = new JSONArray();
		for (String step : steps) {
			String[] s = step.split("/");
			params.put(new JSONObject().put("m_rel_time", s[0]).put("m_abs_time", LocalTime.of(22, 0).plusMinutes(Integer.parseInt(s[0])).toString()).put("m_cool_temp", s[1]).put("m_heat_temp", s[2])
					.put("m_windspeed", 1).put("m_out_door_wind", 0));
		}
		return new JSONObject().put("m_ID", id).put("m_type", type).put("m_time_type", 0).put("m_temp_type", 1)
				.put("m_strName", name).put("profilesUserId", owner).put("m_listParam", params);
	}
}
