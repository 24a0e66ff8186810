package com.dormevo.api;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.dormevo.api.builder.PurchaseBuilder;

import java.io.Serializable;
import java.util.List;

/**
 * A purchase made through the payment wall, with its merchandise, adjustments and store receipt details.
 */
@JsonDeserialize(builder = PurchaseBuilder.class)
public class Purchase implements Serializable {
  private PurchaseId purchaseId;
  private Merchandise purchasedMerchandise;
  /**
   * Boxed Integer, so the quantity may be null, unlike an int.
   */
  private Integer purchasedMerchandiseQty;
  private List<VirtualCurrencyMerchandise> virtualCurrencyAdjustments;
  private List<InGameItemMerchandise> inGameItemAdjustments;


  private String googlePurchase;
  private String googleSignature;
  private String appleReceipt;
  /**
   * Boxed, so a missing price tier stays null.
   */
  private Integer applePriceTier;

  public Purchase(PurchaseId purchaseId, Merchandise purchasedMerchandise, Integer purchasedMerchandiseQty, List<VirtualCurrencyMerchandise> virtualCurrencyAdjustments, List<InGameItemMerchandise> inGameItemAdjustments, String googlePurchase, String googleSignature, String appleReceipt, Integer applePriceTier) {
    this.purchaseId = purchaseId;
    this.purchasedMerchandise = purchasedMerchandise;
    this.purchasedMerchandiseQty = purchasedMerchandiseQty;
    this.virtualCurrencyAdjustments = virtualCurrencyAdjustments;
    this.inGameItemAdjustments = inGameItemAdjustments;
    this.googlePurchase = googlePurchase;
    this.googleSignature = googleSignature;
    this.appleReceipt = appleReceipt;
    this.applePriceTier = applePriceTier;
  }

  /**
   * The id of this purchase.
   *
   * @return See description
   */
  public PurchaseId getPurchaseId() {
    return purchaseId;
  }

  /**
   * The Merchandise that was purchased.
   *
   * @return See description
   */
  public Merchandise getPurchasedMerchandise() {
    return purchasedMerchandise;
  }

  /**
   * Quantity of Merchandise purchased.
   * @return See description
   */
  public Integer getPurchasedMerchandiseQty() {
    return purchasedMerchandiseQty;
  }

  /**
   * The virtual currency adjustments of this purchase.
   *
   * @return See description
   */
  public List<VirtualCurrencyMerchandise> getVirtualCurrencyMerchandiseAdjustments() {
    return virtualCurrencyAdjustments;
  }

  /**
   * The in-game item adjustments of this purchase.
   *
   * @return See description
   */
  public List<InGameItemMerchandise> getInGameItemMerchandiseAdjustments() {
    return inGameItemAdjustments;
  }

  /**
   * The Google purchase data.
   *
   * @return See description
   */
  public String getGooglePurchase() {
    return googlePurchase;
  }

  /**
   * The Google signature for the associated purchase.
   *
   * @return See description
   */
  public String getGoogleSignature() {
    return googleSignature;
  }

  /**
   * The Apple receipt.
   *
   * @return See description
   */
  public String getAppleReceipt() {
    return appleReceipt;
  }

  /**
   * The Apple price tier.
   *
   * @return See description
   */
  public Integer getApplePriceTier() {
    return applePriceTier;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    // getClass rather than instanceof, so a subclass instance never equals a plain Purchase.
    if (o == null || getClass() != o.getClass())
      return false;

    Purchase purchase = (Purchase) o;

    // Only purchaseId is compared. Two purchases with the same id are equal even if their receipts
    // differ, and two null ids are equal to each other.
    return !(purchaseId != null ? !purchaseId.equals(purchase.purchaseId) : purchase.purchaseId != null);
  }

  @Override
  public int hashCode() {
    // Matches equals by hashing purchaseId alone; a null id hashes to 0.
    return purchaseId != null ? purchaseId.hashCode() : 0;
  }

  @Override
  public String toString() {
    // purchasedMerchandiseQty and applePriceTier are not printed.
    return "Purchase{" + "purchaseId=" + purchaseId + ", purchasedMerchandise=" + purchasedMerchandise + ", virtualCurrencyAdjustments=" + virtualCurrencyAdjustments + ", inGameItemAdjustments=" + inGameItemAdjustments + ", googlePurchase='" + googlePurchase + '\'' + ", googleSignature='" + googleSignature + '\'' + ", appleReceipt='" + appleReceipt + '\'' + '}';
  }
}
