package stub.cloud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The cloud stand-in's air conditioners: each one's state (keys as the app's CloudAircon reads them)
 * and who is bound to it. A binding is {recordID, phone, id, main}.
 */
public class Aircons {

	private final CloudServer server;
	/** aircon id → state */
	public final Map<String, JSONObject> states = new LinkedHashMap<String, JSONObject>();
	public final List<JSONObject> bindings = new ArrayList<JSONObject>();
	private int nextRecord = 1;

	Aircons(CloudServer server) {
		this.server = server;
	}

	void register() throws Exception {
		JSONObject aircon = add("1001", "AC0001", "客厅空调");
		aircon.put("addr_id", "1/11/1101/110101").put("addr_name", "中国/广东省/广州市/天河区").put("airconLoacation", "天河路1号");
		bind("13800138000", "1001", true);
		server.on(3, call -> new JSONObject().put("content", listOf(call.user())));
		server.on(5120, call -> new JSONObject().put("content", listOf(call.user())));
		server.on(5888, call -> weather(call.user()));
	}

	public JSONObject add(String id, String regCode, String name) throws Exception {
		JSONObject state = new JSONObject().put("id", id).put("regCode", regCode).put("airconName", name)
				.put("airconModelNO", "KFR-35GW").put("model", "KFR-35GW").put("heatCap", "3500").put("refrigCap", "3200")
				.put("energyEff", "95").put("buyDate", "2026-01-01").put("warranty", "2029-01-01")
				.put("addr_id", "").put("addr_name", "").put("airconLoacation", "").put("status", 0).put("lock", 0)
				.put("tmLock", 0).put("tmLockDes", "").put("acTemp", 26).put("indoorTemperature", 28)
				.put("airconMode", "REFRIGERATION").put("airHandlingMode", "NONE").put("windSpeedMode", "AUTOMATIC")
				.put("innerSwingWindMode", "FIXED_WIND").put("outerSwingWindMode", "FIXED_WIND").put("cadaptStatus", 0)
				.put("cloudMode", -1).put("sleepModeEnable", 0).put("sleepModelSelected", "").put("sleepModeParamIndex", 0)
				.put("selfCheck", 0).put("diagnosisStatus", 0).put("eh", "0").put("updateSettings", 0);
		states.put(id, state);
		return state;
	}

	public JSONObject bind(String phone, String id, boolean main) throws Exception {
		JSONObject binding = new JSONObject().put("recordID", String.valueOf(nextRecord++)).put("phone", phone)
				.put("id", id).put("main", main);
		bindings.add(binding);
		return binding;
	}

	/** The aircon as one user sees it: its state with that user's binding. */
	public JSONObject view(JSONObject binding) throws Exception {
		JSONObject owner = null;
		for (JSONObject b : bindings) {
			if (b.getString("id").equals(binding.getString("id")) && b.getBoolean("main"))
				owner = b;
		}
		return new JSONObject(states.get(binding.getString("id")).toString()).put("recordID", binding.getString("recordID"))
				.put("main", binding.getBoolean("main")).put("suser", owner == null ? "" : owner.getString("phone"))
				.put("tel", binding.getString("phone"));
	}

	public JSONArray listOf(String phone) throws Exception {
		JSONArray list = new JSONArray();
		for (JSONObject b : bindings) {
			if (b.getString("phone").equals(phone))
				list.put(view(b));
		}
		return list;
	}

	/** The binding of this user to this aircon id; refused when there is none. */
	public JSONObject bindingOf(String phone, String id) {
		for (JSONObject b : bindings) {
			if (b.optString("phone").equals(phone) && b.optString("id").equals(id))
				return b;
		}
		throw new CloudServer.Refused(3, "没有这台空调");
	}

	/** The weather where the user's first aircon stands. */
	private JSONObject weather(String phone) throws Exception {
		JSONArray mine = listOf(phone);
		String[] names = mine.length() == 0 ? new String[0] : mine.getJSONObject(0).getString("addr_name").split("/");
		String city = names.length > 2 ? names[2] : "广州市";
		String[][] days = { { "sunny.png", "晴" }, { "cloudy.png", "多云" }, { "rain.png", "小雨" } };
		JSONArray content = new JSONArray();
		for (int i = 0; i < days.length; i++) {
			content.put(new JSONObject().put("temp", String.valueOf(26 - i)).put("tempLow", String.valueOf(20 - i))
					.put("tempHigh", String.valueOf(28 - i)).put("imge", days[i][0]).put("weaZK", days[i][1]).put("windDes", "微风"));
		}
		return new JSONObject().put("city", city).put("content", content);
	}
}
