package stub.cloud;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The cloud stand-in's aircon management: binding by registration and verification code, names and
 * addresses, locks, unbinding, and the sub-users an owner shares aircons with (a sub-user's aircon
 * is a binding with main false).
 */
public class Manage {

	private static final String[] MODES = { "AUTOMATIC", "REFRIGERATION", "DEHUMIDIFICATION", "BLOWING_IN", "HEATING" };
	private static final String[] MODE_NAMES = { "自动", "制冷", "除湿", "送风", "制热" };

	private final CloudServer server;
	/** registration code → verification code */
	public final Map<String, String> vefcodes = new HashMap<String, String>();
	/** owner phone → phones of the users the owner shares with */
	public final Map<String, Set<String>> subUsers = new HashMap<String, Set<String>>();

	Manage(CloudServer server) {
		this.server = server;
	}

	void register() throws Exception {
		vefcodes.put("AC0001", "V0001");
		server.aircons.add("1002", "AC0002", "新空调");
		vefcodes.put("AC0002", "V0002");
		server.on(5121, call -> {
			JSONArray all = server.aircons.listOf(call.user()), found = new JSONArray();
			for (int i = 0; i < all.length(); i++) {
				JSONObject a = all.getJSONObject(i);
				if (a.getString("airconName").contains(call.p().optString("name")) && a.getString("regCode").contains(call.p().optString("code")))
					found.put(a);
			}
			return new JSONObject().put("content", found);
		});
		server.on(5122, this::bind);
		server.on(110016, call -> {
			String id = idOf(call.p().optString("regcode").split("-")[0]);
			JSONObject owner = id == null ? null : owner(id);
			int bound = owner == null ? 0 : 1;
			return CloudServer.reply(110016, bound, "").put("bind", bound).put("bindtel", owner == null ? "" : owner.getString("phone"));
		});
		server.on(5123, call -> {
			JSONObject p = call.p(), b = binding(call.user(), p.optString("aircondid"));
			server.aircons.states.get(b.getString("id")).put("airconName", p.optString("name")).put("addr_id", p.optString("addr_id"))
					.put("addr_name", p.optString("addr_name")).put("airconLoacation", p.optString("addr"));
			return done(5123, "修改成功", b);
		});
		server.on(5124, this::unbind);
		server.on(5125, call -> {
			JSONObject b = owned(call.user(), call.p().optString("aircondid"));
			int lock = call.p().optInt("lock");
			server.aircons.states.get(b.getString("id")).put("lock", lock);
			return done(5125, lock == 1 ? "空调已锁定" : "空调已解锁", b);
		});
		server.on(5126, this::statusLock);
		server.on(5377, this::users);
		server.on(5378, this::deleteUsers);
		server.on(5381, call -> {
			String why = refusal(call.p().optString("tel"), call.user()), msg = why == null ? "该用户可以分配空调" : why;
			return CloudServer.reply(5381, why == null ? 0 : 1, msg).put("msg", msg);
		});
		server.on(5376, this::share);
		server.on(5379, call -> {
			JSONArray content = new JSONArray();
			for (String id : sharedWith(String.valueOf(call.param), call.user()))
				content.put(new JSONObject().put("aircondid", server.aircons.bindingOf(call.user(), id).getString("recordID")));
			return new JSONObject().put("content", content);
		});
		server.on(5380, this::assign);
	}

	private String idOf(String regCode) throws Exception {
		for (JSONObject state : server.aircons.states.values()) {
			if (state.getString("regCode").equals(regCode))
				return state.getString("id");
		}
		return null;
	}

	private JSONObject owner(String id) throws Exception {
		for (JSONObject b : server.aircons.bindings) {
			if (b.getString("id").equals(id) && b.getBoolean("main"))
				return b;
		}
		return null;
	}

	/** The user's binding with this record id; refused when there is none. */
	private JSONObject binding(String phone, String recordID) {
		for (JSONObject b : server.aircons.bindings) {
			if (b.optString("phone").equals(phone) && b.optString("recordID").equals(recordID))
				return b;
		}
		throw new CloudServer.Refused(3, "没有这台空调");
	}

	private JSONObject owned(String phone, String recordID) throws Exception {
		JSONObject b = binding(phone, recordID);
		if (!b.getBoolean("main"))
			throw new CloudServer.Refused(4, "只有空调的主用户可以操作");
		return b;
	}

	/** Success with a message, carrying the aircon as this user sees it so the app's model follows. */
	private JSONObject done(int cmd, String msg, JSONObject binding) throws Exception {
		return CloudServer.reply(cmd, 0, msg).put("aircon", server.aircons.view(binding));
	}

	private JSONObject bind(CloudServer.Call call) throws Exception {
		JSONObject p = call.p();
		String regcode = p.optString("regcode"), id = idOf(regcode);
		if (id == null)
			throw new CloudServer.Refused(1, "注册码不存在");
		if (!vefcodes.get(regcode).equals(p.optString("vefcode")))
			throw new CloudServer.Refused(1, "验证码错误");
		JSONObject owner = owner(id);
		if (owner != null)
			throw new CloudServer.Refused(1, "该空调已被用户[" + owner.getString("phone") + "]绑定");
		if (p.optString("name").length() > 0)
			server.aircons.states.get(id).put("airconName", p.optString("name"));
		server.aircons.bind(call.user(), id, true);
		return CloudServer.reply(5122, 0, "绑定成功");
	}

	/** The owner gives the verification code and the aircon leaves everyone; a sub-user leaves it alone. */
	private JSONObject unbind(CloudServer.Call call) throws Exception {
		JSONObject b = binding(call.user(), call.p().optString("aircondid"));
		String id = b.getString("id");
		if (b.getBoolean("main")) {
			if (!vefcodes.get(server.aircons.states.get(id).getString("regCode")).equals(call.p().optString("vefcode")))
				throw new CloudServer.Refused(1, "验证码错误");
			server.aircons.bindings.removeIf(x -> x.optString("id").equals(id));
		} else {
			server.aircons.bindings.remove(b);
		}
		return CloudServer.reply(5124, 0, "解绑成功");
	}

	/** tmLock 1 fixes the mode (index 0..4) and temperature (16..32); tmLock 0 frees them. */
	private JSONObject statusLock(CloudServer.Call call) throws Exception {
		JSONObject p = call.p(), b = owned(call.user(), p.optString("aircondid"));
		JSONObject state = server.aircons.states.get(b.getString("id"));
		int mode = p.optInt("workMode"), temp = p.optInt("acTemperature");
		if (p.optInt("tmLock") == 1) {
			if (mode < 0 || mode > 4 || temp < 16 || temp > 32)
				throw new CloudServer.Refused(1, "模式或温度无效");
			state.put("airconMode", MODES[mode]).put("acTemp", temp).put("tmLock", 1).put("tmLockDes", "锁定" + MODE_NAMES[mode] + temp + "℃");
			return done(5126, "状态已锁定", b);
		}
		state.put("tmLock", 0).put("tmLockDes", "");
		return done(5126, "状态已解锁", b);
	}

	private Set<String> subsOf(String owner) {
		if (!subUsers.containsKey(owner))
			subUsers.put(owner, new LinkedHashSet<String>());
		return subUsers.get(owner);
	}

	/** The ids of the owner's aircons that the sub-user has. */
	private Set<String> sharedWith(String sub, String owner) throws Exception {
		Set<String> ids = new HashSet<String>();
		for (JSONObject b : server.aircons.bindings) {
			if (b.getString("phone").equals(sub) && !b.getBoolean("main") && owner.equals(owner(b.getString("id")).getString("phone")))
				ids.add(b.getString("id"));
		}
		return ids;
	}

	private JSONObject users(CloudServer.Call call) throws Exception {
		JSONArray content = new JSONArray();
		for (String phone : subsOf(call.user())) {
			JSONObject u = server.accounts.users.get(phone);
			JSONObject profile = new JSONObject().put("ID", u.getString("ID")).put("UserName", u.getString("UserName"))
					.put("MobilePhone", u.getString("MobilePhone"));
			content.put(new JSONObject().put("userProfile", profile).put("userName", u.getString("UserName")));
		}
		return new JSONObject().put("content", content);
	}

	private JSONObject deleteUsers(CloudServer.Call call) throws Exception {
		JSONArray list = call.p().getJSONArray("listData");
		for (int i = 0; i < list.length(); i++) {
			String sub = list.getJSONObject(i).getString("ID");
			if (!subsOf(call.user()).remove(sub))
				throw new CloudServer.Refused(1, "没有这个用户");
			Set<String> ids = sharedWith(sub, call.user());
			server.aircons.bindings.removeIf(b -> b.optString("phone").equals(sub) && ids.contains(b.optString("id")));
		}
		return new JSONObject();
	}

	/** Why this phone cannot be given aircons, or null. */
	private String refusal(String tel, String owner) {
		return !server.accounts.users.containsKey(tel) ? "该手机号码未注册" : tel.equals(owner) ? "不能分配给自己" : null;
	}

	/** Gives the user with this phone the owner's aircons listed by record id. */
	private JSONObject share(CloudServer.Call call) throws Exception {
		String tel = call.p().optString("tel"), why = refusal(tel, call.user());
		if (why != null)
			throw new CloudServer.Refused(1, why);
		Set<String> ids = sharedWith(tel, call.user());
		JSONArray list = call.p().getJSONArray("listID");
		for (int i = 0; i < list.length(); i++) {
			String id = owned(call.user(), list.getString(i)).getString("id");
			if (ids.add(id))
				server.aircons.bind(tel, id, false);
		}
		subsOf(call.user()).add(tel);
		return CloudServer.reply(5376, 0, "分配成功");
	}

	/** The sub-user ends up with exactly the owner's aircons listed by record id. */
	private JSONObject assign(CloudServer.Call call) throws Exception {
		String sub = call.p().optString("userid");
		if (!subsOf(call.user()).contains(sub))
			throw new CloudServer.Refused(1, "没有这个用户");
		Set<String> keep = new HashSet<String>();
		JSONArray list = call.p().getJSONArray("bind");
		for (int i = 0; i < list.length(); i++)
			keep.add(owned(call.user(), list.getString(i)).getString("id"));
		Set<String> had = sharedWith(sub, call.user());
		server.aircons.bindings.removeIf(b -> b.optString("phone").equals(sub) && had.contains(b.optString("id")) && !keep.contains(b.optString("id")));
		for (String id : keep) {
			if (!had.contains(id))
				server.aircons.bind(sub, id, false);
		}
		return CloudServer.reply(5380, 0, "分配成功");
	}
}
