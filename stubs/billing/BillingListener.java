// Stand-in for the Google Play Billing library's connection listener: the setup and disconnect callbacks.
package billing;

import com.android.billingclient.api.BillingResult;

public interface BillingListener {
	void onBillingSetupFinished(BillingResult result);

	void onBillingServiceDisconnected();
}
