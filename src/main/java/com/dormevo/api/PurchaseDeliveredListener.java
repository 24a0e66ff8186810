/*
 * Callbacks for a delivered purchase with its data and signature, and for consuming it succeeding
 * or failing.
 */
package com.dormevo.api;

public interface PurchaseDeliveredListener {
	public void onPurchaseDelivered(Purchase purchase, String purchaseData, String signature);

	public void onPurchaseConsumed(Purchase purchase);

	public void onPurchaseConsumedFailed(Purchase purchase, PurchaseError purchaseError);
}
