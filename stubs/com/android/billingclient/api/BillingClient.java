// Stand-in for the Google Play Billing library's client: connects, serves details for the SKUs asked and answers unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import billing.AcknowledgeParams;
import billing.BillingListener;
import billing.ConsumeParams;
import billing.ProductListener;
import billing.ProductParams;
import billing.PurchasesListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Answers on the main thread, as the library does. No purchase is owned, and a billing flow ends
 * canceled by the user.
 */
public class BillingClient {
	public interface PurchasesResponseListener {
		void a(BillingResult result, List<Purchase> purchases);
	}

	public interface SkuDetailsResponseListener {
		void a(BillingResult result, List<SkuDetails> details);
	}

	public interface AcknowledgeResponseListener {
		void a(BillingResult result);
	}

	public interface ConsumeResponseListener {
		void a(BillingResult result, String token);
	}

	private static final int SERVICE_DISCONNECTED = -1;
	private static final int OK = 0;
	private static final int USER_CANCELED = 1;
	private static final int ITEM_NOT_OWNED = 8;
	private static final int DISCONNECTED = 0, CONNECTING = 1, CONNECTED = 2, CLOSED = 3;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final PurchasesListener purchasesListener;
	private int state = DISCONNECTED;

	private BillingClient(PurchasesListener purchasesListener) {
		this.purchasesListener = purchasesListener;
	}

	public static Builder i(Context context) {
		return new Builder();
	}

	public static class Builder {
		private PurchasesListener listener;

		/** Lets pending purchases through; this stand-in owns none. */
		public Builder b() {
			return this;
		}

		public Builder c(PurchasesListener listener) {
			this.listener = listener;
			return this;
		}

		public BillingClient a() {
			// The library throws IllegalArgumentException when no purchases listener is set or
			// pending purchases were not enabled; this stub builds regardless.
			return new BillingClient(listener);
		}
	}

	private static BillingResult result(int code) {
		return BillingResult.c().c(code).a();
	}

	/** Posts an answer; a client closed meanwhile gives none. */
	private void answer(Runnable runnable) {
		handler.post(() -> {
			if (state != CLOSED) {
				runnable.run();
			}
		});
	}

	public void m(BillingListener listener) {
		state = CONNECTING;
		answer(() -> {
			state = CONNECTED;
			listener.onBillingSetupFinished(result(OK));
		});
	}

	public void c() {
		state = CLOSED;
	}

	public int e() {
		return state;
	}

	public boolean g() {
		return state == CONNECTED;
	}

	/** Every feature asked for, subscriptions included, is supported; a client not yet connected can't tell. */
	public BillingResult f(String feature) {
		return result(state == CONNECTED ? OK : SERVICE_DISCONNECTED);
	}

	/**
	 * The library gives SERVICE_DISCONNECTED to a client not connected; this query, the ones below
	 * and the billing flow give OK whatever the state.
	 */
	public void l(SkuDetailsParams params, SkuDetailsResponseListener listener) {
		List<SkuDetails> details = new ArrayList<>();
		for (String sku : params.skus) {
			details.add(new SkuDetails(sku, params.type));
		}
		answer(() -> listener.a(result(OK), details));
	}

	public void k(String type, PurchasesResponseListener listener) {
		answer(() -> listener.a(result(OK), Collections.<Purchase>emptyList()));
	}

	public void j(String type, PurchasesResponseListener listener) {
		answer(() -> listener.a(result(OK), Collections.<Purchase>emptyList()));
	}

	public void d(ProductParams params, ProductListener listener) {
		answer(() -> listener.a(result(OK), new BillingConfig(Locale.getDefault().getCountry())));
	}

	public BillingResult h(Activity activity, BillingFlowParams params) {
		answer(() -> purchasesListener.onPurchasesUpdated(result(USER_CANCELED), null));
		return result(OK);
	}

	public void a(AcknowledgeParams params, AcknowledgeResponseListener listener) {
		answer(() -> listener.a(result(ITEM_NOT_OWNED)));
	}

	public void b(ConsumeParams params, ConsumeResponseListener listener) {
		answer(() -> listener.a(result(ITEM_NOT_OWNED), params.getPurchaseToken()));
	}
}
