// Stand-in for the Adjust SDK's attribution.
package com.adjust.sdk;

/**
 * Only two fields; Adjust's attribution has more.
 */
public class AdjustAttribution {
	public final String trackerName;
	public final String network;

	public AdjustAttribution(String trackerName, String network) {
		this.trackerName = trackerName;
		this.network = network;
	}

	@Override
	public String toString() {
		return "tracker " + trackerName + " network " + network;
	}
}
