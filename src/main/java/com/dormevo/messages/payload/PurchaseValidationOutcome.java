/*
 * Holds the result of validating one store purchase: the purchase id, the payment wall and slot it
 * came from, product details, the outcome, an exchange rate, a cents amount, the raw receipt and a
 * quantity. Instances are built through PurchaseValidationOutcomeBuilder or the full constructor,
 * and are Serializable so they can travel as message payloads. getOrderId derives the store order
 * id from the receipt according to the slot's market kind, and equality and hashing rest on the
 * purchase id alone.
 */
package com.dormevo.messages.payload;

import com.dormevo.api.GooglePlayProductDetails;
import com.dormevo.api.PaymentWallSlot;
import com.dormevo.api.PurchaseId;
import com.dormevo.messages.helpers.DefaultMapper;
import com.dormevo.messages.kinds.MarketKind;
import com.dormevo.messages.kinds.ValidationOutcome;

import java.io.Serializable;
import java.math.BigDecimal;

public class PurchaseValidationOutcome implements Serializable {
	
	private PurchaseId      purchaseId;
	
	private String          paymentWallId;
	private PaymentWallSlot slot;
	private GooglePlayProductDetails  	 skuDetails;
	private ValidationOutcome  outcome;
	private BigDecimal         purchaseFxPerUsd;
	private Long      		   cents;
	private String             receiptData;
	private int quantity;
	
	/**
	 * The no-argument constructor leaves every reference null and quantity at 0, whereas the
	 * builder defaults quantity to 1.
	 */
	public PurchaseValidationOutcome() {
	}
	
	public PurchaseValidationOutcome(PurchaseId purchaseId, String paymentWallId, PaymentWallSlot slot, GooglePlayProductDetails skuDetails,
			ValidationOutcome outcome, BigDecimal purchaseFxPerUsd, Long cents,
			String receiptData, int quantity) {
		this.purchaseId = purchaseId;
		this.paymentWallId = paymentWallId;
		this.slot = slot;
		this.skuDetails = skuDetails;
		this.outcome = outcome;
		this.purchaseFxPerUsd = purchaseFxPerUsd;
		this.cents = cents;
		this.receiptData = receiptData;
		this.quantity = quantity;
	}


	public String getReceiptData() {
		return receiptData;
	}
	
	/**
	 * Returns null when receiptData is null, before the slot is read; otherwise the slot's catalog
	 * entry market kind picks the parser: Apple iTunes receipts are read as a single string value,
	 * and Google Play receipts are read into a GooglePurchaseReceipt whose orderId is returned.
	 * Any other kind throws a RuntimeException, so a new MarketKind needs its own case here.
	 */
	public String getOrderId() {
		if(receiptData == null) {
			return null;
		}
		MarketKind marketKind = slot.getMarketCatalogEntry().getMarketKind();
		
		switch (marketKind) {
            case APPLE_ITUNES:
            	return DefaultMapper.getInstance().readValue(this.receiptData, String.class);

            case GOOGLE_PLAY:
            	return DefaultMapper.getInstance().readValue(this.receiptData, GooglePurchaseReceipt.class).getOrderId();

            default:
            	throw new RuntimeException("Unsupported MarketKind " + marketKind);
		}
	}


	public PurchaseId getPurchaseId() {
		return purchaseId;
	}
	
	public String getPaymentWallId() {
		return paymentWallId;
	}

	public PaymentWallSlot getSlot() {
		return slot;
	}

	public ValidationOutcome getOutcome() {
		return outcome;
	}

	public GooglePlayProductDetails getSkuDetails()  {
		return skuDetails;
	}

	public BigDecimal getPurchaseFxPerUsd() {
		return purchaseFxPerUsd;
	}

	public Long getCents() {
		return cents;
	}

	public int getQuantity() {
		return quantity;
	}

	/**
	 * Two outcomes are equal when their purchaseIds are equal or both null; outcome, amounts and
	 * receipt are ignored, so a VALID and an INVALID result for the same purchase collide as set
	 * members or map keys.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		PurchaseValidationOutcome that = (PurchaseValidationOutcome) o;

		if (purchaseId != null ? !purchaseId.equals(that.purchaseId) : that.purchaseId != null)
			return false;
		

		return true;
	}

	/**
	 * Hashes only purchaseId, using 0 for null, to stay consistent with equals.
	 */
	@Override
	public int hashCode() {
		return purchaseId != null ? purchaseId.hashCode() : 0;
	}

	@Override
	public String toString() {
		return "PurchaseValidationOutcome{" +
				"purchaseId=" + purchaseId +
				", paymentWallId='" + paymentWallId +'\''+
				", slot=" + slot +
				", skuDetails=" + skuDetails +
				", outcome=" + outcome +
				", purchaseFxPerUsd=" + purchaseFxPerUsd +
				", cents=" + cents +
				", receiptData='" + receiptData + '\''+
				", quantity=" + quantity +
				'}';
	}
}
