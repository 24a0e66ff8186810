// Stand-in for Amplitude's instance registry: one client per instance name.
package com.amplitude.api;

import java.util.HashMap;
import java.util.Map;

public class Amplitude {
	private static final Map<String, AmplitudeClient> instances = new HashMap<String, AmplitudeClient>();

	/** The default instance. */
	public static AmplitudeClient getInstance() {
		return getInstance("$default_instance");
	}

	/** The instance of that name. */
	public static synchronized AmplitudeClient getInstance(String instanceName) {
		AmplitudeClient instance = instances.get(instanceName);
		if (instance == null) {
			instance = new AmplitudeClient(instanceName);
			instances.put(instanceName, instance);
		}
		return instance;
	}
}
