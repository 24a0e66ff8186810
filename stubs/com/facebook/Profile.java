// Stand-in for the Facebook SDK's profile: the signed-in local user's, told to the profile trackers when it changes.
package com.facebook;

public class Profile {
	private static Profile current;
	private final String id;
	private final String name;

	public Profile(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public static synchronized Profile getCurrentProfile() {
		return current;
	}

	public static void setCurrentProfile(Profile profile) {
		Profile old;
		synchronized (Profile.class) {
			old = current;
			current = profile;
		}
		ProfileTracker.changed(old, profile);
	}

	/** The user id. */
	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
