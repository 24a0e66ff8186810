package com.zaldelix.zframework;

import java.util.HashMap;
import java.util.Map;

/**
 * The Java objects that native code looks up by name.
 */
public class ZJNIManager {
	private final Map<String, Object> objects = new HashMap<String, Object>();

	public synchronized void put(String name, Object object) {
		objects.put(name, object);
	}

	public synchronized Object get(String name) {
		return objects.get(name);
	}
}
