/*
 * A plain value object for one slot on the payment wall, which Jackson builds through
 * PaymentWallSlotBuilder rather than this constructor. There are no setters, so the fields stay as
 * the constructor set them. The two list fields are the exception: they are mutable through the
 * references returned by the getters. equals, hashCode and toString all cover the same eight
 * fields, with null-safe handling for every object field. That keeps equal slots hashing alike.
 */
package com.dormevo.api;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.dormevo.api.builder.PaymentWallSlotBuilder;

import java.io.Serializable;
import java.util.List;

/**
 * Represents a slot in the payment wall.
 */
@JsonDeserialize(builder = PaymentWallSlotBuilder.class)
public class PaymentWallSlot implements Serializable {
  private int displayPosition;
  private PaymentWallSlotLabels labels;
  private Merchandise merchandise;
  private boolean defaultSlot;
  /**
   * Only the constructor parameter and getter are deprecated; this entry still takes part in
   * equals, hashCode and toString.
   */
  private MarketCatalogEntry marketCatalogEntry;
  private List<VirtualCurrencyMerchandise> adjustmentVirtualCurrencyMerchandise;
  private List<InGameItemMerchandise> adjustmentInGameItemMerchandise;
  private String originalPriceSku;

  /**
   * Each argument is stored as passed, with no null checks and no defensive copies, so any object
   * field may be null.
   */
  public PaymentWallSlot(int displayPosition, PaymentWallSlotLabels labels, Merchandise merchandise, boolean defaultSlot, @Deprecated MarketCatalogEntry marketCatalogEntry, List<VirtualCurrencyMerchandise> adjustmentVirtualCurrencyMerchandise, List<InGameItemMerchandise> adjustmentInGameItemMerchandise, String originalPriceSku) {
    this.displayPosition = displayPosition;
    this.labels = labels;
    this.merchandise = merchandise;
    this.defaultSlot = defaultSlot;
    this.marketCatalogEntry = marketCatalogEntry;
    this.adjustmentVirtualCurrencyMerchandise = adjustmentVirtualCurrencyMerchandise;
    this.adjustmentInGameItemMerchandise = adjustmentInGameItemMerchandise;
    this.originalPriceSku = originalPriceSku;
  }

  /**
   * The display position of this slot.
   * @return displayPosition
   */
  public int getDisplayPosition() {
    return displayPosition;
  }

  public PaymentWallSlotLabels getLabels() {
    return labels;
  }

  /**
   * The /Merchandise/ that the slot represents.
   * @return merchandise
   */
  public Merchandise getMerchandise() {
    return merchandise;
  }

  /**
   * Whether this is the default slot.
   * @return defaultSlot
   */
  public boolean isDefaultSlot() {
    return defaultSlot;
  }

  /**
   * The associated /Market Catalog Entry/.
   * @return marketCatalogEntry
   */
  @Deprecated
  public MarketCatalogEntry getMarketCatalogEntry() {
    return marketCatalogEntry;
  }

  /**
   * The virtual currency adjustments of this slot.
   * @return adjustmentVirtualCurrencyMerchandise
   */
  public List<VirtualCurrencyMerchandise> getAdjustmentVirtualCurrencyMerchandise() {
    // Returns the stored list itself, so a caller that changes it also changes this slot's
    // equality and hash.
    return adjustmentVirtualCurrencyMerchandise;
  }

  /**
   * The in-game item adjustments of this slot.
   * @return adjustmentInGameItemMerchandise
   */
  public List<InGameItemMerchandise> getAdjustmentInGameItemMerchandise() {
    return adjustmentInGameItemMerchandise;
  }

  public String getOriginalPriceSku() {
    return originalPriceSku;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Uses instanceof rather than a class check, so an instance of a subclass can compare equal to
    // a PaymentWallSlot.
    if (!(o instanceof PaymentWallSlot)) return false;

    PaymentWallSlot that = (PaymentWallSlot) o;

    // The primitive fields are compared first. Each object field then follows one pattern: two
    // nulls match, one null mismatches, and otherwise the field's equals decides.
    if (defaultSlot != that.defaultSlot) return false;
    if (displayPosition != that.displayPosition) return false;
    // The adjustment lists compare element by element and in order, per the List equals contract.
    if (adjustmentInGameItemMerchandise != null ? !adjustmentInGameItemMerchandise.equals(that.adjustmentInGameItemMerchandise) : that.adjustmentInGameItemMerchandise != null)
      return false;
    if (adjustmentVirtualCurrencyMerchandise != null ? !adjustmentVirtualCurrencyMerchandise.equals(that.adjustmentVirtualCurrencyMerchandise) : that.adjustmentVirtualCurrencyMerchandise != null)
      return false;
    if (labels != null ? !labels.equals(that.labels) : that.labels != null) return false;
    if (marketCatalogEntry != null ? !marketCatalogEntry.equals(that.marketCatalogEntry) : that.marketCatalogEntry != null)
      return false;
    if (merchandise != null ? !merchandise.equals(that.merchandise) : that.merchandise != null) return false;
    if (originalPriceSku != null ? !originalPriceSku.equals(that.originalPriceSku) : that.originalPriceSku != null)
      return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Folds the fields in order with multiplier 31, where a null counts as 0 and defaultSlot as 1
    // or 0. For example, displayPosition 2, defaultSlot true and all else null runs 2, 62, 1922,
    // 59583, 1847073, 57259263, 1775037153, then wraps on overflow to -808423105.
    int result = displayPosition;
    result = 31 * result + (labels != null ? labels.hashCode() : 0);
    result = 31 * result + (merchandise != null ? merchandise.hashCode() : 0);
    result = 31 * result + (defaultSlot ? 1 : 0);
    result = 31 * result + (marketCatalogEntry != null ? marketCatalogEntry.hashCode() : 0);
    result = 31 * result + (adjustmentVirtualCurrencyMerchandise != null ? adjustmentVirtualCurrencyMerchandise.hashCode() : 0);
    result = 31 * result + (adjustmentInGameItemMerchandise != null ? adjustmentInGameItemMerchandise.hashCode() : 0);
    result = 31 * result + (originalPriceSku != null ? originalPriceSku.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    // Nested objects print via their own toString, and null fields print as "null".
    return "PaymentWallSlot{" +
        "displayPosition=" + displayPosition +
        ", labels=" + labels +
        ", merchandise=" + merchandise +
        ", defaultSlot=" + defaultSlot +
        ", marketCatalogEntry=" + marketCatalogEntry +
        ", adjustmentVirtualCurrencyMerchandise=" + adjustmentVirtualCurrencyMerchandise +
        ", adjustmentInGameItemMerchandise=" + adjustmentInGameItemMerchandise +
        ", originalPriceSku=" + originalPriceSku +
        '}';
  }
}
