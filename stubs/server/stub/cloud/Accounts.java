package stub.cloud;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/** The cloud stand-in's accounts: users, tokens, the app version on offer, the ads and the address tree. */
public class Accounts {

	private final CloudServer server;
	/** phone → {password, UserName, MobilePhone, Email, Addr, Addr_id, Addr_name} */
	public final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
	private final Map<String, String> tokens = new HashMap<String, String>();
	/** The version the cloud offers; above the app's own, the login screen offers an update. */
	public int versionCode = 1;
	/** The ads that 103 offers: {pic_url, click_url, ad_description}. */
	public final JSONArray ads = new JSONArray();
	/** parent id → [{id, name}]; "-1" holds the countries. */
	private final Map<String, JSONArray> addresses = new HashMap<String, JSONArray>();

	Accounts(CloudServer server) {
		this.server = server;
	}

	void register() throws Exception {
		addUser("13800138000", "123456", "张三");
		String[][] tree = { { "-1", "1", "中国" }, { "1", "11", "广东省" }, { "1", "12", "北京市" },
				{ "11", "1101", "广州市" }, { "11", "1102", "深圳市" }, { "12", "1201", "北京市" },
				{ "1101", "110101", "天河区" }, { "1101", "110102", "越秀区" }, { "1102", "110201", "南山区" },
				{ "1201", "120101", "朝阳区" } };
		for (String[] node : tree) {
			if (!addresses.containsKey(node[0]))
				addresses.put(node[0], new JSONArray());
			addresses.get(node[0]).put(new JSONObject().put("id", node[1]).put("name", node[2]));
		}
		Color[] colors = { new Color(0x1E88E5), new Color(0x43A047), new Color(0xF4511E) };
		for (int i = 0; i < colors.length; i++) {
			ads.put(new JSONObject().put("pic_url", server.serve("ad" + i + ".png", picture(colors[i])))
					.put("click_url", server.url() + "/files/ad" + i + ".png").put("ad_description", "广告 " + (i + 1)));
		}
		server.on(153, this::login);
		server.on(102, call -> new JSONObject().put("versionCode", versionCode).put("versionName", "1." + versionCode)
				.put("updatemsg", "<p>版本 1." + versionCode + " 更新说明</p>")
				.put("downloadurl", server.serve("update-" + versionCode + ".apk", ("update " + versionCode).getBytes("UTF-8"))));
		server.on(103, call -> new JSONObject().put("content", ads));
		server.on(5632, call -> new JSONObject().put("userprofile", users.get(call.user())));
		server.on(90001, call -> {
			JSONArray children = addresses.get(call.p().optString("id"));
			if (children == null)
				throw new CloudServer.Refused(1, "没有下级地址");
			return new JSONObject().put("content", children);
		});
	}

	public JSONObject addUser(String phone, String password, String name) throws Exception {
		JSONObject user = new JSONObject().put("password", password).put("UserName", name).put("MobilePhone", phone)
				.put("Email", "").put("Addr", "").put("Addr_id", "").put("Addr_name", "").put("ID", phone);
		users.put(phone, user);
		return user;
	}

	String phoneOf(String token) {
		return token == null ? null : tokens.get(token);
	}

	private JSONObject login(CloudServer.Call call) throws Exception {
		String phone = call.p().optString("account");
		if (phone.isEmpty() || call.p().optString("password").isEmpty())
			throw new CloudServer.Refused(1, "请输入账号和密码");
		JSONObject user = users.get(phone);
		if (user == null || !user.getString("password").equals(call.p().optString("password")))
			throw new CloudServer.Refused(1, "用户名或密码错误");
		String token = UUID.randomUUID().toString();
		tokens.put(token, phone);
		return new JSONObject().put("token", token).put("userprofile", user);
	}

	private static byte[] picture(Color color) throws Exception {
		BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++)
			for (int y = 0; y < 32; y++)
				image.setRGB(x, y, color.getRGB());
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bos);
		return bos.toByteArray();
	}
}
