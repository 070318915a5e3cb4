// Stand-in for the outside Wi-Fi helper library (not its code): only the callback interface the
// app implements; nothing in the app starts a discovery.
package com.pub.wfmg;

/** Multicast discovery of devices on the local network. */
public class MulticastDiscover {

	/** Told the address of a device that answered. */
	public interface MulticastEventHandler {
		void onMulticastResultAvailable(String msg);
	}
}
