package stub.cloud;

import org.json.JSONObject;

/** The cloud stand-in's power commands: 4355 turns the caller's aircon on, 4356 off. */
public class Power {

	private final CloudServer server;

	Power(CloudServer server) {
		this.server = server;
	}

	void register() {
		server.on(4355, call -> power(call, 1));
		server.on(4356, call -> power(call, 0));
	}

	private JSONObject power(CloudServer.Call call, int status) throws Exception {
		JSONObject binding = server.aircons.bindingOf(call.user(), String.valueOf(call.param));
		server.aircons.states.get(binding.getString("id")).put("status", status);
		return new JSONObject().put("aircon", server.aircons.view(binding));
	}
}
