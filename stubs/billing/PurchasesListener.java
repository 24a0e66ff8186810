// Stand-in for the Google Play Billing library's listener of purchase updates.
package billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface PurchasesListener {
	void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
