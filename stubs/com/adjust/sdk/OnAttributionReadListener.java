// Stand-in for the Adjust SDK's attribution listener.
package com.adjust.sdk;

public interface OnAttributionReadListener {
	void onAttributionRead(AdjustAttribution attribution);
}
