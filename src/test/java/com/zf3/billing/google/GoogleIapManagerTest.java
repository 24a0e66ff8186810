/*
 * Tests GoogleIapManager against the billing library classes on the test classpath. The native
 * callbacks are shadowed to append short strings to calls. Each test sets up CtrApp, clears calls,
 * and inits a fresh manager, which is cleaned up afterwards. Store answers run on the main looper
 * and then hand work to the game thread, so afterIdle first idles the looper, then waits for the
 * game thread, and finally drains calls. Retry delays are read from the looper's next scheduled
 * task.
 */
package com.zf3.billing.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.zaldelix.ctr.CtrApp;
import com.zf.ServiceLocator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Drives the billing manager the way the engine does, against the stand-in store. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GoogleIapManagerTest.ShadowGoogleIapManager.class)
public class GoogleIapManagerTest {
	/** Records what reaches the engine through the native callbacks. */
	@Implements(GoogleIapManager.class)
	public static class ShadowGoogleIapManager {
		/**
		 * Synchronized, because callbacks may append from a thread other than the test's while the
		 * test copies and clears the list.
		 */
		static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

		@Implementation
		protected void onSetupFinished(boolean success) {
			calls.add("setup " + success);
		}

		@Implementation
		protected void onRequestProductsSucceeded() {
			calls.add("products");
		}

		@Implementation
		protected void onSkuDetailsReceived(SkuDetails details) {
			// The suffix marks details that arrive on the main thread. The expected lines lack it,
			// so details must come from elsewhere.
			calls.add("details " + details.getSku() + " " + details.getType()
					+ (Looper.getMainLooper().isCurrentThread() ? " on the main thread" : ""));
		}

		@Implementation
		protected void onRequestProductsFailed(String error) {
			calls.add("products failed: " + error);
		}

		@Implementation
		protected void onRestorePurchasesSucceeded() {
			calls.add("restored");
		}

		@Implementation
		protected void onStoreLocaleDetected(String locale) {
			calls.add("locale " + locale);
		}

		@Implementation
		protected void onPurchaseFailed(String sku, String error) {
			calls.add("purchase failed " + sku + ": " + error);
		}

		@Implementation
		protected void onPurchaseCanceled(String sku) {
			calls.add("canceled " + sku);
		}

		@Implementation
		protected void onPurchaseSucceeded(String sku, String token, String receipt) {
			calls.add("purchased " + sku);
		}

		@Implementation
		protected void onConsumeFailed(String sku, String error) {
			calls.add("consume failed " + sku + ": " + error);
		}

		@Implementation
		protected void onAcknowledgeFailed(String sku, String error) {
			calls.add("acknowledge failed " + sku + ": " + error);
		}
	}

	private static final List<String> calls = ShadowGoogleIapManager.calls;
	private ActivityController<CtrApp> controller;
	private GoogleIapManager manager;

	@Before
	public void startAndInit() {
		controller = Robolectric.buildActivity(CtrApp.class).setup();
		// Cleared after setup and before init, so only this manager's callbacks are counted.
		calls.clear();
		manager = new GoogleIapManager();
		manager.init();
	}

	@After
	public void cleanup() {
		manager.cleanup();
	}

	/** Runs the store's answers, then waits for the game thread to run what they queued. */
	private List<String> afterIdle() throws InterruptedException {
		ShadowLooper.idleMainLooper();
		CountDownLatch gameThreadDone = new CountDownLatch(1);
		// The latch is queued on the game thread after whatever the store answers posted there.
		// The ten-second bound turns a stuck thread into a failure instead of a hang.
		ServiceLocator.instance().runOnWorkerThread(gameThreadDone::countDown);
		assertTrue(gameThreadDone.await(10, TimeUnit.SECONDS));
		// A copy is returned and the list is cleared, so each call yields only what arrived since
		// the previous one.
		List<String> seen = new ArrayList<>(calls);
		calls.clear();
		return seen;
	}

	private void requestProducts() throws InterruptedException {
		// The first afterIdle absorbs init's setup, locale and restore entries before the request
		// is made.
		afterIdle();
		manager.requestProductsData(new String[] {"gems"}, new String[] {"noads"}, new String[] {"vip"});
		afterIdle();
	}

	private static long nextRetryMs() {
		// The delay until the main looper's next scheduled task, which is the pending retry in
		// these tests.
		return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis()
				- SystemClock.uptimeMillis();
	}

	private static BillingResult result(int code) {
		// A result carrying only a response code. In the billing library, 0 is OK and 3 is
		// BILLING_UNAVAILABLE.
		return BillingResult.c().c(code).a();
	}

	@Test
	public void initReportsSetupThenRestoresAndDetectsTheLocale() throws Exception {
		// Setup is reported first, then the store locale, then the restore that follows it.
		assertEquals(Arrays.asList("setup true", "locale US", "restored"), afterIdle());
	}

	@Test
	public void productsArriveAsDetailsPerSkuThenSuccessAndASecondRequestIsDropped() throws Exception {
		afterIdle();
		manager.requestProductsData(new String[] {"gems"}, new String[] {"noads"}, new String[] {"vip"});
		// This request arrives while the first is still running, so it is dropped and other never
		// appears.
		manager.requestProductsData(new String[] {"other"}, new String[0], new String[0]);
		// In-app and non-consumable SKUs come back as inapp, and subscriptions as subs, with one
		// details entry each before the final products.
		assertEquals(Arrays.asList("details gems inapp", "details noads inapp", "details vip subs", "products"),
				afterIdle());

		// An empty request still ends with products.
		manager.requestProductsData(new String[0], new String[0], new String[0]);
		assertEquals(Collections.singletonList("products"), afterIdle());
	}

	@Test
	public void subscriptionsAskedWhileTheStoreConnectsLoadOnTheRetry() throws Exception {
		// Asked before setup completes, the request fails with the connection message. The retry
		// one second later loads the subscription.
		manager.requestProductsData(new String[0], new String[0], new String[] {"vip"});
		assertTrue(afterIdle().contains("products failed: Connection to store failed."));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(Arrays.asList("details vip subs", "products"), afterIdle());
	}

	@Test
	public void purchaseOfAnUnknownSkuFailsAndTheStoreCancelsAKnownOneThenResumeIsSkippedOnce() throws Exception {
		afterIdle();
		manager.purchase("coins");
		// A SKU whose details were never loaded fails at once, without reaching the store.
		assertEquals(Collections.singletonList("purchase failed coins: coins: not available"), afterIdle());

		requestProducts();
		manager.purchase("gems");
		assertEquals(Collections.singletonList("canceled gems"), afterIdle());

		// The first resume after a purchase flow skips the restore, and the next resume restores
		// again.
		controller.pause().resume();
		assertEquals(Collections.emptyList(), afterIdle());
		controller.pause().resume();
		assertEquals(Collections.singletonList("restored"), afterIdle());
	}

	@Test
	public void restoreAndQueryReportSuccessAndASecondQueryWhileOneRunsIsDropped() throws Exception {
		afterIdle();
		manager.restorePurchases();
		assertEquals(Collections.singletonList("restored"), afterIdle());

		manager.queryPurchases();
		// The second query overlaps the first and is dropped, so only one restored entry appears.
		manager.queryPurchases();
		assertEquals(Collections.singletonList("restored"), afterIdle());
	}

	@Test
	public void consumeAndAcknowledgeOfASkuWithNoOwnedPurchaseFail() throws Exception {
		requestProducts();
		manager.consume("gems");
		assertEquals(Collections.singletonList("consume failed gems: consume: gems: purchase not found"),
				afterIdle());

		manager.acknowledge("noads");
		String error = "acknowledge: noads: purchase not found";
		// A failed acknowledge is also reported to the engine as a failed purchase of the same
		// SKU.
		assertEquals(Arrays.asList("acknowledge failed noads: " + error, "purchase failed noads: " + error),
				afterIdle());
	}

	@Test
	public void consumeOfAPendingPurchaseFailsAndTheRetryLooksItUpAgain() throws Exception {
		requestProducts();
		// purchaseState 2 is PENDING in the billing library, so consuming it fails as not
		// confirmed.
		manager.consume(new Purchase(
				"{\"productIds\":[\"gems\"],\"purchaseState\":2,\"purchaseToken\":\"token\"}", "c2lnbmF0dXJl"));
		assertEquals(Collections.singletonList("consume failed gems: [gems]: purchase not confirmed"), afterIdle());
		// The retry a second later looks the SKU up among owned purchases and finds none.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(Collections.singletonList("consume failed gems: consume: gems: purchase not found"),
				afterIdle());
	}

	@Test
	public void aPurchaseMarkedPaidWithABadSignatureFailsAndIsNotDelivered() throws Exception {
		requestProducts();
		// purchaseState 1 is PURCHASED, but the signature does not verify, so the purchase is
		// reported as failed and never as purchased.
		Purchase paid = new Purchase(
				"{\"productIds\":[\"gems\"],\"purchaseState\":1,\"purchaseToken\":\"token\"}", "c2lnbmF0dXJl");
		manager.onPurchasesUpdated(result(0), Collections.singletonList(paid));
		assertEquals(Collections.singletonList("purchase failed gems: invalid signature"), afterIdle());
	}

	@Test
	public void setupFailureRetriesWithADelayDoublingToItsCapAndResetOnSuccess() throws Exception {
		afterIdle();
		// The delay doubles from one second up to 512. The next doubling, 1024, exceeds the
		// 900-second cap, so it and every later delay stay at 900.
		long[] seconds = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 900, 900};
		for (long delay : seconds) {
			manager.onBillingSetupFinished(result(3));
			assertEquals(Collections.singletonList("setup false"), afterIdle());
			assertEquals(delay * 1000, nextRetryMs());
		}

		// A successful setup resets the delay, so the next failure retries after one second again.
		manager.onBillingSetupFinished(result(0));
		afterIdle();
		manager.onBillingSetupFinished(result(3));
		assertEquals(1000, nextRetryMs());
	}

	@Test
	public void destroyCleansUpAndStopsRetries() throws Exception {
		afterIdle();
		manager.onBillingSetupFinished(result(3));
		// After destroy, a failed setup schedules nothing. A next-task time of 0 means no task is
		// pending on the main looper.
		controller.pause().stop().destroy();
		manager.onBillingSetupFinished(result(3));
		ShadowLooper.idleMainLooper();
		assertEquals(0, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());
	}
}
