/*
 * Tests the Adjust, Amplitude, Facebook and Flurry consumers after CtrApp is set up. Each SDK
 * class used here exposes a given list of strings describing the calls it received. Tests compare
 * the tail of that list, taken through lastOf, with expected lines. Adjust's attribution callback
 * is shadowed to record into attributions, and the Android log is read back through ShadowLog with
 * logged to check reported errors and warnings.
 */
package com.zf3.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.adjust.sdk.Adjust;
import com.amplitude.api.Amplitude;
import com.amplitude.api.AmplitudeClient;
import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.zaldelix.ctr.CtrApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import services.ContextProvider;

/** The analytics consumers as the engine drives them, from the started app to the SDK replacements. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnalyticsConsumersTest.ShadowAdjustConsumer.class)
public class AnalyticsConsumersTest {
	/**
	 * Static, because the shadow is created by the test framework and has no reference to the
	 * test. The one test that reads it clears it before init.
	 */
	static final List<HashMap<String, String>> attributions = new ArrayList<HashMap<String, String>>();

	@Implements(AdjustAnalyticsConsumer.class)
	public static class ShadowAdjustConsumer {
		@Implementation
		protected void attribution(HashMap<String, String> attribution) {
			// Records each attribution map in place of the consumer's own handling.
			attributions.add(attribution);
		}
	}

	@Before
	public void start() {
		// Each test starts from a CtrApp activity taken through setup.
		Robolectric.buildActivity(CtrApp.class).setup();
	}

	/**
	 * Reads the arguments as alternating keys and values, and a repeated key keeps its last value.
	 * An odd count throws ArrayIndexOutOfBoundsException on the missing value, and a non-String
	 * key throws ClassCastException.
	 */
	private static HashMap<String, Object> map(Object... keysAndValues) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	private static <T> List<T> lastOf(List<T> given, int count) {
		// A copy of the last count entries, so later appends to the shared list leave the result
		// unchanged. A count larger than the list size throws IndexOutOfBoundsException.
		return new ArrayList<T>(given.subList(given.size() - count, given.size()));
	}

	private static List<String> logged(String tag, int priority) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			// type holds the log priority, such as Log.ERROR, so only entries at that exact level
			// are kept.
			if (item.type == priority) {
				messages.add(item.msg);
			}
		}
		return messages;
	}

	@Test
	public void adjustTracksThroughTheRegisteredTracker() {
		AnalyticsTracker tracker = ContextProvider.getInstance().getService(AnalyticsTracker.class);
		AdjustAnalyticsConsumer adjust = new AdjustAnalyticsConsumer();
		attributions.clear();
		// init registers the consumer with the tracker and delivers one organic attribution.
		adjust.init();
		assertSame(adjust, tracker.getConsumer());
		assertEquals(Arrays.asList(map("trackerName", "Organic", "network", "Organic")), attributions);

		adjust.postEvent("lvl01", map("level", 3), map("build", "ads"),
				map("Price", 1.99, "Currency", "USD", "OrderId", "o-1"));
		adjust.postAdRevenue(0.25, map("Network", "ironsource", "Unit", "banner", "Placement", "menu"));
		adjust.postPurchase("buy01", 4.5, "EUR");
		// The purchase line still carries build=ads from the earlier event. Its order is null
		// because no order id was given.
		assertEquals(Arrays.asList("event lvl01 {build=ads, level=3} revenue 1.99 USD order o-1",
				"ad revenue ironsource_sdk 0.25 USD network ironsource unit banner placement menu",
				"event buy01 {build=ads} revenue 4.5 EUR order null"), lastOf(Adjust.given, 3));

		adjust.setUserId("player-9");
		assertEquals("player-9", adjust.getAnalyticsUserId());
		// cleanup unregisters the consumer from the tracker.
		adjust.cleanup();
		assertNull(tracker.getConsumer());
	}

	@Test
	public void adjustEventWithoutPriceLogsItAndTracksRevenueZero() {
		new AdjustAnalyticsConsumer().postEvent("lvl02", map(), map(), map("Currency", "USD"));
		String tracked = lastOf(Adjust.given, 1).get(0);
		// With no Price, the event is still tracked with revenue 0.0, and an error is logged under
		// the Adjust tag.
		assertTrue(tracked, tracked.startsWith("event lvl02 ") && tracked.endsWith(" revenue 0.0 USD order null"));
		assertTrue(logged("Adjust [J]", Log.ERROR).contains("Price not found in event: lvl02"));
	}

	@Test
	public void amplitudeStartsTheMainInstanceAndTracksIt() {
		AmplitudeAnalyticsConsumer.init();
		AmplitudeClient main = Amplitude.getInstance();
		assertEquals(Arrays.asList("start YOUR_AMPLITUDE_API_KEY session " + main.getSessionId(), "foreground tracking",
				"session events true"), main.given);
		// Starting the main instance leaves other named instances untouched, so their device id is
		// null.
		assertNull(Amplitude.getInstance("extra").getDeviceId());

		AmplitudeAnalyticsConsumer.setUserId(null, "player-9");
		AmplitudeAnalyticsConsumer.trackEvent(null, "open", map(), map("tier", "gold"));
		// Null and empty instance names both reach the main instance. An empty first map is sent
		// as null, while an empty second map is sent as {}.
		AmplitudeAnalyticsConsumer.trackEvent("", "win", map("level", 2), map());
		AmplitudeAnalyticsConsumer.postPurchase(null, "coins", 0.99);
		assertEquals(Arrays.asList("user player-9", "event open null user player-9 {\"tier\":\"gold\"}",
				"event win {\"level\":2} user player-9 {}", "revenue coins 0.99 user player-9"), lastOf(main.given, 4));

		assertNotNull(AmplitudeAnalyticsConsumer.getDeviceId(null));
		assertEquals(main.getDeviceId(), AmplitudeAnalyticsConsumer.getDeviceId(""));
		assertTrue(AmplitudeAnalyticsConsumer.getSessionId(null) > 0);
		// An instance that was never started reports session -1.
		assertEquals(-1, AmplitudeAnalyticsConsumer.getSessionId("extra"));
	}

	@Test
	public void amplitudePropertiesThatJsonRefusesAreLoggedAndSentAsNone() {
		// JSON rejects NaN, so the event goes out with null properties and one error is logged.
		AmplitudeAnalyticsConsumer.trackEvent("other", "odd", map("ratio", Double.NaN), map());
		assertEquals("event odd null user null {}", lastOf(Amplitude.getInstance("other").given, 1).get(0));
		assertEquals(1, logged("Analytics", Log.ERROR).size());
	}

	@Test
	public void facebookAppEventsGetPurchasesAndEachValueTypeConverted() {
		FacebookAnalyticsConsumer.init();
		FacebookAnalyticsConsumer.setUserId("player-9");
		FacebookAnalyticsConsumer.postPurchase(2.5, "USD");
		// Floats, longs, ints and booleans are all passed through. The list cannot be converted,
		// so it is dropped with a warning.
		FacebookAnalyticsConsumer.trackEvent("level_up", map("s", "a", "d", 1.5, "f", 2.5f, "l", 3L, "i", 4, "b", true,
				"list", new ArrayList<String>()), map());
		assertEquals(Arrays.asList("user player-9", "purchase 2.5 USD user player-9",
				"event level_up {b=true, d=1.5, f=2.5, i=4, l=3, s=a} user player-9"), lastOf(AppEventsLogger.given, 3));
		assertEquals(Arrays.asList("Don't know how to convert type java.util.ArrayList"),
				logged("Analytics", Log.WARN));
	}

	@Test
	public void flurryStartsAndTracks() {
		// initializeSdk accounts for the start and setting lines. The consumer calls follow it.
		FlurryAnalyticsConsumer.initializeSdk();
		FlurryAnalyticsConsumer flurry = new FlurryAnalyticsConsumer();
		flurry.setUserId("player-9");
		flurry.track("open", map());
		flurry.track("win", map("level", 2, "mode", "hard"));
		flurry.postPurchase("coins", 0.99, "USD");
		assertEquals(Arrays.asList("start YOUR_FLURRY_API_KEY option true context true", "setting false",
				"user player-9", "event open user player-9", "event win {level=2, mode=hard} user player-9",
				"payment coins coins 1 0.99 USD  user player-9"), lastOf(FlurryAgent.given, 6));
	}
}
