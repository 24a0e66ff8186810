/*
 * Tests GoogleSaveGamesBridge from a set-up CtrApp. The bridge's static native callbacks are
 * shadowed to append "store key=value" strings to heard, with L and f marking longs and floats.
 * Bridges are made through bridge, which records them for cleanup and idles the main looper so
 * their start-up work runs. Sign-in goes through PlayGamesAccessPoint and is answered with an OK
 * result. conflict uses the Games snapshot API directly to make commits from other devices race
 * with the bridge's own opens.
 */
package com.zf3.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.zaldelix.ctr.CtrApp;
import com.zf3.googleplayservices.PlayGamesAccessPoint;
import com.zf3.googleplayservices.PlayGamesAccessPointTest;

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
import java.util.HashSet;
import java.util.List;

import services.ContextProvider;

/** Saved games from the started CtrApp, as the engine drives the bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GoogleSaveGamesBridgeTest.ShadowBridge.class)
public class GoogleSaveGamesBridgeTest {
	/**
	 * Static so the static shadow methods can reach it. It is cleared after each setup.
	 */
	static final List<String> heard = new ArrayList<String>();
	/**
	 * Every bridge created in a test, so finish can clean up each one before the activity is
	 * destroyed.
	 */
	private final List<GoogleSaveGamesBridge> bridges = new ArrayList<GoogleSaveGamesBridge>();
	private ActivityController<CtrApp> controller;

	@Implements(GoogleSaveGamesBridge.class)
	public static class ShadowBridge {
		@Implementation
		protected static void onReady(long store) {
			heard.add(store + " ready");
		}

		@Implementation
		protected static void onBool(long store, String key, boolean value) {
			heard.add(store + " " + key + "=" + value);
		}

		@Implementation
		protected static void onString(long store, String key, String value) {
			heard.add(store + " " + key + "=" + value);
		}

		@Implementation
		protected static void onInt(long store, String key, int value) {
			heard.add(store + " " + key + "=" + value);
		}

		@Implementation
		protected static void onLong(long store, String key, long value) {
			heard.add(store + " " + key + "=" + value + "L");
		}

		@Implementation
		protected static void onFloat(long store, String key, float value) {
			heard.add(store + " " + key + "=" + value + "f");
		}

		@Implementation
		protected static void onDouble(long store, String key, double value) {
			heard.add(store + " " + key + "=" + value);
		}
	}

	@Before
	public void start() {
		controller = Robolectric.buildActivity(CtrApp.class).setup();
		// Cleared after setup, so only callbacks raised by the test itself are kept.
		heard.clear();
	}

	@After
	public void finish() {
		for (GoogleSaveGamesBridge bridge : bridges) {
			bridge.cleanup();
		}
		controller.destroy();
	}

	private GoogleSaveGamesBridge bridge(long store) {
		GoogleSaveGamesBridge bridge = new GoogleSaveGamesBridge(store);
		bridges.add(bridge);
		// Idling runs whatever the new bridge posted to the main looper before the test uses it.
		ShadowLooper.idleMainLooper();
		return bridge;
	}

	private PlayGamesAccessPoint signIn() {
		PlayGamesAccessPoint accessPoint = ContextProvider.getInstance().getService(PlayGamesAccessPoint.class);
		accessPoint.signIn();
		// Answers the pending sign-in with RESULT_OK. After this the access point is signed in.
		PlayGamesAccessPointTest.answerSignIn(controller.get(), Activity.RESULT_OK);
		return accessPoint;
	}

	private static <R> R await(PendingResult<R> pending) {
		final List<R> result = new ArrayList<R>();
		// The callback only adds to the list. Idling the main looper delivers the result, and if
		// nothing arrives, get(0) throws IndexOutOfBoundsException.
		pending.setResultCallback(result::add);
		ShadowLooper.idleMainLooper();
		return result.get(0);
	}

	@Test
	public void signInSynchronisesAndTellsTheEngineReady() {
		GoogleSaveGamesBridge bridge = bridge(7);
		// Before sign-in the bridge is unavailable. Signing in syncs it and reports store 7 as
		// ready.
		assertFalse(bridge.isAvailable());
		signIn();
		assertEquals(Arrays.asList("7 ready"), heard);
		assertTrue(bridge.isAvailable());
	}

	/**
	 * Store 1 without sign-in, holding one key of each supported type.
	 */
	private GoogleSaveGamesBridge bridgeWithEachType() {
		GoogleSaveGamesBridge bridge = bridge(1);
		bridge.setBool("b", true);
		bridge.setInt("i", 3);
		bridge.setLong("l", 4L);
		bridge.setFloat("f", 0.5f);
		bridge.setDouble("d", 0.25);
		bridge.setString("s", "text");
		return bridge;
	}

	@Test
	public void typedValuesReadBackAndAMismatchGivesTheDefault() {
		GoogleSaveGamesBridge bridge = bridgeWithEachType();
		assertTrue(bridge.getBool("b", false));
		assertEquals(3, bridge.getInt("i", 0));
		assertEquals(4L, bridge.getLong("l", 0));
		assertEquals(0.5f, bridge.getFloat("f", 0), 0);
		assertEquals(0.25, bridge.getDouble("d", 0), 0);
		assertEquals("text", bridge.getString("s", null));
		// Each getter wants its own type: an int is no long, a float no double, a missing key its default.
		assertEquals(-1L, bridge.getLong("i", -1));
		assertEquals(-1, bridge.getInt("l", -1));
		assertEquals(-1, bridge.getDouble("f", -1), 0);
		// The string getter on a boolean key returns the given default, and the boolean getter on
		// a string key returns false.
		assertEquals("none", bridge.getString("b", "none"));
		assertFalse(bridge.getBool("s", false));
		assertEquals(-1, bridge.getInt("missing", -1));
	}

	@Test
	public void acceptVisitorHandsEachValueToTheEngine() {
		GoogleSaveGamesBridge bridge = bridgeWithEachType();
		// Each entry is tagged 9, the number passed here, not the bridge's store 1. A set is
		// compared because the visiting order is not fixed.
		bridge.acceptVisitor(9);
		assertEquals(new HashSet<String>(Arrays.asList("9 b=true", "9 i=3", "9 l=4L", "9 f=0.5f", "9 d=0.25",
				"9 s=text")), new HashSet<String>(heard));
	}

	@Test
	public void commitIsReadBackByANewBridge() {
		signIn();
		GoogleSaveGamesBridge first = bridge(1);
		first.setInt("level", 12);
		first.setString("name", "cat");
		// The commit is left to finish on the main looper before the second bridge opens the saved
		// game.
		first.commit();
		ShadowLooper.idleMainLooper();
		GoogleSaveGamesBridge second = bridge(2);
		assertTrue(heard.contains("2 ready"));
		assertEquals(12, second.getInt("level", 0));
		assertEquals("cat", second.getString("name", null));
	}

	@Test
	public void eraseAndClearRemoveKeysAndClearIsCommitted() {
		signIn();
		GoogleSaveGamesBridge first = bridge(1);
		first.setInt("a", 1);
		first.setInt("b", 2);
		first.erase("a");
		assertFalse(first.hasKey("a"));
		assertTrue(first.hasKey("b"));
		// erase removes the key from allKeys as well as from hasKey.
		assertArrayEquals(new String[] {"b"}, first.allKeys());
		first.commit();
		ShadowLooper.idleMainLooper();
		// clear is committed too, so a new bridge that opens the saved game afterwards finds no
		// keys.
		first.clear();
		ShadowLooper.idleMainLooper();
		assertEquals(0, first.allKeys().length);
		assertEquals(0, bridge(2).allKeys().length);
	}

	@Test
	public void signOutClearsTheBridge() {
		PlayGamesAccessPoint accessPoint = signIn();
		GoogleSaveGamesBridge bridge = bridge(1);
		bridge.setInt("level", 12);
		// Signing out, once the looper runs, empties the bridge's values and makes it unavailable.
		accessPoint.signOut();
		ShadowLooper.idleMainLooper();
		assertFalse(bridge.hasKey("level"));
		assertFalse(bridge.isAvailable());
	}

	@Test
	public void cleanupStopsListeningForSignIn() {
		GoogleSaveGamesBridge bridge = bridge(4);
		// After cleanup, a later sign-in no longer reaches this bridge, so store 4 is never
		// reported ready.
		bridge.cleanup();
		signIn();
		assertFalse(heard.contains("4 ready"));
	}

	@Test
	public void conflictsAreResolvedAndTheOpenRetriedAtMostThreeTimes() {
		// The API client of the signed-in access point lets the test write to the same saved game
		// the bridges open.
		GoogleApiClient apiClient = signIn().getApiClient();
		GoogleSaveGamesBridge first = bridge(1);
		first.setInt("level", 12);
		first.commit();
		ShadowLooper.idleMainLooper();
		// Two conflicts: resolved, and the third open finds the saved game.
		conflict(apiClient, 2);
		assertEquals(12, bridge(2).getInt("level", 0));
		// Three conflicts: after the third resolution the bridge stops opening, with nothing loaded.
		conflict(apiClient, 3);
		GoogleSaveGamesBridge third = bridge(3);
		assertTrue(heard.contains("3 ready"));
		assertFalse(third.hasKey("level"));
	}

	/** Other devices: all open the same version, then each commits it; all but the first conflict. */
	private static void conflict(GoogleApiClient apiClient, int conflicts) {
		List<Snapshot> opened = new ArrayList<Snapshot>();
		// Opens conflicts + 1 copies of the same version. For 2, three copies are opened, the
		// first commit lands, and the other two each conflict with it.
		for (int i = 0; i <= conflicts; i++) {
			opened.add(await(Games.Snapshots.open(apiClient, "storage", true)).getSnapshot());
		}
		for (Snapshot snapshot : opened) {
			Snapshots.CommitSnapshotResult result = await(
					Games.Snapshots.commitAndClose(apiClient, snapshot, SnapshotMetadataChange.EMPTY_CHANGE));
			// Every commit reports status 0, the conflicting ones included.
			assertEquals(0, result.getStatus().getStatusCode());
		}
	}
}
