package stub.cloud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The cloud stand-in's timers, diagnosis runs and auto-update settings of each aircon (not the real
 * service). A timer is {timeSettingId, onTimeSetting, offTimeSetting, weekSetting, status}.
 */
public class Timers {

	private final CloudServer server;
	/** aircon id → its timers */
	public final Map<String, List<JSONObject>> timers = new HashMap<String, List<JSONObject>>();
	/** aircon id → the stage its diagnosis run has reached (0 started, 1..4) */
	public final Map<String, Integer> runs = new HashMap<String, Integer>();
	private int nextId = 1;

	Timers(CloudServer server) {
		this.server = server;
	}

	void register() {
		server.on(30001, call -> new JSONObject().put("content", new JSONArray(listOf(call, String.valueOf(call.param)))));
		server.on(30002, call -> {
			JSONObject timer = new JSONObject().put("timeSettingId", String.valueOf(nextId++));
			listOf(call, call.p().getString("aircondid")).add(fill(timer, call.p().getJSONObject("timingitem")));
			return new JSONObject();
		});
		server.on(30003, call -> {
			fill(find(call), call.p().getJSONObject("timingitem"));
			return new JSONObject();
		});
		server.on(30004, call -> {
			listOf(call, call.p().getString("aircondid")).remove(find(call));
			return new JSONObject();
		});
		server.on(30006, call -> {
			find(call).put("status", call.p().getJSONObject("timingitem").getInt("status"));
			return new JSONObject();
		});
		server.on(4609, this::startDiagnosis);
		server.on(4608, this::pollDiagnosis);
		server.on(4611, call -> {
			running(call);
			return new JSONObject();
		});
		server.on(4610, call -> {
			runs.remove(running(call));
			return new JSONObject().put("aircon", diagnosis(String.valueOf(call.param), 0, 0, ""));
		});
		server.on(4864, call -> new JSONObject().put("aircon", update(call, String.valueOf(call.param))));
		server.on(4865, call -> {
			String id = call.p().getString("aircondid");
			server.aircons.bindingOf(call.user(), id);
			server.aircons.states.get(id).put("updateSettings", call.p().getInt("autoupdate"));
			return new JSONObject().put("aircon", update(call, id));
		});
	}

	/** The timers of an aircon the caller is bound to. */
	private List<JSONObject> listOf(CloudServer.Call call, String id) {
		server.aircons.bindingOf(call.user(), id);
		if (!timers.containsKey(id))
			timers.put(id, new ArrayList<JSONObject>());
		return timers.get(id);
	}

	/** The timer named by the request's timingitem.ID. */
	private JSONObject find(CloudServer.Call call) throws Exception {
		String timerId = call.p().getJSONObject("timingitem").getString("ID");
		for (JSONObject timer : listOf(call, call.p().getString("aircondid"))) {
			if (timer.getString("timeSettingId").equals(timerId))
				return timer;
		}
		throw new CloudServer.Refused(1, "没有这条定时");
	}

	private static JSONObject fill(JSONObject timer, JSONObject item) throws Exception {
		return timer.put("onTimeSetting", item.getString("on_time")).put("offTimeSetting", item.getString("off_time"))
				.put("weekSetting", item.getString("repeat")).put("status", item.getInt("status"));
	}

	/** A run starts only on an aircon that is on; the first poll shows its first stage. */
	private JSONObject startDiagnosis(CloudServer.Call call) throws Exception {
		String id = String.valueOf(call.param);
		server.aircons.bindingOf(call.user(), id);
		if (server.aircons.states.get(id).getInt("status") != 1)
			throw new CloudServer.Refused(1, "空调未开机");
		runs.put(id, 0);
		return new JSONObject().put("aircon", diagnosis(id, 1, 0, ""));
	}

	/** Each poll advances the run by one stage (25% each); the poll after the fourth ends it with the result. */
	private JSONObject pollDiagnosis(CloudServer.Call call) throws Exception {
		String id = String.valueOf(call.param);
		server.aircons.bindingOf(call.user(), id);
		Integer stage = runs.get(id);
		if (stage == null)
			return new JSONObject().put("aircon", diagnosis(id, 0, 0, ""));
		if (stage == 4) {
			runs.remove(id);
			String result = server.aircons.states.get(id).getString("airconName") + "诊断完成，4个系统均正常";
			return CloudServer.reply(4608, 0, result).put("aircon", diagnosis(id, 0, 0, result));
		}
		runs.put(id, stage + 1);
		return new JSONObject().put("aircon", diagnosis(id, stage + 1, (stage + 1) * 25, ""));
	}

	/** The id of the caller's aircon whose run is going; refused when none is. */
	private String running(CloudServer.Call call) {
		String id = String.valueOf(call.param);
		server.aircons.bindingOf(call.user(), id);
		if (!runs.containsKey(id))
			throw new CloudServer.Refused(1, "没有正在进行的诊断");
		return id;
	}

	/** Stores the run's state in the aircon (stage 0: none) and gives the part of it the app reads. */
	private JSONObject diagnosis(String id, int stage, int percent, String retMsg) throws Exception {
		int on = runs.containsKey(id) ? 1 : 0;
		JSONObject info = new JSONObject().put("m_diagnosis_sub_sys", stage).put("m_diagnosis_sub_pro", percent)
				.put("m_is_error", false).put("m_diagnosis_code", "").put("m_diagnosis_msg", "").put("m_ret_msg", retMsg);
		server.aircons.states.get(id).put("selfCheck", on).put("diagnosisStatus", on).put("diagInfo", info);
		return new JSONObject().put("id", id).put("selfCheck", on).put("diagnosisStatus", on).put("diagInfo", info);
	}

	private JSONObject update(CloudServer.Call call, String id) throws Exception {
		server.aircons.bindingOf(call.user(), id);
		return new JSONObject().put("id", id).put("updateSettings", server.aircons.states.get(id).getInt("updateSettings"));
	}
}
