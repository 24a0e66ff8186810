/*
 * A fluent builder for PurchaseValidationOutcome that gathers its nine values through with-methods
 * and passes them positionally to the full constructor in build. The outcome can be set directly
 * or through the VALID, INVALID and UNAUTHORIZED shortcuts. Whichever outcome setter is called
 * last wins. References that are never set stay null in the result.
 */
package com.dormevo.messages.payload.builder;

import com.dormevo.api.GooglePlayProductDetails;
import com.dormevo.api.PaymentWallSlot;
import com.dormevo.api.PurchaseId;
import com.dormevo.messages.kinds.ValidationOutcome;
import com.dormevo.messages.payload.PurchaseValidationOutcome;

import java.math.BigDecimal;

public class PurchaseValidationOutcomeBuilder {
    private PurchaseId purchaseId;
    private String paymentWallId;
    private PaymentWallSlot slot;
    private GooglePlayProductDetails skuDetails;
    private ValidationOutcome outcome;
    private BigDecimal purchaseFxPerUsd;
    private Long cents;
    private String receiptData;
    /**
     * Defaults to 1, so a built outcome describes a single unit unless withQuantity is called; the
     * no-argument PurchaseValidationOutcome constructor would give 0 instead.
     */
    private int quantity = 1;

    public PurchaseValidationOutcomeBuilder() {}

    public PurchaseValidationOutcomeBuilder withValidationOutcome(ValidationOutcome outcome) {
        this.outcome = outcome;
        return this;
    }

    public PurchaseValidationOutcomeBuilder withReceiptData(String receiptData) {
        this.receiptData = receiptData;
        return this;
    }

    /**
     * These three shortcuts and withValidationOutcome all write the same field, so for example
     * withInvalidOutcome().withValidOutcome() builds a VALID outcome.
     */
    public PurchaseValidationOutcomeBuilder withValidOutcome() {
        this.outcome = ValidationOutcome.VALID;
        return this;
    }

    public PurchaseValidationOutcomeBuilder withInvalidOutcome() {
        this.outcome = ValidationOutcome.INVALID;
        return this;
    }

    public PurchaseValidationOutcomeBuilder withUnauthorizedOutcome() {
        this.outcome = ValidationOutcome.UNAUTHORIZED;
        return this;
    }

    public PurchaseValidationOutcomeBuilder withPaymentWallId(String paymentWallId) {
        this.paymentWallId = paymentWallId;
        return this;
    }

    public PurchaseValidationOutcomeBuilder withPaymentWallSlot(PaymentWallSlot slot) {
        this.slot = slot;
        return this;
    }

    public PurchaseValidationOutcomeBuilder withPurchaseId(PurchaseId purchaseId) {
        this.purchaseId = purchaseId;
        return this;
    }

    public PurchaseValidationOutcomeBuilder withSkuDetails(GooglePlayProductDetails skuDetails) {
        this.skuDetails = skuDetails;
        return this;
    }

    public PurchaseValidationOutcomeBuilder withPurchaseFxPerUsd(BigDecimal fx) {
        this.purchaseFxPerUsd = fx;
        return this;
    }

    public PurchaseValidationOutcomeBuilder withCents(Long cents) {
        this.cents = cents;
        return this;
    }

    public PurchaseValidationOutcomeBuilder withQuantity(int quantity) {
        this.quantity = quantity;
        return this;
    }

    /**
     * No field is required here, but getOrderId on the result reads the slot whenever receiptData
     * is non-null, so a receipt should be set together with a slot.
     */
    public PurchaseValidationOutcome build() {
        return new PurchaseValidationOutcome(this.purchaseId, this.paymentWallId, this.slot,
                this.skuDetails, this.outcome, this.purchaseFxPerUsd,
                this.cents, this.receiptData, this.quantity);
    }
}
