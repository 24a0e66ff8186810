/*
 * Tests AndroidPreferences: typed setters and getters, commit to the zf3_prefs shared preferences
 * file, reading back in a new instance, erase, clear, key listing and acceptVisitor. The Engine
 * shadow records the visitor's static callbacks as handle, type, key and value. withOneOfEach sets
 * one key of each of the six types without committing, and tests commit when a later instance has
 * to see the values.
 */
package com.zf3.preferences;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.zaldelix.ctr.CtrApp;
import com.zf.ServiceLocator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidPreferencesTest.Engine.class)
public class AndroidPreferencesTest {
	/** The engine's visitor callbacks: records each value handed to it. */
	@Implements(AndroidPreferences.class)
	public static class Engine {
		/**
		 * Static because the callbacks are static; cleared before each test.
		 */
		static final List<String> visited = new ArrayList<String>();

		@Implementation
		protected static void onInt(long handle, String key, int value) { visited.add(handle + " int " + key + "=" + value); }
		@Implementation
		protected static void onString(long handle, String key, String value) { visited.add(handle + " string " + key + "=" + value); }
		@Implementation
		protected static void onDouble(long handle, String key, double value) { visited.add(handle + " double " + key + "=" + value); }
		@Implementation
		protected static void onFloat(long handle, String key, float value) { visited.add(handle + " float " + key + "=" + value); }
		@Implementation
		protected static void onBool(long handle, String key, boolean value) { visited.add(handle + " bool " + key + "=" + value); }
		@Implementation
		protected static void onLong(long handle, String key, long value) { visited.add(handle + " long " + key + "=" + value); }
	}

	@Before
	public void start() {
		Robolectric.buildActivity(CtrApp.class).setup();
		Engine.visited.clear();
	}

	private static AndroidPreferences withOneOfEach() {
		AndroidPreferences prefs = new AndroidPreferences();
		prefs.setBool("sound", true);
		prefs.setInt("level", 7);
		// 1L << 40 is 1099511627776, beyond int range, so only a long can hold it.
		prefs.setLong("time", 1L << 40);
		prefs.setFloat("volume", 0.5f);
		prefs.setDouble("score", 2.25);
		prefs.setString("name", "om");
		return prefs;
	}

	@Test
	public void eachTypeIsReadBackAndCommittedUnderZf3Keys() {
		AndroidPreferences prefs = withOneOfEach();
		assertTrue(prefs.getBool("sound", false));
		assertEquals(7, prefs.getInt("level", 0));
		assertEquals(1L << 40, prefs.getLong("time", 0));
		assertEquals(0.5f, prefs.getFloat("volume", 0), 0);
		assertEquals(2.25, prefs.getDouble("score", 0), 0);
		assertEquals("om", prefs.getString("name", null));
		// Nothing reaches the file before this commit.
		prefs.commit();

		SharedPreferences file = ServiceLocator.instance().getGlobalContext()
				.getSharedPreferences("zf3_prefs", Context.MODE_PRIVATE);
		// Stored keys carry a zf3_ prefix.
		assertEquals(7, file.getInt("zf3_level", 0));
		// A double is stored as the long holding its raw bits, and its key, without the prefix, is
		// listed in the doubles set, so a reader knows to convert it back.
		assertEquals(Double.doubleToRawLongBits(2.25), file.getLong("zf3_score", 0));
		assertEquals(Collections.singleton("score"), file.getStringSet("doubles", null));
	}

	@Test
	public void gettersReturnTheDefaultForAnotherType() {
		AndroidPreferences prefs = withOneOfEach();
		// A getter returns the default when the key holds another type. level is an int, so
		// getLong gives -1; time is a long, so getInt gives -1. A float read as a double, and a
		// double read as a float, also give the default.
		assertEquals(-1L, prefs.getLong("level", -1L));
		assertEquals(-1, prefs.getInt("time", -1));
		assertEquals(-1.0, prefs.getDouble("volume", -1.0), 0);
		assertEquals(-1f, prefs.getFloat("score", -1f), 0);
		assertFalse(prefs.getBool("name", false));
		assertEquals("none", prefs.getString("sound", "none"));
		assertEquals("none", prefs.getString("missing", "none"));
	}

	@Test
	public void aNewInstanceReadsWhatTheLastCommittedDoublesAndLongsApart() {
		withOneOfEach().commit();
		AndroidPreferences next = new AndroidPreferences();
		// A new instance reads the committed file and, through the doubles set, tells the double
		// score apart from the long time.
		assertEquals(2.25, next.getDouble("score", 0), 0);
		assertEquals(1L << 40, next.getLong("time", 0));
		assertEquals(0.5f, next.getFloat("volume", 0), 0);

		// An erased double set again as a long comes back as a long.
		next.erase("score");
		next.setLong("score", 3L);
		next.commit();
		assertEquals(3L, new AndroidPreferences().getLong("score", 0));

		// An uncommitted set is not visible to a new instance, which still sees the committed 7.
		AndroidPreferences uncommitted = new AndroidPreferences();
		uncommitted.setInt("level", 8);
		assertEquals(7, new AndroidPreferences().getInt("level", 0));
	}

	@Test
	public void eraseClearHasKeyAndAllKeys() {
		AndroidPreferences prefs = withOneOfEach();
		// Keys come back without the prefix and without the doubles entry; they are sorted here
		// because the test does not rely on their order.
		String[] keys = prefs.allKeys();
		Arrays.sort(keys);
		assertArrayEquals(new String[] {"level", "name", "score", "sound", "time", "volume"}, keys);
		prefs.erase("level");
		assertFalse(prefs.hasKey("level"));
		assertTrue(prefs.hasKey("name"));
		prefs.commit();
		// Erasing then committing removes the key from the file as well.
		assertFalse(new AndroidPreferences().hasKey("level"));

		// After clear and commit, a new instance sees only the key set afterwards, and that double
		// still reads back as 0.25.
		prefs.clear();
		prefs.setDouble("ratio", 0.25);
		prefs.commit();
		AndroidPreferences next = new AndroidPreferences();
		assertArrayEquals(new String[] {"ratio"}, next.allKeys());
		assertEquals(0.25, next.getDouble("ratio", 0), 0);
	}

	@Test
	public void acceptVisitorHandsEachValueToTheCallbackOfItsType() {
		withOneOfEach().commit();
		new AndroidPreferences().acceptVisitor(42L);
		// Sorted because the visit order is not checked.
		Collections.sort(Engine.visited);
		// Each value reaches the callback for its own type, and the double arrives as 2.25, not as
		// its raw bits.
		assertEquals(Arrays.asList("42 bool sound=true", "42 double score=2.25", "42 float volume=0.5",
				"42 int level=7", "42 long time=1099511627776", "42 string name=om"), Engine.visited);
	}
}
