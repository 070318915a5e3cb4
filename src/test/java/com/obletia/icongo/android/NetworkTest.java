/*
 * Runs NetworkActivity's aircon Wi-Fi setup against a WifiModule server and Robolectric's shadow
 * WifiManager, with the phone's scan seeded in startModule. Each test picks a router from the scan
 * list and starts the setting. follow() then plays the phone's part: whenever the app enables a
 * network not yet joined, it reports a completed connection to that network and broadcasts the
 * change. The joined field carries that network id across follow() calls in one test. The module's
 * recorded network and command show what the app sent, and leave() closes the screen before the
 * module stops.
 */
package com.obletia.icongo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Pair;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obletia.icongo.android.controller.activity.LoginPageActivity;
import com.obletia.icongo.android.controller.activity.MainNavActivity;
import com.obletia.icongo.android.controller.activity.NetworkActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import stub.module.WifiModule;

/**
 * Wi-Fi setup of a new aircon: NetworkActivity with the phone's Wi-Fi played through
 * ShadowWifiManager and the aircon's Wi-Fi module stand-in on loopback.
 */
public class NetworkTest extends AppTestBase {

	/**
	 * Started fresh for each test; networks is the list it reports to the app, while network and
	 * command hold what the app sent, and network stays null until a router arrives.
	 */
	WifiModule module;
	WifiManager wifi;
	NetworkActivity net;
	/**
	 * Id of the network follow() last joined; -1 matches no id, so the first network the app
	 * enables is always joined. At the success dialog it names the router's configuration, whose
	 * key the first test checks.
	 */
	int joined = -1;

	@Before
	public void startModule() throws Exception {
		// The module's own scan holds the same router as the phone's first result: same name,
		// BSSID and -45 level, and channel 6 is 2437 MHz.
		module = WifiModule.start(0, new JSONArray("[[\"王家的WiFi\",\"00:11:22:33:44:55\",\"wpa2\",6,-45]]"));
		// The app finds the module through the "module" entry of the "settings" preferences;
		// commit() writes synchronously, so the entry is there before any screen starts.
		app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("module", module.address()).commit();
		wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// A WPA2 router at position 0, an open one at position 1, and the icongo_ one; the tests
		// expect the first two in lvAPlist and one row in lvAPlist_iconcgo.
		shadowOf(wifi).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("王家的WiFi", "00:11:22:33:44:55", "[WPA2-PSK-CCMP]", -45, 2437),
				ShadowScanResult.newInstance("Open", "00:11:22:33:44:66", "[ESS]", -60, 2412),
				ShadowScanResult.newInstance("icongo_AC0001", "00:11:22:33:44:77", "[ESS]", -40, 2462)));
	}

	@After
	public void leave() {
		if (net != null)
			net.onTopBarReturnClick(null);
		module.stop();
	}

	@Test
	public void routerAndPasswordReachModuleFromLauncher() throws Exception {
		LoginPageActivity login = start(LoginPageActivity.class, null);
		login.onNetworkClick(null);
		net = next(login, NetworkActivity.class);
		// The scan list fills asynchronously, so rows are clicked only once both routers are
		// shown.
		waitFor(() -> list(R.id.lvAPlist).getCount() == 2);
		assertEquals(1, list(R.id.lvAPlist_iconcgo).getCount());
		list(R.id.lvAPlist).performItemClick(null, 0, 0);
		assertEquals("请输入路由[王家的WiFi]的密码", text(R.id.tv_password));
		type(net, R.id.et_password, "wang8888");
		click(net, R.id.tv_try);
		// Only when the success dialog shows has the module received both the router and the
		// reboot command.
		follow(() -> success() != null);
		assertEquals("王家的WiFi", module.network.getString("ssid"));
		assertEquals("wang8888", module.network.getString("passphrase"));
		assertEquals("reboot", module.command);
		// WifiConfiguration keeps a WPA passphrase in double quotes, so the phone's own router
		// entry carries the typed password quoted.
		assertEquals("\"wang8888\"", shadowOf(wifi).getWifiConfiguration(joined).preSharedKey);
		success().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(net::isFinishing);
		// Without the "nav" extra the screen just finishes; with it, as the next test shows,
		// MainNavActivity follows.
		assertNull(shadowOf(net).getNextStartedActivity());
	}

	@Test
	public void openRouterGoesWithoutPasswordAndNavOpensMainScreen() throws Exception {
		login("13800138000", "123456");
		net = start(NetworkActivity.class, new Intent(app, NetworkActivity.class).putExtra("nav", true));
		waitFor(() -> list(R.id.lvAPlist).getCount() == 2);
		list(R.id.lvAPlist).performItemClick(null, 1, 0);
		click(net, R.id.tv_try);
		// Read before follow() joins anything: the network the app enabled last is already the
		// chosen open router, set up with KeyMgmt.NONE and no pre-shared key.
		WifiConfiguration router = shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first);
		assertEquals("\"Open\"", router.SSID);
		assertTrue(router.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
		assertNull(router.preSharedKey);
		follow(() -> success() != null);
		assertEquals("Open", module.network.getString("ssid"));
		assertEquals("", module.network.getString("passphrase"));
		assertEquals("reboot", module.command);
		success().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(net::isFinishing);
		next(net, MainNavActivity.class);
	}

	@Test
	public void emptyPhoneScanEmptiesListsAndHidesStart() {
		net = start(NetworkActivity.class, new Intent(app, NetworkActivity.class));
		waitFor(() -> list(R.id.lvAPlist).getCount() == 2);
		// Refresh asks for a new scan, and the broadcast hands the now empty results to the
		// screen.
		shadowOf(wifi).setScanResults(Collections.emptyList());
		net.onTopBarReflashClick(null);
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		waitFor(() -> list(R.id.lvAPlist).getCount() == 0);
		assertEquals(0, list(R.id.lvAPlist_iconcgo).getCount());
		assertEquals(View.GONE, net.findViewById(R.id.tv_try).getVisibility());
	}

	@Test
	public void moduleSeeingNoNetworksIsStillSentRouter() throws Exception {
		module.networks = new JSONArray();
		startSetting();
		follow(() -> module.network != null);
		assertEquals("王家的WiFi", module.network.getString("ssid"));
	}

	@Test
	public void moduleNotSeeingRouterTellsNoOtherSignal() throws Exception {
		module.networks = new JSONArray("[[\"Other\",\"00:11:22:33:44:88\",\"wpa2\",1,-70]]");
		startSetting();
		follow(() -> text(R.id.tv_log).startsWith("获取wifi列表成功"));
		assertEquals("获取wifi列表成功 未找到王家的WiFi", text(R.id.tv_log));
	}

	@Test
	public void moduleNeverListingEndsWithFailure() throws Exception {
		// Stopped before the setting starts, so listing can never succeed; the wait allows 60 s,
		// twice the default, for the screen to give up.
		module.stop();
		startSetting();
		follow(() -> net.findViewById(R.id.tv_try).getVisibility() == View.VISIBLE, 60000);
		assertEquals("获取wifi列表失败", text(R.id.tv_log));
		assertEquals(View.GONE, net.findViewById(R.id.prb_setting).getVisibility());
	}

	@Test
	public void moduleNotAnsweringEndsWithoutSuccess() throws Exception {
		startSetting();
		follow(() -> text(R.id.tv_log).startsWith("获取wifi列表成功"));
		// Stopped once the list has arrived: the router never reaches the module, the log ends on
		// the reboot step and no success dialog shows.
		module.stop();
		follow(() -> net.findViewById(R.id.tv_try).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, net.findViewById(R.id.prb_setting).getVisibility());
		assertEquals("reboot ret", text(R.id.tv_log));
		assertNull(module.network);
		assertNull(success());
	}

	/** Opens the screen, picks the router, types its password and starts. */
	private void startSetting() {
		net = start(NetworkActivity.class, new Intent(app, NetworkActivity.class));
		waitFor(() -> list(R.id.lvAPlist).getCount() == 2);
		list(R.id.lvAPlist).performItemClick(null, 0, 0);
		type(net, R.id.et_password, "secret123");
		click(net, R.id.tv_try);
	}

	/**
	 * Plays the phone's Wi-Fi until the condition holds (30 s at most, or the given ms): joins the
	 * network the app enabled last and tells of the new connection.
	 */
	private void follow(BooleanSupplier until) throws InterruptedException {
		follow(until, 30000);
	}

	private void follow(BooleanSupplier until, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!until.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Pair<Integer, Boolean> last = shadowOf(wifi).getLastEnabledNetwork();
			if (last != null && last.first != joined) {
				joined = last.first;
				WifiInfo info = ShadowWifiInfo.newInstance();
				// Configurations store the SSID in double quotes while WifiInfo reports it bare,
				// so the quotes are stripped.
				shadowOf(info).setSSID(shadowOf(wifi).getWifiConfiguration(joined).SSID.replace("\"", ""));
				shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
				shadowOf(wifi).setConnectionInfo(info);
				// The app also sees an active, connected Wi-Fi network before
				// NETWORK_STATE_CHANGED_ACTION tells it to look.
				shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
						ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
				app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
			}
			waitFor(() -> true);
			// The pause between checks gives the module and the app's background work time to
			// answer.
			Thread.sleep(20);
		}
	}

	private AlertDialog success() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Only the latest dialog counts, and only when its message is the exact success text; any
		// other dialog reads as no success yet.
		return d != null && "恭喜您，空调连网设置成功".equals(shadowOf(d).getMessage().toString()) ? d : null;
	}

	private ListView list(int id) {
		return (ListView) net.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) net.findViewById(id)).getText().toString();
	}
}
