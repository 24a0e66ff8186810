package com.dormevo.api;

/**
 * Callbacks of the purchase flow.
 *
 * @see PurchaseError
 * @see Purchase
 * @see com.dormevo.api.PaymentWallAd
 */
public interface PurchaseListener {

  /**
   * Called when the payment wall details are received.
   *
   * @param paymentWallDetails PaymentWallDetails of the PaymentWallAd.
   */
  public void onDetailsReceived(PaymentWallDetails paymentWallDetails);

  /**
   * The purchase was consumed.
   *
   * @param purchase The consumed purchase.
   */
  public void onPurchaseConsumed(final Purchase purchase);

  /**
   * There was an error consuming the purchase.
   *
   * @param purchase The purchase that could not be consumed.
   */
  public void onPurchaseConsumedFailed(final Purchase purchase, final PurchaseError error);

  /**
   * The purchase could not be completed.
   *
   * @param purchaseError Error describing the problem.
   */
  public void onPurchaseError(PurchaseError purchaseError);

  /**
   * The purchase was successful.
   *
   * @param purchase The purchase.
   * @param googlePurchase The google purchase data.
   * @param googleSignature The google purchase signature.
   */
  public void onPurchaseSucceeded(Purchase purchase, String googlePurchase, String googleSignature);

  /**
   * Purchases are unavailable.
   *
   * @param purchaseError Error describing the problem.
   */
  public void onPurchasesUnavailable(PurchaseError purchaseError);

  /**
   * There was a validation error for the purchase.
   *
   * @param error The error that occured.
   * @param purchaseData Data of the purchase.
   * @param signature Signature of the purchase data.
   */
  public void onValidationError(PurchaseError error, String purchaseData, String signature);


  /**
   * The User canceled the purchase.
   */
  void onUserCanceled();
}
