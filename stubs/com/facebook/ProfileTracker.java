// Stand-in for the Facebook SDK's profile tracker: tracks from its creation until it is stopped.
package com.facebook;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ProfileTracker {
	private static final List<ProfileTracker> trackers = new CopyOnWriteArrayList<ProfileTracker>();

	protected ProfileTracker() {
		trackers.add(this);
	}

	protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

	/** Stops tracking. */
	public void stopTracking() {
		trackers.remove(this);
	}

	static void changed(Profile oldProfile, Profile currentProfile) {
		for (ProfileTracker tracker : trackers) {
			tracker.onCurrentProfileChanged(oldProfile, currentProfile);
		}
	}
}
