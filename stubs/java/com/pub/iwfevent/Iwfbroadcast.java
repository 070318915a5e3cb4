// Stand-in for the outside Wi-Fi event library (not its code): a receiver of Android's Wi-Fi
// broadcasts that passes them to the handlers in ehList.
package com.pub.iwfevent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes scan results, connection changes, authentication errors and Wi-Fi on/off to every
 * handler in ehList (on the main thread). WifiAdmin registers it.
 */
public class Iwfbroadcast extends BroadcastReceiver {

	public interface EventHandler {
		/** The connection state changed. */
		void handleConnectChange();

		/** New scan results are available. */
		void scanResultsAvailable();

		/** A password was refused. */
		void handleErrAuthen();

		/** Wi-Fi was switched on or off. */
		void wifiStatusNotification();
	}

	public static List<EventHandler> ehList = new ArrayList<EventHandler>();

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// A copy, since handlers may clear the list.
		List<EventHandler> handlers = new ArrayList<EventHandler>(ehList);
		for (EventHandler h : handlers) {
			if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
				h.scanResultsAvailable();
			} else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
				h.handleConnectChange();
			} else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
				if (intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1) == WifiManager.ERROR_AUTHENTICATING)
					h.handleErrAuthen();
			} else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
				h.wifiStatusNotification();
			}
		}
	}
}
