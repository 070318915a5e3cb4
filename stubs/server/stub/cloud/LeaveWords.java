package stub.cloud;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The cloud stand-in's leave words: each user's messages to the service, their replies, and everyone's list. */
public class LeaveWords {

	private final CloudServer server;
	/** {index, phone, title, details, time, status (1 replied), reply_content} */
	public final List<JSONObject> words = new ArrayList<JSONObject>();

	LeaveWords(CloudServer server) {
		this.server = server;
	}

	void register() {
		server.on(21000, call -> list(call.user(), call.param instanceof String ? (String) call.param : ""));
		server.on(21001, call -> {
			JSONObject word = call.p().getJSONObject("leaveword");
			words.add(new JSONObject().put("index", String.valueOf(words.size() + 1)).put("phone", call.user())
					.put("title", word.getString("title")).put("details", word.getString("details")).put("status", 0)
					.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
			return new JSONObject();
		});
		server.on(21002, call -> new JSONObject().put("reply_content", find(call.user(), String.valueOf(call.param)).optString("reply_content")));
		server.on(22000, call -> list(null, call.p().optString("title")));
	}

	/** The service answers a leave word: it shows as replied with this text. */
	public void reply(String index, String text) throws Exception {
		find(words.get(Integer.parseInt(index) - 1).getString("phone"), index).put("status", 1).put("reply_content", text);
	}

	private JSONObject find(String phone, String index) {
		for (JSONObject word : words) {
			if (word.optString("index").equals(index) && word.optString("phone").equals(phone))
				return word;
		}
		throw new CloudServer.Refused(1, "没有这条留言");
	}

	/** One user's words, or everyone's with a null phone, whose title holds the filter. */
	private JSONObject list(String phone, String title) throws Exception {
		JSONArray content = new JSONArray();
		for (JSONObject word : words) {
			if ((phone == null || word.getString("phone").equals(phone)) && word.getString("title").contains(title))
				content.put(word);
		}
		return new JSONObject().put("content", content);
	}
}
