package stub.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Stand-in for the cloud service the app talks to (not the real service): an HTTP server on
 * 127.0.0.1 that keeps everything in memory. It speaks the app's wire: POST /api?cmd=N with a JSON
 * body, either the screen's own request or {"cmd","token","parameter"}; every reply carries the
 * outcome both nested ("result": {cmd, code, errmsg}) and flat (cmd, code, errmsg).
 * Start on its own: java stub.cloud.CloudServer PORT
 */
public class CloudServer {

	public interface Command {
		JSONObject run(Call call) throws Exception;
	}

	/** One request: its command, its parameter and the account its token belongs to. */
	public static class Call {
		public final int cmd;
		public final JSONObject body;
		public final Object param;
		final String phone;

		Call(int cmd, JSONObject body, String phone) {
			this.cmd = cmd;
			this.body = body;
			this.param = body.has("parameter") ? body.opt("parameter") : body;
			this.phone = phone;
		}

		/** The parameter as an object; an empty one when it is not. */
		public JSONObject p() {
			return param instanceof JSONObject ? (JSONObject) param : new JSONObject();
		}

		/** The logged-in account's phone; a call without a valid token is refused. */
		public String user() {
			if (phone == null)
				throw new Refused(2, "请先登录");
			return phone;
		}
	}

	/** Thrown by a command to answer with a code other than 0. */
	public static class Refused extends RuntimeException {
		final int code;

		public Refused(int code, String errmsg) {
			super(errmsg);
			this.code = code;
		}
	}

	private final HttpServer http;
	private final Map<Integer, Command> commands = new HashMap<Integer, Command>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	public final Accounts accounts = new Accounts(this);
	public final Aircons aircons = new Aircons(this);
	public final LeaveWords leaveWords = new LeaveWords(this);
	public final Registration registration = new Registration(this);
	public final Timers timers = new Timers(this);
	public final Control control = new Control(this);
	public final Manage manage = new Manage(this);
	public final Services services = new Services(this);
	public final Sleep sleep = new Sleep(this);

	private CloudServer(int port) throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/api", this::api);
		http.createContext("/files/", this::file);
		http.setExecutor(Executors.newCachedThreadPool());
		accounts.register();
		aircons.register();
		leaveWords.register();
		registration.register();
		timers.register();
		control.register();
		manage.register();
		services.register();
		sleep.register();
		http.start();
	}

	public static CloudServer start(int port) throws Exception {
		return new CloudServer(port);
	}

	public static void main(String[] args) throws Exception {
		CloudServer server = start(Integer.parseInt(args[0]));
		System.out.println("cloud stand-in on " + server.url() + " (account 13800138000, password 123456)");
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public void on(int cmd, Command command) {
		commands.put(cmd, command);
	}

	/** Serves bytes under /files/NAME and gives their address. */
	public String serve(String name, byte[] data) {
		files.put(name, data);
		return url() + "/files/" + name;
	}

	/** A reply with the outcome both nested and flat. */
	public static JSONObject reply(int cmd, int code, String errmsg) throws Exception {
		JSONObject result = new JSONObject().put("cmd", cmd).put("code", code).put("errmsg", errmsg);
		return new JSONObject().put("result", result).put("cmd", cmd).put("code", code).put("errmsg", errmsg);
	}

	private void api(HttpExchange ex) {
		JSONObject out;
		int cmd = 0;
		try {
			cmd = Integer.parseInt(ex.getRequestURI().getQuery().replace("cmd=", ""));
			JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
			String token = ex.getRequestHeaders().getFirst("token");
			if (token == null)
				token = body.optString("token", null);
			Call call = new Call(cmd, body, accounts.phoneOf(token));
			Command command = commands.get(cmd);
			if (command == null)
				throw new Refused(1, "未知命令 " + cmd);
			synchronized (this) {
				out = command.run(call);
			}
			JSONObject ok = reply(cmd, 0, "");
			for (String key : new String[] { "result", "cmd", "code", "errmsg" }) {
				if (!out.has(key))
					out.put(key, ok.get(key));
			}
		} catch (Refused r) {
			out = replyQuietly(cmd, r.code, r.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			out = replyQuietly(cmd, 99, "服务器错误: " + e);
		}
		send(ex, 200, out.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	private static JSONObject replyQuietly(int cmd, int code, String errmsg) {
		try {
			return reply(cmd, code, errmsg);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private void file(HttpExchange ex) {
		byte[] data = files.get(ex.getRequestURI().getPath().substring("/files/".length()));
		send(ex, data == null ? 404 : 200, data == null ? new byte[0] : data);
	}

	private static void send(HttpExchange ex, int status, byte[] data) {
		try {
			ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
			OutputStream os = ex.getResponseBody();
			os.write(data);
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
