package stub.cloud;

import org.json.JSONObject;

/**
 * Minimal stand-in commands the cloud-adaptation panel needs from the control area: power (4355/4356),
 * air handling (4358) and electric heat (4371). Each stores what was sent and answers with the aircon.
 */
public class Adapt {

	private final CloudServer server;

	Adapt(CloudServer server) {
		this.server = server;
	}

	void register() {
		server.on(4355, call -> set(call.user(), String.valueOf(call.param), "status", 1));
		server.on(4356, call -> set(call.user(), String.valueOf(call.param), "status", 0));
		server.on(4358, call -> set(call.user(), call.p().optString("id"), "airHandlingMode", call.p().getString("mode")));
		server.on(4371, call -> set(call.user(), call.p().optString("aircondid"), "eh", String.valueOf(call.p().getInt("eh"))));
	}

	private JSONObject set(String phone, String id, String key, Object value) throws Exception {
		JSONObject binding = server.aircons.bindingOf(phone, id);
		server.aircons.states.get(id).put(key, value);
		return new JSONObject().put("aircon", server.aircons.view(binding));
	}
}
