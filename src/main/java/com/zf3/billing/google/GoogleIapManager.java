/*
 * Connects the Android billing library to native game code. It holds one BillingClient, loads
 * product details, restores and queries owned purchases, starts purchase flows, and acknowledges
 * or consumes purchases, reporting each outcome through native callbacks that are mostly posted to
 * the game thread through ThreadManager. Each of the three batch operations (product details,
 * history restore, owned-purchase query) keeps one map slot per product type, where a null value
 * means that response is still outstanding, and finishes once no null remains. After a successful
 * setup, restorePurchases runs first; its success calls queryPurchases, whose results return
 * through onPurchasesUpdated. Failures go to scheduleRetry, which waits 1 s at first, doubles the
 * wait on each retry up to 15 minutes, and starts again at 1 s after a success; cleanup sets
 * finalised, which stops reconnects and new retries.
 */
package com.zf3.billing.google;

import billing.AcknowledgeParams;
import billing.BillingListener;
import billing.ConsumeParams;
import billing.ProductListener;
import billing.ProductParams;
import billing.PurchasesListener;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import threading.ThreadManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.zf3.core.ZLog;
import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.core.events.GameActivityOnResumeCalled;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;

import services.ContextProvider;

/**
 * The billing client is built with this object as its listener. The synchronized methods guard the
 * shared tracking sets and maps, because library callbacks, retries posted on the main looper and
 * public calls can all reach them.
 */
public class GoogleIapManager
	implements BillingListener, PurchasesListener
{
	/**
	 * Static, so every instance shares it: all retries and the four-hour product refresh are
	 * posted here, and cleanup's removeCallbacksAndMessages(null) clears whatever any instance has
	 * queued on it.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Can be null when the service is not registered; init and ensureConnected both check for that
	 * before any billing work.
	 */
	private final ThreadManager threadManager = ContextProvider.getInstance().getService(ThreadManager.class);

	/**
	 * Created lazily by ensureConnected, and built again whenever it is null or its state is 3 or
	 * 0.
	 */
	private BillingClient billingClient = null;

	/**
	 * Keyed "inapp" or "subs". A null value means that query has not answered yet, and a non-empty
	 * map means a request is in progress, so requestProductsData returns early.
	 */
	private final Map<String, BillingResult> skuDetailsResponses = new HashMap<>();
	/**
	 * Filled only from the inapp array of the latest requestProductsData call, not from inappOld.
	 * Membership decides whether a purchase is reported as succeeded right away instead of being
	 * acknowledged first.
	 */
	private final Set<String> consumableSkus = new HashSet<>();
	/**
	 * Keyed by each SkuDetails' own sku. Purchases, acknowledges and consumes all look the sku up
	 * here, and a missing entry fails with "<sku>: not available".
	 */
	private final Map<String, SkuDetails> skuDetailsMap = new HashMap<>();

	/**
	 * Insertion-ordered, so when onPurchasesUpdated gets a failure with no skus it can blame the
	 * oldest flow still pending.
	 */
	private final Set<String> pendingPurchaseSkus = new LinkedHashSet<>();
	/**
	 * Set when a flow launches, so that the resume caused by returning from the store does not
	 * start a second queryPurchases.
	 */
	private boolean skipNextResume = false;

	/**
	 * Tokens with an acknowledge request in flight. A repeat request for the same token is dropped
	 * until handleAcknowledgeResponse removes it.
	 */
	private final Set<String> acknowledgingTokens = new HashSet<>();
	/**
	 * Same role as acknowledgingTokens, for consume requests; handleConsumeResponse removes the
	 * requested token.
	 */
	private final Set<String> consumingTokens = new HashSet<>();

	/**
	 * Same per-type slot scheme as skuDetailsResponses, used for the purchase-history restore
	 * batch.
	 */
	private final Map<String, BillingResult> restoreResponses = new HashMap<>();

	/**
	 * Per-type slots for the owned-purchase query batch; while it is non-empty, queryPurchases
	 * refuses to start again.
	 */
	private final Map<String, BillingResult> queryPurchaseResponses = new HashMap<>();

	/**
	 * Replaced by each requestProductsData call with a lambda that captures that call's arrays, so
	 * retries and the four-hour refresh repeat the latest request; it stays null until the first
	 * request.
	 */
	private Runnable productsRetry = null;
	/**
	 * These three are fixed Runnable instances, so scheduleRetry's removeCallbacks can replace an
	 * earlier queued copy of the same retry instead of stacking another one.
	 */
	private final Runnable connectRetry = () -> this.ensureConnected();
	private final Runnable restoreRetry = () -> this.restorePurchases();
	private final Runnable queryRetry = () -> this.queryPurchases();

	/**
	 * One backoff shared by every kind of retry. Each scheduleRetry doubles it up to 900000 ms,
	 * and each success sets it back to 1000.
	 */
	private long retryDelayMs = 1000;
	/**
	 * Set only by cleanup and never cleared, so after cleanup ensureConnected always fails and
	 * scheduleRetry does nothing.
	 */
	private boolean finalised = false;

	/**
	 * Native callbacks into the game. Most are called from lambdas passed to runOnGameThread; init
	 * calls onSetupFinished(false) directly when no thread manager exists.
	 */
	private native void onSetupFinished(boolean success);

	private native void onRequestProductsFailed(@NonNull String error);

	private native void onRequestProductsSucceeded();

	private native void onRestorePurchasesFailed(@NonNull String error);

	private native void onRestorePurchasesSucceeded();

	private native void onSkuDetailsReceived(@NonNull SkuDetails detailsData);

	private native void onStoreLocaleDetected(@NonNull String localeCode);

	private native void onPurchaseFailed(@NonNull String sku, @NonNull String error);

	private native void onPurchaseCanceled(@NonNull String sku);

	private native void onConsumeFailed(@NonNull String sku, @NonNull String error);

	private native void onConsumeSucceeded(@NonNull String sku);

	/**
	 * receipt is the JSON text built by buildPurchaseData; token is the value of the purchase's
	 * a().
	 */
	private native void onPurchaseSucceeded(@NonNull String sku,
		@Nullable String token,
		@NonNull String receipt);

	private native void onPurchaseRestored(@NonNull String sku,
		@Nullable String token,
		@NonNull String receipt);

	private native void onAcknowledgeFailed(@NonNull String sku, @NonNull String error);

	private native void onAcknowledgeSucceeded(@NonNull String sku);

	private void notifyLocaleDetectedFor(String locale)
	{
		onStoreLocaleDetected(locale);
	}

	private void notifyPurchaseFailed(String sku, String error)
	{
		onPurchaseFailed(sku, error);
	}

	private void notifyCanceledPurchases(List<String> skusList)
	{
		for (String sku : skusList)
		{
			onPurchaseCanceled(sku);
		}
	}

	private void notifyPurchasesFailed(List<String> skusList, String error)
	{
		for (String sku : skusList)
		{
			onPurchaseFailed(sku, error);
		}
	}

	/**
	 * Sends one failure per string in purchase.g() for each of purchase.e() repeats; for example,
	 * two strings with e() of 3 give six onPurchaseFailed calls.
	 */
	private void notifyPurchaseFailedForPurchase(Purchase purchase, String error)
	{
		for (String sku : purchase.g())
		{
			for (int i = 0; i < purchase.e(); ++i)
			{
				onPurchaseFailed(sku, error);
			}
		}
	}

	/**
	 * Retries by sku, which makes a fresh owned-purchase lookup instead of reusing an older
	 * Purchase object.
	 */
	private void retryAcknowledge(String sku)
	{
		acknowledge(sku);
	}

	private void retryConsume(String sku)
	{
		consume(sku);
	}

	/**
	 * The list is raw; handleSkuDetailsResponse casts each element to SkuDetails. The other five
	 * adapters only add the product type.
	 */
	private void onInAppSkuDetailsQueried(BillingResult result, List purchases)
	{
		handleSkuDetailsResponse("inapp", result, purchases);
	}

	private void onSubsSkuDetailsQueried(BillingResult result, List purchases)
	{
		handleSkuDetailsResponse("subs", result, purchases);
	}

	private void onInAppHistoryQueried(BillingResult result, List purchases)
	{
		handleHistoryResponse("inapp", result, purchases);
	}

	private void onSubsHistoryQueried(BillingResult result, List purchases)
	{
		handleHistoryResponse("subs", result, purchases);
	}

	private void onInAppPurchasesQueried(BillingResult result, List purchases)
	{
		handlePurchasesQueryResponse("inapp", result, purchases);
	}

	private void onSubsPurchasesQueried(BillingResult result, List purchases)
	{
		handlePurchasesQueryResponse("subs", result, purchases);
	}

	/**
	 * Decides whether a new flow may start. State 1 (logged as already purchased) is processed
	 * again as a live purchase, so it gets finished instead of bought twice. State 2 fails the
	 * request. Any other state, or a null purchase when nothing matches, runs the owned callback.
	 */
	private void proceedWithPurchaseState(String sku, Runnable owned, Purchase purchase)
	{
		if (purchase != null)
		{
			final int state = purchase.c();
			switch (state)
			{
			case 1:
				ZLog.warn("Billing", sku + ": already purchased");
				processPurchases(Collections.singletonList(purchase), false);
				return;
			case 2:
				ZLog.warn("Billing", sku + ": pending user action");
				failPurchaseWithMessage(purchase, "purchase is pending user action");
				return;
			default:
				ZLog.warn("Billing", sku + ": state is unspecified");
				break;
			}
		}
		owned.run();
	}

	/**
	 * Used after an ITEM_ALREADY_OWNED (7) result whose owned-purchase lookup found no usable
	 * match.
	 */
	private void reportAlreadyOwned(String sku)
	{
		reportSkuError(sku, sku + ": owned purchase was not found");
	}

	private void reportPurchaseError(String sku, String error)
	{
		reportSkuError(sku, error);
	}

	/**
	 * Follows a successful acknowledge. found is the freshly queried purchase and is finished
	 * through handleOwnedPurchase; if it has vanished, the original purchase's skus get a failure
	 * instead.
	 */
	private void handleLookupResult(Purchase purchase, Purchase found)
	{
		if (found == null)
		{
			final String error = "purchase not found: " + purchase.g().toString();
			ZLog.error("Billing", error);
			failPurchaseWithMessage(purchase, error);
			return;
		}
		handleOwnedPurchase(found);
	}

	private void failPurchase(Purchase purchase, String error)
	{
		failPurchaseWithMessage(purchase, error);
	}

	private void failPurchaseWithMessage(Purchase purchase, String error)
	{
		// Posted to the game thread so the native callbacks run there, whichever thread produced
		// the error.
		threadManager.runOnGameThread(() ->
			notifyPurchaseFailedForPurchase(purchase, error));
	}

	/**
	 * A null p means the lookup found no owned purchase containing sku, which counts as an
	 * acknowledge failure and is retried.
	 */
	private void acknowledgeOrFail(String sku, Purchase p)
	{
		if (p == null)
		{
			final String error = "acknowledge: " + sku + ": purchase not found";
			ZLog.error("Billing", error);
			handleAcknowledgeFailure(sku, error);
			return;
		}
		acknowledgePurchase2(p);
	}

	private void retryAcknowledgePurchase(Purchase purchase)
	{
		// This object never changes state, so one that was not confirmed is looked up again.
		if (purchase.c() != 1)
		{
			// Only the first string of g() is used for the lookup, so a purchase with several skus
			// is found by that one.
			retryAcknowledge(purchase.g().iterator().next());
			return;
		}
		acknowledgePurchase2(purchase);
	}

	private void consumeOrFail(String sku, Purchase purchase)
	{
		if (purchase == null)
		{
			final String error = "consume: " + sku + ": purchase not found";
			ZLog.error("Billing", error);
			handleSkuConsumeError(sku, error);
			return;
		}
		// Goes to the Purchase overload of consume, which checks the state and the in-flight token
		// itself.
		consume(purchase);
	}

	private void retryConsumePurchase(Purchase purchase)
	{
		// As with acknowledging, a purchase that was not confirmed is looked up again.
		if (purchase.c() != 1)
		{
			retryConsume(purchase.g().iterator().next());
			return;
		}
		consume(purchase);
	}

	private void handleAcknowledgeFailureFor(String sku, String error)
	{
		handleAcknowledgeFailure(sku, error);
	}

	/**
	 * Has three effects: the game gets an acknowledge failure and a purchase failure for sku, and
	 * a retry is queued that runs acknowledge(sku) again, which repeats the whole lookup.
	 */
	private void handleAcknowledgeFailure(String sku, String error)
	{
		threadManager.runOnGameThread(() ->
			notifyAcknowledgeFailed(sku, error));
		reportSkuError(sku, error);
		scheduleRetry(() ->
			retryAcknowledge(sku));
	}

	private void retryRequestProducts(String[] inapp, String[] inappOld, String[] subs)
	{
		// Repeats the request with the arrays captured when productsRetry was built.
		requestProductsData(inapp, inappOld, subs);
	}

	private void handleSkuConsumeFailure(String sku, String error)
	{
		handleSkuConsumeError(sku, error);
	}

	private void reportSkuError(String sku, String error)
	{
		// Acknowledge and lookup errors reach the game as purchase failures for the sku.
		threadManager.runOnGameThread(
			() -> notifyPurchaseFailed(sku, error));
	}

	private void startPurchase(String sku)
	{
		startPurchaseFlow(sku);
	}

	private interface ErrorCallback
	{
		void onError(String error);
	}

	private interface PurchaseCallback
	{
		void onPurchase(Purchase purchase);
	}

	/**
	 * Shared lookup for purchase, acknowledge and consume. It needs cached details (for the
	 * product type) and a ready connection, then queries owned purchases of that type. The
	 * callback receives the first purchase whose g() contains sku, or null if none does. The error
	 * callback fires on missing details, a false ensureConnected (including while still
	 * connecting), a non-OK result, or an exception from the call.
	 */
	private void queryOwnedPurchase(String sku, PurchaseCallback callback, ErrorCallback error)
	{
		final SkuDetails d = skuDetailsMap.get(sku);
		if (d == null)
		{
			final String message = sku + ": not available";
			ZLog.error("Billing", message);
			error.onError(message);
			return;
		}

		if (!ensureConnected())
		{
			error.onError("Connection to store failed.");
			return;
		}

		try
		{
			billingClient.k(d.getType(), (result, purchases) ->
			{
				// Code 0 is OK in describeResponseCode; every other code goes to the error
				// callback.
				final boolean success = result.b() == 0;
				logResult(success,
					"onQueryPurchasesResponse: " +
						sku + describeResponseCode(result) +
						"\n\t" + d.getType() + ": " + purchases.size());

				if (!success)
				{
					error.onError(describeError(result));
					return;
				}

				// Stops at the first match, so a second owned purchase with the same sku is never
				// seen here.
				for (Purchase p : purchases)
				{
					if (p.g().contains(sku))
					{
						callback.onPurchase(p);
						return;
					}
				}

				callback.onPurchase(null);
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
			final String message =
				"Failed to queryPurchasesAsync(" + sku + ").";
			ZLog.error("Billing", message);
			error.onError(message);
		}
	}

	/**
	 * Acknowledging by sku first looks up the owned purchase, then continues in
	 * acknowledgePurchase2. A consumable only draws a warning, and the acknowledge still goes
	 * ahead.
	 */
	public synchronized void acknowledge(@NonNull String sku)
	{
		ZLog.info("Billing", "acknowledge: " + sku);

		if (consumableSkus.contains(sku))
		{
			ZLog.warn("Billing", sku + ": acknowledging consumable inapp");
		}

		queryOwnedPurchase(sku,
			p -> acknowledgeOrFail(sku, p),
			error -> handleAcknowledgeFailureFor(sku, error));
	}

	/**
	 * Like acknowledge, a non-consumable only draws a warning before the lookup and consume
	 * continue.
	 */
	public synchronized void consume(@NonNull String sku)
	{
		ZLog.info("Billing", "consume: " + sku);

		if (!consumableSkus.contains(sku))
		{
			ZLog.warn("Billing", sku + ": attempt to consume non-consumable purchase");
		}

		queryOwnedPurchase(sku,
			p -> consumeOrFail(sku, p),
			error -> handleSkuConsumeFailure(sku, error));
	}


	/**
	 * finalised is set before anything else, so a callback racing with shutdown cannot reconnect
	 * or queue more retries. Every queued handler task is dropped, including the four-hour product
	 * refresh, and calling init again will not reconnect.
	 */
	public void cleanup()
	{
		ZLog.info("Billing", "cleanup: disconnecting");
		finalised = true;
		try
		{
			if (billingClient != null)
			{
				billingClient.c();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			ZLog.error("Billing", "Failed to endConnection().");
		}
		ContextProvider.getInstance().getEventBus().unregister(this);
		mainHandler.removeCallbacksAndMessages(null);
	}

	public void init()
	{
		ZLog.info("Billing", "init");
		// With no thread manager nothing can be posted to the game thread, so the failure is
		// reported directly.
		if (threadManager == null)
		{
			ZLog.error("Billing", "Failed to initialise billing: thread manager is absent.");
			onSetupFinished(false);
			return;
		}
		// Registered before connecting so that resume and destroy events are received from now on.
		ContextProvider.getInstance().getEventBus().register(this);

		ensureConnected();
	}

	@Subscribe
	public void onActivityDestroy(@NonNull GameActivityOnDestroyCalled unused)
	{
		ZLog.info("Billing", "onActivityDestroy");
		cleanup();
	}

	@Subscribe
	public void onActivityResume(@NonNull GameActivityOnResumeCalled unused)
	{
		ZLog.info("Billing", "onActivityResume: " +
			(skipNextResume ? "skip" : "query purchases"));
		// The skip applies to exactly one resume: the flag is cleared here and set again only by
		// startPurchaseFlow.
		if (skipNextResume)
		{
			skipNextResume = false;
			return;
		}
		// A user returning to the game starts from the shortest backoff before the purchases are
		// refreshed.
		resetRetryDelay();
		queryPurchases();
	}

	@Override
	public void onBillingServiceDisconnected()
	{
		ZLog.warn("Billing", "onBillingServiceDisconnected:" +
			describeConnectionState(billingClient));
		// The game is told setup failed, and reconnection is retried through the shared
		// connectRetry instance.
		threadManager.runOnGameThread(
			this::reportSetupFailed);
		scheduleRetry(connectRetry);
	}

	@Override
	public void onBillingSetupFinished(@NonNull BillingResult result)
	{
		final boolean success = result.b() == 0;
		logResult(success, "onBillingSetupFinished:" +
			describeResponseCode(result) +
			describeConnectionState(billingClient));
		threadManager.runOnGameThread(() -> reportSetupResult(success));
		// Restore runs first; finishRestoreQueries then calls queryPurchases only when every
		// restore slot answered OK.
		if (success)
		{
			resetRetryDelay();
			restorePurchases();
			fetchStoreLocale();
		} else
		{
			scheduleRetry(connectRetry);
		}
	}

	/**
	 * Receives flow results from the library and also the rewritten results of queryPurchases.
	 * Success needs code 0 or 7 and a non-null list; code 7 marks the purchases as restored.
	 * Failures are reported per sku, with pendingPurchaseSkus standing in when the result carries
	 * no skus.
	 */
	@Override
	public synchronized void onPurchasesUpdated(@NonNull BillingResult result, @Nullable List<Purchase> purchases)
	{
		final int code = result.b();
		final boolean success =
			(code == 0 || code == 7) && purchases != null;

		final StringBuilder sb = new StringBuilder(
			"onPurchasesUpdated:" +
				describeResponseCode(result) +
				"\n\tpurchases count: " + (purchases != null ? purchases.size() : null));
		if (purchases != null)
		{
			for (Purchase purchase : purchases)
			{
				sb.append("\n\tskus: [")
					.append(purchase.g().size())
					.append("] ")
					.append(purchase.g().toString());
			}
		}
		logResult(success, sb.toString());

		if (success)
		{
			ZLog.info("Billing", "onPurchasesUpdated: purchase initiated successfully");
			// Code 7 passes restored=true, so these purchases go to handleRestoredPurchase and
			// produce onPurchaseRestored instead of onPurchaseSucceeded.
			processPurchases(purchases, code == 7);
			return;
		}

		List<String> skus = new ArrayList<>();
		if (purchases != null)
		{
			for (Purchase purchase : purchases)
			{
				skus.addAll(purchase.g());
			}
		}

		// Only a warning: with no skus, the guess below is exact only when exactly one flow is
		// pending.
		if (skus.isEmpty() && pendingPurchaseSkus.size() != 1)
		{
			ZLog.warn("Billing", "onPurchasesUpdated: ambiguous purchase result");
		}

		if (skus.isEmpty() && !pendingPurchaseSkus.isEmpty())
		{
			// if sku can't be obtained from current purchase
			// possibly this is one of the pending purchases:
			// choose one and handle the error for it
			skus.add(pendingPurchaseSkus.iterator().next());
		}
		// Every sku named in the failure stops being pending, so a later purchase of it can
		// launch.
		pendingPurchaseSkus.removeAll(skus);

		if (code == 7)
		{
			ZLog.error("Billing", "onPurchasesUpdated: item already owned " +
				skus.toString());
			for (String sku : skus)
			{
				// Each sku gets its own lookup. A found state-1 purchase is finished through
				// processPurchases; nothing usable found reports "owned purchase was not found".
				withOwnedPurchase(sku, () -> reportAlreadyOwned(sku));
			}
		} else if (code == 1)
		{
			ZLog.info("Billing", "onPurchasesUpdated: user canceled purchase " +
				skus.toString());
			reportCanceledPurchases(skus);
		} else
		{
			ZLog.error("Billing", "onPurchasesUpdated: purchase failed " +
				skus.toString());
			reportPurchasesFailure(skus, describeError(result));
		}
	}

	/**
	 * Checks for an existing owned purchase first, so an unfinished one is completed instead of
	 * launching a second flow. The flow itself starts only from the lookup callback.
	 */
	public void purchase(@NonNull String sku)
	{
		ZLog.info("Billing", "purchase: " + sku);
		resetRetryDelay();
		withOwnedPurchase(sku, () -> startPurchase(sku));
	}

	/**
	 * Queries currently owned purchases for each supported type and sends every answer through
	 * handlePurchasesQueryResponse. A connection failure is reported as a restore failure without
	 * scheduling a retry.
	 */
	public synchronized void queryPurchases()
	{
		ZLog.info("Billing", "queryPurchases:");

		if (!queryPurchaseResponses.isEmpty())
		{
			ZLog.warn("Billing", "queryPurchases: is in progress");
			return;
		}

		if (!ensureConnected())
		{
			threadManager.runOnGameThread(
				this::reportQueryConnectionFailure);
			return;
		}

		// All slots are filled before any request goes out, so an early answer for inapp cannot
		// find the map free of nulls and close the batch while subs is still outstanding.
		queryPurchaseResponses
			.put("inapp", null);
		final boolean subs = supportsSubscriptions();
		if (subs)
		{
			queryPurchaseResponses
				.put("subs", null);
		}

		try
		{
			billingClient.k("inapp", this::onInAppPurchasesQueried);
		} catch (Exception ex)
		{
			ex.printStackTrace();
			ZLog.error("Billing", "Failed to queryPurchasesAsync(inapp).");
			// A thrown call is turned into a synthetic code-6 result and handled like a real
			// answer, so its slot is still filled and the batch can finish.
			handlePurchasesQueryResponse("inapp",
				buildError("Failed to queryPurchasesAsync(inapp)."), null);
		}

		if (subs)
		{
			try
			{
				billingClient.k("subs", this::onSubsPurchasesQueried);
			} catch (Exception ex)
			{
				ex.printStackTrace();
				ZLog.error("Billing", "Failed to queryPurchasesAsync(subs).");
				handlePurchasesQueryResponse("subs",
					buildError("Failed to queryPurchasesAsync(subs)."), null);
			}
		}
	}

	/**
	 * inapp lists consumables and inappOld lists non-consumables, both queried as "inapp"; subs
	 * are queried only when supported. After full success another request is queued four hours
	 * later.
	 */
	public synchronized void requestProductsData(@NonNull String[] inapp,
		@NonNull String[] inappOld,
		@NonNull String[] subs)
	{
		ZLog.info("Billing", "requestProductsData:"
			+ "\n\tinapp: " + (inapp.length + inappOld.length)
			+ "\n\tsubs: " + subs.length);

		if (!skuDetailsResponses.isEmpty())
		{
			ZLog.warn("Billing", "requestProductsData: already in progress");
			return;
		}

		if (productsRetry != null)
		{
			// Only one product retry may be queued at a time; the old one is removed before
			// productsRetry is replaced.
			mainHandler.removeCallbacks(productsRetry);
		}
		productsRetry = () -> retryRequestProducts(inapp, inappOld, subs);

		// Both caches are reset before any response arrives, so purchases started during the
		// request fail with "not available" until details return.
		consumableSkus.clear();
		consumableSkus.addAll(Arrays.asList(inapp));
		skuDetailsMap.clear();

		if (inapp.length > 0 || inappOld.length > 0)
		{
			skuDetailsResponses
				.put("inapp", null);
		}
		final boolean subsSupported = supportsSubscriptions();
		if (subs.length > 0 && subsSupported)
		{
			skuDetailsResponses
				.put("subs", null);
		}

		// Nothing to query: success is reported at once, without needing a connection. Subscriptions
		// count as unsupported only when a connected client says so; otherwise they wait for it.
		if (skuDetailsResponses.isEmpty() && (subs.length == 0 || billingClient.e() == 2))
		{
			ZLog.info("Billing", "No products requested.");
			threadManager.runOnGameThread(
				this::onRequestProductsSucceeded);
			return;
		}

		if (!ensureConnected())
		{
			// The slots are cleared so the queued retry, or a new call, is not refused as "already
			// in progress".
			skuDetailsResponses.clear();
			threadManager.runOnGameThread(
				this::reportProductsConnectionFailure);
			scheduleRetry(productsRetry);
			return;
		}

		if (inapp.length > 0 || inappOld.length > 0)
		{
			final List<String> sl = new ArrayList<>();

			sl.addAll(Arrays.asList(inapp));
			sl.addAll(Arrays.asList(inappOld));

			try
			{
				SkuDetailsParams.Builder params = SkuDetailsParams.c();
				params.b(sl).c("inapp");
				billingClient.l(params.a(), this::onInAppSkuDetailsQueried);
			} catch (Exception ex)
			{
				ex.printStackTrace();
				ZLog.error("Billing", "Failed to querySkuDetailsAsync(inapp).");
				handleSkuDetailsResponse("inapp",
					buildError("Failed to querySkuDetailsAsync(inapp)."), null);
			}
		}

		// If subscriptions are unsupported, no subs slot was created, so the batch completes on
		// the inapp answer alone.
		if (subs.length > 0)
		{
			if (subsSupported)
			{
				try
				{
					SkuDetailsParams.Builder params = SkuDetailsParams.c();
					params.b(java.util.Arrays.asList(subs)).c("subs");
					billingClient.l(params.a(), this::onSubsSkuDetailsQueried);
				} catch (Exception ex)
				{
					ex.printStackTrace();
					ZLog.error("Billing", "Failed to querySkuDetailsAsync(subs).");
					handleSkuDetailsResponse("subs",
						buildError("Failed to querySkuDetailsAsync(subs)."), null);
				}
			} else
			{
				ZLog.warn("Billing", "subscriptions not supported:" +
					describeResponseCode(
						billingClient.f("subscriptions")));
			}
		}
	}

	/**
	 * Queries purchase history for each supported type; the answers only gate the batch, and once
	 * every slot is OK the work continues in queryPurchases.
	 */
	public synchronized void restorePurchases()
	{
		ZLog.info("Billing", "restorePurchases:");

		if (!restoreResponses.isEmpty())
		{
			ZLog.warn("Billing", "restorePurchases: is in progress");
			return;
		}

		if (!ensureConnected())
		{
			threadManager.runOnGameThread(
				this::reportRestoreConnectionFailed);
			return;
		}

		// As in queryPurchases, every slot exists before the first request goes out.
		restoreResponses
			.put("inapp", null);
		final boolean subs = supportsSubscriptions();
		if (subs)
		{
			restoreResponses
				.put("subs", null);
		}

		try
		{
			billingClient.j("inapp", this::onInAppHistoryQueried);
		} catch (Exception ex)
		{
			ex.printStackTrace();
			ZLog.error("Billing", "Failed to queryPurchaseHistoryAsync(inapp).");
			handleHistoryResponse("inapp",
				buildError("Failed to queryPurchaseHistoryAsync(inapp)."), null);
		}

		if (subs)
		{
			try
			{
				billingClient.j("subs", this::onSubsHistoryQueried);
			} catch (Exception ex)
			{
				ex.printStackTrace();
				ZLog.error("Billing", "Failed to queryPurchaseHistoryAsync(subs).");
				handleHistoryResponse("subs",
					buildError("Failed to queryPurchaseHistoryAsync(subs)."), null);
			}
		}
	}

	/**
	 * Runs owned only after proceedWithPurchaseState finds no usable owned purchase; lookup errors
	 * reach the game as purchase failures.
	 */
	private void withOwnedPurchase(String sku, Runnable owned)
	{
		queryOwnedPurchase(sku,
			p -> proceedWithPurchaseState(sku, owned, p),
			error -> reportPurchaseError(sku, error));
	}

	private 	void reportCanceledPurchases(List<String> skusList)
	{
		threadManager.runOnGameThread(
			() -> notifyCanceledPurchases(skusList));
	}

	private void reportPurchasesFailure(List<String> skusList, String error)
	{
		threadManager.runOnGameThread(
			() -> notifyPurchasesFailed(skusList, error));
	}

	private boolean supportsSubscriptions()
	{
		// True only when f("subscriptions") answers with code 0, and it needs billingClient to
		// exist.
		final BillingResult sr =
			billingClient.f("subscriptions");
		return sr.b() == 0;
	}

	/**
	 * Handles each purchase in turn. State 2 cancels the matching flows still pending. Any state
	 * other than 1 is skipped. A state-1 purchase is cleared from pending, its signature is
	 * checked, and it then goes to the restored or the owned handler.
	 */
	private synchronized void processPurchases(List<Purchase> purchases, boolean restored)
	{
		for (Purchase purchase : purchases)
		{
			ZLog.info("Billing", purchase.toString());

			if (purchase.c() == 2)
			{
				ZLog.info("Billing", "processPurchases: pending " +
					purchase.g().toString());
				// a pending purchase is reported as canceled for skus being purchased now
				final List<String> canceled = new ArrayList<>();
				for (String sku : purchase.g())
				{
					// A sku is added to canceled at most once, because the first pass removes it
					// from pendingPurchaseSkus.
					for (int i = 0; i < purchase.e(); ++i)
					{
						if (pendingPurchaseSkus.contains(sku))
						{
							pendingPurchaseSkus.remove(sku);
							canceled.add(sku);
						}
					}
				}
				reportCanceledPurchases(canceled);
				continue;
			}

			if (purchase.c() != 1)
			{
				ZLog.info("Billing", "processPurchases: not purchased " +
					purchase.g().toString());
				continue;
			}

			// Cleared before the signature check, so a purchase that is rejected for its signature
			// still frees its sku for a new flow.
			pendingPurchaseSkus.removeAll(purchase.g());

			if (!isSignatureValid(purchase))
			{
				ZLog.error("Billing", "processPurchases: invalid signature " +
					purchase.g().toString());
				failPurchaseWithMessage(purchase, "invalid signature");
				continue;
			}

			if (restored)
			{
				handleRestoredPurchase(purchase);
				continue;
			}
			handleOwnedPurchase(purchase);
		}
	}

	/**
	 * Returns true when some sku of g() is consumable and no non-consumable follows it. For
	 * example, a consumable then a non-consumable gives false with an error, and an empty list
	 * gives false.
	 */
	private boolean hasConsumableItems(Purchase purchase)
	{
		boolean consumable = false;
		for (String sku : purchase.g())
		{
			if (consumableSkus.contains(sku))
			{
				consumable = true;
				continue;
			}
			if (consumable)
			{
				ZLog.error("Billing",
					"Purchase cannot contain a mixture of consumableand non-consumable items: " +
						purchase.g().toString());
				return false;
			}
		}
		return consumable;
	}

	private boolean isSignatureValid(Purchase purchase)
	{
		// Passes the same two values that buildPurchaseData sends as purchase-info and signature.
		return Security.verifyPurchase(purchase.b(), purchase.f());
	}

	/**
	 * Finishes the owned-purchase query batch once no slot is null. The first non-OK result met in
	 * HashMap order, which is unspecified, is the one reported. Slots are cleared before reporting
	 * so a new query may start, and success is reported as a restore success.
	 */
	private synchronized void finishPurchaseQueries()
	{
		if (queryPurchaseResponses.containsValue(null))
		{
			// waiting for responses
			return;
		}

		BillingResult respToReport = null;

		for (BillingResult r : queryPurchaseResponses.values())
		{
			if (r.b() != 0)
			{
				respToReport = r;
				break;
			}
		}

		queryPurchaseResponses.clear();

		if (respToReport != null)
		{
			final BillingResult resultToNotify = respToReport;
			threadManager.runOnGameThread(() ->
				reportQueryPurchasesError(resultToNotify));
			scheduleRetry(queryRetry);
			return;
		}

		threadManager.runOnGameThread(
			this::onRestorePurchasesSucceeded);
	}

	private void reportQueryPurchasesError(BillingResult result)
	{
		onRestorePurchasesFailed(describeError(result));
	}

	private void reportQueryConnectionFailure()
	{
		onRestorePurchasesFailed("Connection to store failed.");
	}

	/**
	 * The parameter named sku holds the product type "inapp" or "subs". Results go through
	 * onPurchasesUpdated before the slot is filled, so purchases are processed even when the batch
	 * then fails on the other type.
	 */
	private synchronized void handlePurchasesQueryResponse(String sku,
		BillingResult result,
		List purchases)
	{
		final boolean success = result.b() == 0 && purchases != null;
		logResult(success, "onQueryPurchasesResponse: " + sku +
			describeResponseCode(result) +
			"\n\t" + sku + ": " + (purchases != null ? purchases.size() : null));

		final BillingResult.Builder builder = BillingResult.c();
		builder.c(result.b()).b(result.a());
		// Only an OK result is rewritten: code 0 becomes 7 and marks the list as restored, while
		// code 12 stays 12 and is handled as a failure.
		if (result.b() == 0)
		{
			// owned purchases are handled as restored ones
			builder.c(7);
		}

		onPurchasesUpdated(builder.a(), purchases);

		queryPurchaseResponses
			.put(sku, result);

		finishPurchaseQueries();
	}

	/**
	 * Requests the billing config with ProductParams; on an OK result with a config, its a() value
	 * is sent to the game as the store locale, and otherwise the fetch is retried with backoff.
	 */
	private void fetchStoreLocale()
	{
		billingClient.d(ProductParams.a().a(), new ProductListener()
			{
				@Override
				public void a(BillingResult result, BillingConfig localeResult)
				{
					if (result.b() == 0 && localeResult != null)
					{
						threadManager.runOnGameThread(
							() -> notifyLocale(localeResult));
						return;
					}
					ZLog.error("Billing", describeBillingError(result));
					// The lambda is new on each failure, so scheduleRetry cannot merge it with an
					// earlier queued fetch.
					scheduleRetry(() -> refetch());
				}

				private void notifyLocale(BillingConfig localeResult)
				{
					notifyLocaleDetectedFor(localeResult.a());
				}

				private void refetch()
				{
					fetchStoreLocale();
				}
			}
		);
	}

	private void logResult(boolean success, String message)
	{
		if (success)
		{
			ZLog.info("Billing", message);
		} else
		{
			ZLog.error("Billing", message);
		}
	}

	private static String describeBillingError(BillingResult result)
	{
		// For example, code 12 with an empty message gives "Error\n\tresponse code: [12]
		// NETWORK_ERROR".
		return "Error" + describeResponseCode(result);
	}

	private static String describeError(BillingResult result)
	{
		return describeBillingError(result);
	}

	/**
	 * The history list is only counted in the log. Owned purchases are taken later from
	 * queryPurchases, once this batch succeeds.
	 */
	private synchronized void handleHistoryResponse(String sku,
		BillingResult result,
		List purchases)
	{
		final boolean success = result.b() == 0 && purchases != null;
		logResult(success, "onRestorePurchasesResponse: " +
			sku + describeResponseCode(result) +
			"\n\t" + sku + ": " + (purchases != null ? purchases.size() : null));

		restoreResponses
			.put(sku, result);
		finishRestoreQueries();
	}

	private void reportRestoreError(BillingResult result)
	{
		onRestorePurchasesFailed(describeError(result));
	}

	/**
	 * Finishes the history batch with the same rules as finishPurchaseQueries. On success it
	 * chains to queryPurchases instead of reporting, so the game hears about the restore only when
	 * that query completes.
	 */
	private synchronized void finishRestoreQueries()
	{
		if (restoreResponses.containsValue(null))
		{
			// waiting for responses
			return;
		}

		BillingResult respToReport = null;

		for (BillingResult r : restoreResponses.values())
		{
			if (r.b() != 0)
			{
				respToReport = r;
				break;
			}
		}

		restoreResponses.clear();

		if (respToReport != null)
		{
			final BillingResult resultToNotify = respToReport;
			threadManager.runOnGameThread(() ->
				reportRestoreError(resultToNotify));
			scheduleRetry(restoreRetry);
			return;
		}

		queryPurchases();
	}

	private void reportRestoreConnectionFailed()
	{
		onRestorePurchasesFailed("Connection to store failed.");
	}

	private void reportSetupResult(boolean success)
	{
		onSetupFinished(success);
	}

	private void reportSetupFailed()
	{
		onSetupFinished(false);
	}

	/**
	 * Caches and forwards each SkuDetails as it arrives, even if the other type's query then
	 * fails, and afterwards fills the slot.
	 */
	private synchronized void handleSkuDetailsResponse(String sku,
		BillingResult result,
		List purchases)
	{
		final boolean success = result.b() == 0 && purchases != null;
		logResult(success, "onSkuDetailsResponse: " +
			sku + describeResponseCode(result) +
			"\n\t" + sku + ": " + (purchases != null ? purchases.size() : null));

		if (success)
		{
			for (Object p : purchases)
			{
				final SkuDetails d = (SkuDetails) p;
				ZLog.info("Billing", d.toString());
				skuDetailsMap.put(d.getSku(), d);
				threadManager.runOnGameThread(() ->
					onSkuDetailsReceived(d));
			}
		}

		skuDetailsResponses
			.put(sku, result);
		finishSkuDetailsRequests();
	}

	/**
	 * Once no slot is null, a non-OK result is reported and productsRetry is queued with backoff.
	 * Full success resets the backoff and replaces any queued retry with the refresh four hours
	 * out, so product data is reloaded periodically.
	 */
	private synchronized void finishSkuDetailsRequests()
	{
		if (skuDetailsResponses.containsValue(null))
		{
			// waiting for responses
			return;
		}

		BillingResult respToReport = null;

		for (BillingResult r : skuDetailsResponses.values())
		{
			if (r.b() != 0)
			{
				respToReport = r;
				break;
			}
		}

		skuDetailsResponses.clear();

		if (respToReport != null)
		{
			final BillingResult resultToNotify = respToReport;
			threadManager.runOnGameThread(() ->
				reportProductsError(resultToNotify));
			scheduleRetry(productsRetry);
			return;
		}

		threadManager.runOnGameThread(
			this::onRequestProductsSucceeded);
		resetRetryDelay();

		if (productsRetry != null)
		{
			mainHandler.removeCallbacks(productsRetry);
			// 4 hours
			mainHandler.postDelayed(productsRetry, 14_400_000);
		}
	}

	private void reportProductsError(BillingResult result)
	{
		onRequestProductsFailed(describeError(result));
	}

	private void reportProductsConnectionFailure()
	{
		onRequestProductsFailed("Connection to store failed.");
	}


	/**
	 * Consumables, and purchases whose h() is already true (the case acknowledgePurchase2 logs as
	 * already acknowledged), are reported as succeeded at once. Anything else is acknowledged
	 * first; after that handleAcknowledgeSuccess queries it again and returns here with the
	 * updated object, which then reports success.
	 */
	private void handleOwnedPurchase(Purchase purchase)
	{
		if (hasConsumableItems(purchase) || purchase.h())
		{
			threadManager.runOnGameThread(() ->
				notifyPurchaseSucceeded(purchase));
		} else
		{
			acknowledgePurchase2(purchase);
		}
		resetRetryDelay();
	}

	/**
	 * Mirrors handleOwnedPurchase. A restored purchase that still needs acknowledging comes back
	 * through handleLookupResult into handleOwnedPurchase, so it is reported with
	 * onPurchaseSucceeded rather than onPurchaseRestored.
	 */
	private void handleRestoredPurchase(Purchase purchase)
	{
		if (hasConsumableItems(purchase) || purchase.h())
		{
			threadManager.runOnGameThread(() ->
				notifyPurchaseRestored(purchase));
		} else
		{
			acknowledgePurchase2(purchase);
		}
		resetRetryDelay();
	}

	private void notifyPurchaseSucceeded(Purchase purchase)
	{
		// The receipt is built once and shared by every callback for this purchase.
		final String data = buildPurchaseData(purchase);
		for (String sku : purchase.g())
		{
			for (int i = 0; i < purchase.e(); ++i)
			{
				onPurchaseSucceeded(sku, purchase.a(), data);
			}
		}
	}

	private void notifyPurchaseRestored(Purchase purchase)
	{
		final String data = buildPurchaseData(purchase);
		for (String sku : purchase.g())
		{
			for (int i = 0; i < purchase.e(); ++i)
			{
				onPurchaseRestored(sku, purchase.a(), data);
			}
		}
	}

	/**
	 * Builds the receipt JSON: b() as UTF-8 bytes in Base64 without line breaks, together with f()
	 * as the signature. If b() fails, the bytes stay empty and purchase-info becomes "". For
	 * example, b() of "{}" gives "e30=".
	 */
	private String buildPurchaseData(Purchase purchase)
	{
		byte[] bytes = {};
		try
		{
			bytes = purchase.b()
				.getBytes(StandardCharsets.UTF_8);
		} catch (Exception ignored)
		{
			// purchase info stays empty
		}
		final String purchaseInfo = Base64.encodeToString(bytes,
			Base64.NO_WRAP);
		final String purchaseData = "{" +
			"\"signature\" : \"" + purchase.f() +
			"\", \"purchase-info\" : \"" + purchaseInfo +
			"\"}";
		return purchaseData;
	}

	/**
	 * Acknowledges one purchase object. It rejects a state other than 1, treats a true h() as
	 * done, ignores a token already in flight, and otherwise sends the request with the token from
	 * d().
	 */
	private synchronized void acknowledgePurchase2(Purchase purchase)
	{
		ZLog.info("Billing", "acknowledge: " +
			purchase.g().toString());

		if (purchase.c() != 1)
		{
			final String error = purchase.g().toString() +
				": purchase not confirmed";
			ZLog.error("Billing", error);
			reportAcknowledgeFailure(purchase, error);
			return;
		}

		if (purchase.h())
		{
			ZLog.warn("Billing", "already acknowledged: " +
				purchase.d());
			// No request is sent; the flow goes straight to success, so the fresh lookup and the
			// success notification still happen.
			handleAcknowledgeSuccess(purchase);
			return;
		}

		if (acknowledgingTokens
			.contains(purchase.d()))
		{
			ZLog.warn("Billing", "already acknowledging: " +
				purchase.d());
			return;
		}

		if (!ensureConnected())
		{
			reportAcknowledgeFailure(purchase,
				"Connection to store failed.");
			return;
		}

		// Added before the request; handleAcknowledgeResponse removes it on both outcomes, and the
		// catch below also ends there.
		acknowledgingTokens
			.add(purchase.d());

		final AcknowledgeParams params =
			AcknowledgeParams.b()
				.b(purchase.d())
				.a();
		try
		{
			billingClient.a(params, result ->
				handleAcknowledgeResult(purchase, result));
		} catch (Exception ex)
		{
			ex.printStackTrace();
			final String error = "Failed to acknowledgePurchase().";
			ZLog.error("Billing", error);
			// A thrown call is turned into a synthetic code-6 result so that the token is still
			// released and the failure is reported and retried.
			handleAcknowledgeResponse(purchase,
				buildError(error));
		}
	}

	/**
	 * Unlike handleAcknowledgeFailure, the retry reuses this Purchase object instead of querying
	 * again, unless the purchase was not confirmed.
	 */
	private void reportAcknowledgeFailure(Purchase purchase, String error)
	{
		threadManager.runOnGameThread(() ->
			notifyAcknowledgeFailedForPurchase(purchase, error));
		// Besides the acknowledge failure, the game also gets a purchase failure for each sku of
		// the purchase and each repeat.
		failPurchase(purchase, error);
		scheduleRetry(() -> retryAcknowledgePurchase(purchase));
	}

	private void reportConsumeFailure(String sku, String error)
	{
		onConsumeFailed(sku, error);
	}

	/**
	 * Consume errors by sku only notify the game and retry; unlike acknowledge, no purchase
	 * failure is sent.
	 */
	private void handleSkuConsumeError(String sku, String error)
	{
		threadManager.runOnGameThread(() ->
			reportConsumeFailure(sku, error));
		scheduleRetry(() ->
			retryConsume(sku));
	}

	/**
	 * After notifying the game, the first sku is queried again to get an updated Purchase, because
	 * this object is not updated by the acknowledgement; that fresh object is what completes the
	 * purchase.
	 */
	private void handleAcknowledgeSuccess(Purchase purchase)
	{
		threadManager.runOnGameThread(() ->
			notifyAcknowledgeSucceededForPurchase(purchase));

		queryOwnedPurchase(
			purchase.g().iterator().next(),
			p -> handleLookupResult(purchase, p),
			error -> failPurchase(purchase, error));

		resetRetryDelay();
	}

	/**
	 * Consumes one purchase object: it must be in state 1 and not already in flight, and the
	 * connection must be ready. Failures before the request notify the game and queue a retry on
	 * this object.
	 */
	public synchronized void consume(@NonNull Purchase purchase)
	{
		ZLog.info("Billing", "consume: " +
			purchase.g().toString());

		if (purchase.c() != 1)
		{
			final String error = purchase.g().toString() +
				": purchase not confirmed";
			ZLog.error("Billing", error);
			notifyConsumeFailedLater(purchase, error);
			return;
		}

		if (consumingTokens.contains(purchase.d()))
		{
			ZLog.warn("Billing", "already consuming: " +
				purchase.d());
			return;
		}

		if (!ensureConnected())
		{
			notifyConsumeFailedLater(purchase,
				"Connection to store failed.");
			return;
		}

		consumingTokens.add(purchase.d());

		final ConsumeParams params =
			ConsumeParams.b()
				.b(purchase.d())
				.a();
		try
		{
			billingClient.b(params, (result, token) ->
				handleConsumeResult(purchase, result, token));
		} catch (Exception ex)
		{
			ex.printStackTrace();
			final String error = "Failed to consumeAsync().";
			ZLog.error("Billing", error);
			handleConsumeResponse(purchase,
				buildError(error), purchase.d());
		}
	}

	private BillingResult buildError(String s)
	{
		// Code 6 is ERROR in describeResponseCode; s becomes the message shown after it.
		return BillingResult.c().c(6)
			.b(s)
			.a();
	}

	private void notifyConsumeFailedLater(Purchase purchase, String error)
	{
		threadManager.runOnGameThread(() ->
			notifyConsumeFailedForPurchase(purchase, error));
		// retryConsumePurchase reuses this object only when its state is 1, and otherwise looks
		// the sku up again.
		scheduleRetry(() ->
			retryConsumePurchase(purchase));
	}

	private void notifyAcknowledgeFailedForPurchase(Purchase purchase, String error)
	{
		for (String sku : purchase.g())
		{
			for (int i = 0; i < purchase.e(); ++i)
			{
				notifyAcknowledgeFailed(sku, error);
			}
		}
	}

	private void notifyConsumeFailedForPurchase(Purchase purchase, String error)
	{
		for (String sku : purchase.g())
		{
			for (int i = 0; i < purchase.e(); ++i)
			{
				onConsumeFailed(sku, error);
			}
		}
	}

	private void notifyAcknowledgeSucceededForPurchase(Purchase purchase)
	{
		for (String sku : purchase.g())
		{
			for (int i = 0; i < purchase.e(); ++i)
			{
				onAcknowledgeSucceeded(sku);
			}
		}
	}

	private void notifyAcknowledgeFailed(String sku, String error)
	{
		onAcknowledgeFailed(sku, error);
	}

	private void notifyConsumeSucceededForPurchase(Purchase purchase)
	{
		for (String sku : purchase.g())
		{
			for (int i = 0; i < purchase.e(); ++i)
			{
				onConsumeSucceeded(sku);
			}
		}
	}

	private void handleConsumeSuccess(Purchase purchase)
	{
		threadManager.runOnGameThread(() ->
			notifyConsumeSucceededForPurchase(purchase));
		resetRetryDelay();
	}

	private void handleAcknowledgeResult(Purchase purchase, BillingResult result)
	{
		handleAcknowledgeResponse(purchase, result);
	}

	private void handleConsumeResult(Purchase purchase,
		BillingResult result,
		String token)
	{
		handleConsumeResponse(purchase, result, token);
	}

	/**
	 * Releases the token before branching, so both outcomes may send a new request for it later.
	 */
	private synchronized void handleAcknowledgeResponse(Purchase p,
		BillingResult result)
	{
		final boolean success = result.b() == 0;
		logResult(success, "onAcknowledgePurchaseResponse:" +
			describeResponseCode(result) +
			"\n\ttoken: " + p.d() +
			"\n\tskus: " + p.g().toString());

		acknowledgingTokens
			.remove(p.d());

		if (success)
		{
			handleAcknowledgeSuccess(p);
		} else
		{
			reportAcknowledgeFailure(p, describeError(result));
		}
	}

	private synchronized void handleConsumeResponse(Purchase purchase,
		BillingResult result,
		String token)
	{
		final boolean success = result.b() == 0;
		logResult(success, "onConsumeResponse:" +
			describeResponseCode(result) +
			"\n\ttoken: " + purchase.d() +
			"\n\tskus: " + purchase.g().toString());

		// A mismatch is only logged; the requested token is still the one removed, and the outcome
		// still follows the result code.
		if (!purchase.d().equals(token))
		{
			ZLog.log("Inconsistent consume purchase token:" +
				"\n\trequested:" + purchase.d() +
				"\n\tresponded:" + token);
		}

		consumingTokens
			.remove(purchase.d());

		if (success)
		{
			handleConsumeSuccess(purchase);
		} else
		{
			notifyConsumeFailedLater(purchase,
				describeError(result));
		}
	}

	/**
	 * Refuses a sku that is already being bought, or one without cached details, and needs a ready
	 * connection. It then marks the sku pending and launches the flow on the UI thread.
	 */
	private synchronized void startPurchaseFlow(String sku)
	{
		if (pendingPurchaseSkus.contains(sku))
		{
			ZLog.warn("Billing",
				sku + ": already purchasing");
			return;
		}

		final SkuDetails d = skuDetailsMap.get(sku);
		if (d == null)
		{
			final String error = sku + ": not available";
			ZLog.error("Billing", error);
			reportSkuError(sku, error);
			return;
		}

		if (!ensureConnected())
		{
			reportSkuError(sku,
				"Connection to store failed.");
			return;
		}

		// Marked pending before the flow starts, so onPurchasesUpdated can map a result that names
		// no sku back to this one.
		pendingPurchaseSkus.add(sku);

		// skip onResume event after we return from store
		skipNextResume = true;

		// The flow needs the current activity, so it is launched from the UI thread outside this
		// lock.
		threadManager.runOnUiThread(
			() -> launchBillingFlow2(d, sku));
	}

	/**
	 * Only an immediate non-OK result is handled here: the sku is freed and reported. An OK result
	 * means the outcome arrives later in onPurchasesUpdated.
	 */
	private void launchBillingFlow2(SkuDetails d, String sku)
	{
		final Activity activity = ContextProvider.getInstance().getActivity();
		final BillingFlowParams params = BillingFlowParams.a()
			.b(d)
			.a();

		BillingResult result = null;
		try
		{
			result = billingClient.h(activity, params);
		} catch (Exception ex)
		{
			ex.printStackTrace();
			final String error = "Failed to launchBillingFlow().";
			ZLog.error("Billing", error);
			result = buildError(error);
		}
		if (result.b() != 0)
		{
			ZLog.error("Billing",
				"purchase failed:" +
					"\n\tsku:" + sku +
					describeResponseCode(result));
			// pendingPurchaseSkus is shared with the synchronized methods, so this removal takes
			// the same lock.
			synchronized (GoogleIapManager.this)
			{
				pendingPurchaseSkus.remove(sku);
			}
			reportPurchaseError(sku, describeError(result));
		}
	}

	/**
	 * For example, code 7 with the message "x" gives "\n\tresponse code: [7]
	 * ITEM_ALREADY_OWNED\n\tmessage: x"; an empty message adds no second line.
	 */
	private static String describeResponseCode(BillingResult result)
	{
		String responseCodeMessage = "\n\tresponse code: [" + result.b() + "] ";

		switch (result.b())
		{
		case -3:
			responseCodeMessage += "SERVICE_TIMEOUT";
			break;
		case -2:
			responseCodeMessage += "FEATURE_NOT_SUPPORTED";
			break;
		case -1:
			responseCodeMessage += "SERVICE_DISCONNECTED";
			break;
		case 12:
			responseCodeMessage += "NETWORK_ERROR";
			break;
		case 0:
			responseCodeMessage += "OK";
			break;
		case 1:
			responseCodeMessage += "USER_CANCELED";
			break;
		case 2:
			responseCodeMessage += "SERVICE_UNAVAILABLE";
			break;
		case 3:
			responseCodeMessage += "BILLING_UNAVAILABLE";
			break;
		case 4:
			responseCodeMessage += "ITEM_UNAVAILABLE";
			break;
		case 5:
			responseCodeMessage += "DEVELOPER_ERROR";
			break;
		case 6:
			responseCodeMessage += "ERROR";
			break;
		case 7:
			responseCodeMessage += "ITEM_ALREADY_OWNED";
			break;
		case 8:
			responseCodeMessage += "ITEM_NOT_OWNED";
			break;
		default:
			responseCodeMessage += "UNKNOWN";
			break;
		}

		final String resultDescription = result.a();
		if (!resultDescription.isEmpty())
		{
			responseCodeMessage += "\n\tmessage: " + resultDescription;
		}

		return responseCodeMessage;
	}

	private static String describeConnectionState(final BillingClient client)
	{
		if (client == null)
		{
			// With a null client the concatenation prints "null", giving "\n\tconnection
			// state:null".
			return "\n\tconnection state:" + client;
		}
		String connectionState = "\n\tconnection state: [" + client.e() + "] ";

		switch (client.e())
		{
		case 2:
			connectionState += "CONNECTED";
			break;
		case 3:
			connectionState += "CLOSED";
			break;
		case 1:
			connectionState += "CONNECTING";
			break;
		case 0:
			connectionState += "DISCONNECTED";
			break;
		default:
			connectionState += "UNKNOWN";
			break;
		}

		return connectionState;
	}

	/**
	 * Returns true only when g() is true or the state is 2 (CONNECTED). While connecting, or after
	 * starting a connection, it returns false and callers report failure; onBillingSetupFinished
	 * then drives the work that follows. A build or start failure is passed to
	 * onBillingSetupFinished as a code-6 result, which queues connectRetry.
	 */
	private synchronized boolean ensureConnected()
	{
		ZLog.info("Billing", "checkConnection:" +
			describeConnectionState(billingClient));

		if (finalised)
		{
			ZLog.error("Billing", "Billing client was finalised.");
			return false;
		}

		if (threadManager == null)
		{
			ZLog.error("Billing", "Thread manager is absent.");
			return false;
		}

		// 3 - closed, 0 - disconnected
		if (billingClient == null ||
			billingClient.e() == 3 ||
			billingClient.e() == 0)
		{
			final Context context = ContextProvider.getInstance().getContext();
			if (context == null)
			{
				ZLog.error("Billing", "Context is absent.");
				return false;
			}

			try
			{
				billingClient = BillingClient.i(context)
					.b()
					.c(this)
					.a();
			} catch (Exception ex)
			{
				ex.printStackTrace();
				final String error = "Failed to BillingClient.build().";
				ZLog.error("Billing", error);
				onBillingSetupFinished(buildError(error));
				return false;
			}
		}

		// A new or reused client whose state is 2 may still answer false to g(); that case
		// continues below and counts as usable.
		if (billingClient.g())
		{
			ZLog.info("Billing", "Billing client is ready.");
			return true;
		}

		int clientState = billingClient.e();

		if (clientState == 2)
		{
			ZLog.warn("Billing", "Billing client connected but not ready.");
			return true;
		} else if (clientState == 1)
		{
			ZLog.info("Billing", "Billing client already connecting.");
			return false;
		}

		ZLog.info("Billing", "Connecting.");

		try
		{
			// The answer arrives in onBillingSetupFinished or onBillingServiceDisconnected, so
			// this call still returns false.
			billingClient.m(this);
		} catch (Exception ex)
		{
			ex.printStackTrace();
			final String error = "Failed to startConnection().";
			ZLog.error("Billing", error);
			onBillingSetupFinished(buildError(error));
		}

		return false;
	}

	/**
	 * Queues retry after the current backoff, replacing only an earlier queued copy of this same
	 * Runnable instance, then doubles the backoff. The delays go 1000, 2000, 4000 up to 512000 ms,
	 * then stay at the 900000 cap; the log shows whole seconds before doubling.
	 */
	private void scheduleRetry(Runnable retry)
	{
		synchronized (GoogleIapManager.this)
		{
			if (finalised)
			{
				return;
			}

			ZLog.info("Billing", "Will retry in " + retryDelayMs / 1000 + " seconds.");
			mainHandler.removeCallbacks(retry);

			mainHandler.postDelayed(retry, retryDelayMs);

			retryDelayMs = Math.min(retryDelayMs * 2, 15 * 60 * 1000);
		}
	}

	/**
	 * Called after each success, so the next failure of any kind waits 1000 ms again.
	 */
	private synchronized void resetRetryDelay()
	{
		retryDelayMs = 1000;
	}

}
