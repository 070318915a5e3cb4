package stub.cloud;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

/**
 * The cloud stand-in's account jobs: SMS codes (not sent: each is printed on the console and checked when
 * the form comes back), registration, password reset, the user centre's changes and "aircon already bound?".
 */
public class Registration {

	private static final int SMS_PER_DAY = 5;

	private final CloudServer server;
	/** phone → the last code sent to it */
	private final Map<String, String> codes = new HashMap<String, String>();
	private final Map<String, Integer> sent = new HashMap<String, Integer>();
	private final Random random = new Random();
	/** The last code "sent", for tests. */
	public String lastCode;

	Registration(CloudServer server) {
		this.server = server;
	}

	void register() {
		server.on(10, this::sms);
		server.on(13006, call -> {
			if (server.accounts.users.containsKey(call.p().optString("phone")))
				throw new CloudServer.Refused(1, "该号码已注册");
			return new JSONObject();
		});
		server.on(100, this::registerUser);
		server.on(100002, call -> {
			JSONObject user = server.accounts.users.get(call.p().optString("tel"));
			if (user == null)
				throw new CloudServer.Refused(1, "该号码未注册");
			check(call.p().optString("tel"), call.p().optString("tel_vef_code"));
			user.put("password", call.p().optString("pwd"));
			return new JSONObject();
		});
		server.on(5634, call -> {
			JSONObject user = server.accounts.users.get(call.user());
			if (!user.getString("password").equals(call.p().optString("old_pwd")))
				throw new CloudServer.Refused(1, "原密码错误");
			user.put("password", call.p().optString("new_pwd"));
			return new JSONObject().put("errmsg", "密码修改成功");
		});
		server.on(5635, this::changePhone);
		server.on(13007, call -> {
			for (JSONObject user : server.accounts.users.values()) {
				if (user.optString("Email").equalsIgnoreCase(call.p().optString("email")))
					throw new CloudServer.Refused(1, "该邮箱已注册");
			}
			return new JSONObject();
		});
		server.on(5636, call -> {
			server.accounts.users.get(call.user()).put("Email", call.p().optString("email"));
			return new JSONObject().put("errmsg", "邮箱修改成功");
		});
	}

	/** cmd 10: "check" 1 asks for a registered account (password reset). */
	private JSONObject sms(CloudServer.Call call) throws Exception {
		String phone = call.p().optString("account");
		if (call.p().optInt("check") == 1 && !server.accounts.users.containsKey(phone))
			throw new CloudServer.Refused(1, "该号码未注册");
		int count = sent.containsKey(phone) ? sent.get(phone) : 0;
		if (count >= SMS_PER_DAY)
			throw new CloudServer.Refused(2, "今天获取验证码的次数已用完");
		sent.put(phone, count + 1);
		lastCode = String.format("%06d", random.nextInt(1000000));
		codes.put(phone, lastCode);
		System.out.println("SMS to " + phone + " (" + call.p().optString("model") + "): " + lastCode);
		return new JSONObject().put("vefcount", SMS_PER_DAY - count - 1);
	}

	private void check(String phone, String code) {
		if (code.length() == 0 || !code.equals(codes.get(phone)))
			throw new CloudServer.Refused(1, "验证码错误");
		codes.remove(phone);
	}

	/** cmd 100; a scanned code ("aircondcode") binds that aircon to the new user as its owner. */
	private JSONObject registerUser(CloudServer.Call call) throws Exception {
		JSONObject p = call.p();
		String tel = p.optString("tel");
		if (server.accounts.users.containsKey(tel))
			throw new CloudServer.Refused(1, "该号码已注册");
		JSONObject aircon = null;
		if (p.optString("aircondcode").length() > 0) {
			aircon = aircon(p.optString("aircondcode"));
			if (aircon == null || ownerOf(aircon) != null)
				throw new CloudServer.Refused(1, aircon == null ? "没有这台空调" : "空调已被绑定");
		}
		check(tel, p.optString("tel_vef_code"));
		server.accounts.addUser(tel, p.optString("password"), p.optString("name")).put("Email", p.optString("email"))
				.put("Birthday", p.optString("birthday")).put("Addr", p.optString("addr"))
				.put("Addr_id", p.optString("addr_id")).put("Addr_name", p.optString("addr_name"));
		if (aircon != null)
			server.aircons.bind(tel, aircon.getString("id"), true);
		return new JSONObject();
	}

	/** cmd 5635: the account, and its aircon bindings, move to the new phone. */
	private JSONObject changePhone(CloudServer.Call call) throws Exception {
		String tel = call.p().optString("tel");
		if (server.accounts.users.containsKey(tel))
			throw new CloudServer.Refused(1, "该号码已注册");
		check(tel, call.p().optString("vefcode"));
		String old = call.user();
		server.accounts.users.put(tel, server.accounts.users.remove(old).put("MobilePhone", tel));
		for (JSONObject b : server.aircons.bindings) {
			if (b.getString("phone").equals(old))
				b.put("phone", tel);
		}
		return new JSONObject().put("errmsg", "手机号码修改成功");
	}

	private JSONObject aircon(String regCode) {
		for (JSONObject state : server.aircons.states.values()) {
			if (state.optString("regCode").equals(regCode))
				return state;
		}
		return null;
	}

	private String ownerOf(JSONObject aircon) {
		for (JSONObject b : server.aircons.bindings) {
			if (aircon != null && b.optString("id").equals(aircon.optString("id")) && b.optBoolean("main"))
				return b.optString("phone");
		}
		return null;
	}
}
