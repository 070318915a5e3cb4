/*
 * One Session is created when the class loads. Its synchronized methods guard a single HashMap, so
 * a value put by one screen stays readable from any thread until it is removed or overwritten.
 */
package com.obletia.icongo.android.util;

import java.util.HashMap;
import java.util.Map;

/**
 * One process-wide map the screens use to pass values to each other.
 */
public class Session {

	private static final Session session = new Session();

	private final Map<String, Object> map = new HashMap<String, Object>();

	private Session() {
	}

	public static Session getSession() {
		return session;
	}

	public synchronized void put(String key, Object value) {
		// A null value is stored as is, and get then returns null just as for an absent key.
		map.put(key, value);
	}

	/** null when the key is absent. */
	public synchronized Object get(String key) {
		return map.get(key);
	}

	public synchronized void remove(String key) {
		map.remove(key);
	}
}
