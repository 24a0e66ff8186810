// Stand-in for Amplitude's instance registry: one client per instance name.
package x;

import java.util.HashMap;
import java.util.Map;

public class a_2 {
	private static final Map<String, f> instances = new HashMap<String, f>();

	/** The default instance. */
	public static f a() {
		return b("$default_instance");
	}

	/** The instance of that name. */
	public static synchronized f b(String instanceName) {
		f instance = instances.get(instanceName);
		if (instance == null) {
			instance = new f(instanceName);
			instances.put(instanceName, instance);
		}
		return instance;
	}
}
