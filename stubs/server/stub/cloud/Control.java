package stub.cloud;

import org.json.JSONObject;

/**
 * The cloud stand-in's control commands (not the real service): each one changes the state of the caller's
 * aircon in server.aircons.states and answers with "aircon", the aircon as the caller sees it.
 */
public class Control {

	private final CloudServer server;

	Control(CloudServer server) {
		this.server = server;
	}

	void register() {
		server.on(4352, call -> set(call, String.valueOf(call.param)));
		server.on(4355, call -> set(call, String.valueOf(call.param), "status", 1));
		server.on(4356, call -> set(call, String.valueOf(call.param), "status", 0));
		server.on(4357, call -> set(call, call.p().optString("id"), "airconMode", call.p().getString("mode")));
		server.on(4358, call -> set(call, call.p().optString("id"), "airHandlingMode", call.p().getString("mode")));
		server.on(4359, call -> set(call, call.p().optString("id"), "windSpeedMode", call.p().getString("speed")));
		server.on(4360, call -> set(call, call.p().optString("id"), "innerSwingWindMode",
				call.p().getInt("swing") == 1 ? "SWING_WIND" : "FIXED_WIND"));
		server.on(4361, call -> set(call, call.p().optString("id"), "outerSwingWindMode", call.p().getString("swing")));
		server.on(4370, call -> set(call, call.p().optString("id"), "acTemp", call.p().getInt("temp")));
		server.on(4371, call -> set(call, call.p().optString("aircondid"), "eh", String.valueOf(call.p().getInt("eh"))));
		// The address screen sends the aircon's id under "aircondregcode".
		server.on(110014, call -> set(call, call.p().optString("aircondregcode"), "addr_id", call.p().getString("addr_id"),
				"addr_name", call.p().getString("addr_name"), "airconLoacation", call.p().getString("addr")));
	}

	/** Stores the key/value pairs in the state of the caller's aircon and answers with its view. */
	private JSONObject set(CloudServer.Call call, String id, Object... pairs) throws Exception {
		JSONObject binding = server.aircons.bindingOf(call.user(), id);
		JSONObject state = server.aircons.states.get(id);
		for (int i = 0; i < pairs.length; i += 2)
			state.put((String) pairs[i], pairs[i + 1]);
		return new JSONObject().put("aircon", server.aircons.view(binding));
	}
}
