// Stand-in for the air conditioner's Wi-Fi module (a device, not its firmware): an HTTP server on
// 127.0.0.1 answering the app's /sys/scan, /sys/network and /sys/command. Start: java stub.module.WifiModule PORT SSID...
package stub.module;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers /sys/scan with the networks it is given ([ssid, mac, security, channel, rssi] each),
 * keeps what /sys/network sends and the command /sys/command sends, and lists the paths answered.
 */
public class WifiModule {

	private final HttpServer http;
	public volatile JSONArray networks;
	/** The last body of /sys/network and the last command; null until sent. */
	public volatile JSONObject network;
	public volatile String command;
	public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	private WifiModule(int port, JSONArray networks) throws Exception {
		this.networks = networks;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/sys/", this::sys);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
	}

	public static WifiModule start(int port, JSONArray networks) throws Exception {
		return new WifiModule(port, networks);
	}

	public static void main(String[] args) throws Exception {
		JSONArray networks = new JSONArray();
		for (int i = 1; i < args.length; i++)
			networks.put(new JSONArray().put(args[i]).put("00:00:00:00:00:0" + i).put("wpa2").put(6).put(-50));
		WifiModule module = start(Integer.parseInt(args[0]), networks);
		System.out.println("Wi-Fi module stand-in on " + module.address() + " (the app's \"module\" setting)");
	}

	/** host:port, as the app's "module" setting takes it. */
	public String address() {
		return "127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private void sys(HttpExchange ex) {
		String path = ex.getRequestURI().getPath();
		try {
			String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
			System.out.println("module: " + ex.getRequestMethod() + " " + path + " " + body);
			JSONObject out = new JSONObject();
			if (path.equals("/sys/scan"))
				out.put("networks", networks).put("version", "stand-in");
			else if (path.equals("/sys/network"))
				network = new JSONObject(body);
			else if (path.equals("/sys/command"))
				command = new JSONObject(body).getString("command");
			byte[] data = out.put("status", 200).toString().getBytes("UTF-8");
			ex.sendResponseHeaders(200, data.length);
			OutputStream os = ex.getResponseBody();
			os.write(data);
			os.close();
			calls.add(path);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
