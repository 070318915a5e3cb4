package stub.cloud;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The cloud stand-in's service requests: each user's records of maintenance (23000), repairs (24000),
 * relocation (25000) and complaints (26000), and an aircon's stored location (12015). In each family
 * +0 lists, +1 adds, +2 modifies, +3 deletes and +4 loads one record. A record is what its form sent,
 * with "id", "new_time" and "status" (1, registered) added.
 */
public class Services {

	private final CloudServer server;
	/** phone + "/" + family → records */
	public final Map<String, List<JSONObject>> records = new HashMap<String, List<JSONObject>>();
	private int nextId = 1;

	Services(CloudServer server) {
		this.server = server;
	}

	void register() {
		for (final int family : new int[] { 23000, 24000, 25000, 26000 }) {
			server.on(family, call -> new JSONObject().put("content", list(call, family)));
			server.on(family + 1, call -> {
				JSONObject rec = new JSONObject().put("id", String.valueOf(nextId++)).put("status", 1)
						.put("new_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
				mine(call, family).add(copy(call.p(), rec));
				return new JSONObject();
			});
			server.on(family + 2, call -> {
				copy(call.p(), find(call, family, call.p().optString("id")));
				return new JSONObject();
			});
			server.on(family + 3, call -> {
				JSONArray ids = (JSONArray) call.param;
				for (int i = 0; i < ids.length(); i++)
					mine(call, family).remove(find(call, family, ids.getJSONObject(i).optString("id")));
				return new JSONObject();
			});
			server.on(family + 4, call -> new JSONObject().put("content", find(call, family, call.p().optString("id"))));
		}
		server.on(12015, call -> {
			JSONArray mine = server.aircons.listOf(call.user());
			for (int i = 0; i < mine.length(); i++) {
				JSONObject a = mine.getJSONObject(i);
				if (a.getString("regCode").equals(call.p().optString("regCode")))
					return new JSONObject().put("content", new JSONObject().put("location", a.getString("airconLoacation"))
							.put("addr_id", a.getString("addr_id")).put("addr_name", a.getString("addr_name")));
			}
			throw new CloudServer.Refused(3, "没有这台空调");
		});
	}

	public List<JSONObject> mine(CloudServer.Call call, int family) {
		String key = call.user() + "/" + family;
		if (!records.containsKey(key))
			records.put(key, new ArrayList<JSONObject>());
		return records.get(key);
	}

	private JSONObject find(CloudServer.Call call, int family, String id) throws Exception {
		for (JSONObject rec : mine(call, family)) {
			if (rec.getString("id").equals(id))
				return rec;
		}
		throw new CloudServer.Refused(4, "没有这条记录");
	}

	/** Puts every key of the sent parameter, but "id", into the record. */
	private static JSONObject copy(JSONObject sent, JSONObject rec) throws Exception {
		for (Iterator<String> keys = sent.keys(); keys.hasNext();) {
			String key = keys.next();
			if (!key.equals("id"))
				rec.put(key, sent.get(key));
		}
		return rec;
	}

	/** The user's records, filtered by the search screens' regnum, place text and status when sent. */
	private JSONArray list(CloudServer.Call call, int family) throws Exception {
		JSONObject filter = call.p();
		JSONArray out = new JSONArray();
		for (JSONObject rec : mine(call, family)) {
			String place = "";
			for (String key : new String[] { "addr_name", "location", "address", "s_addr_name", "s_address", "d_addr_name", "d_address" })
				place += rec.optString(key).replace("/", "");
			if (rec.optString("regnum").contains(filter.optString("regnum")) && place.contains(filter.optString("location"))
					&& (!filter.has("status") || filter.optString("status").equals(rec.optString("status"))))
				out.put(rec);
		}
		return out;
	}
}
