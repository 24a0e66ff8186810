package com.dormevo.api;

import android.app.Activity;
import android.content.Intent;

public interface PurchaseService {
  /**
   * This method is used to start off a purchase attempt for a specific sku.
   * @param sku The specific sku.
   */
  void startPurchaseFlow(PaymentWallAd ad, PurchaseListener listener, String sku);

  /**
   * Use this method to retry the purchase flow.
   */
  void retryPurchaseFlow();

  /**
   * Use this method to stop the purchase flow.
   */
  void stopPurchaseFlow();

  void purchase(Activity activity, PaymentWallSlot paymentWallSlot, int requestCode, String userIdLabel);

  void handlePurchaseResult(int requestCode, Intent data);

  void consumePurchase(Purchase purchase);

  /**
   * Takes raw data and signature instead of a Purchase, matching the arguments of
   * onValidationError.
   */
  void consumeInvalidPurchase(String purchaseData, String signature);

  /**
   * Overload of startPurchaseFlow that takes no sku.
   */
  void startPurchaseFlow(PaymentWallAd ad, PurchaseListener listener);
}
