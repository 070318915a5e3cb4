// Stand-in for the outside Wi-Fi helper library (not its code): a small replacement on Android's
// WifiManager with only the members the app calls.
package com.pub.wfmg;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.pub.iwfevent.Iwfbroadcast;

/**
 * Opens Wi-Fi, scans and joins networks. One per application; making it also registers an
 * Iwfbroadcast for the Wi-Fi broadcasts, so its handlers hear of them.
 */
public class WifiAdmin {

	public enum WifiCipherType {
		WIFICIPHER_NOPASS, WIFICIPHER_WPA
	}

	private static WifiAdmin instance;

	private final Context app;
	public WifiManager mWifiManager;

	private WifiAdmin(Context context) {
		app = context.getApplicationContext();
		mWifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		app.registerReceiver(new Iwfbroadcast(), filter);
	}

	public static synchronized WifiAdmin getInstance(Context context) {
		if (instance == null || instance.app != context.getApplicationContext())
			instance = new WifiAdmin(context);
		return instance;
	}

	/** The hotspot state (13 enabled); 11 (disabled) when the platform does not tell. */
	public int getWifiApState() {
		try {
			return (Integer) mWifiManager.getClass().getMethod("getWifiApState").invoke(mWifiManager);
		} catch (Exception e) {
			return 11;
		}
	}

	public void OpenWifi() {
		if (!mWifiManager.isWifiEnabled())
			mWifiManager.setWifiEnabled(true);
	}

	public void startScan() {
		mWifiManager.startScan();
	}

	/** The current connection, read anew on every call. */
	public WifiInfo getWifiInfo() {
		return mWifiManager.getConnectionInfo();
	}

	/** Adds the network, enables it alone and reconnects; false when it could not be added or enabled. */
	public boolean Connect(String ssid, String password, WifiCipherType type) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + ssid + "\"";
		if (type == WifiCipherType.WIFICIPHER_WPA) {
			config.preSharedKey = "\"" + password + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		} else {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
		int id = mWifiManager.addNetwork(config);
		if (id == -1)
			return false;
		boolean ok = mWifiManager.enableNetwork(id, true);
		mWifiManager.reconnect();
		return ok;
	}
}
