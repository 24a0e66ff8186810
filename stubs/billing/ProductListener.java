// Stand-in for the Google Play Billing library's listener of the billing config (the store's country).
package billing;

import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingResult;

public interface ProductListener {
	void a(BillingResult result, BillingConfig config);
}
