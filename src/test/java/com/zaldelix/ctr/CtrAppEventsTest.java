/*
 * Checks that CtrApp sends back and menu presses to the engine first and sends permission results
 * only to the callback registered under the same request code. ShadowZRenderer logs each key as
 * "back" or "menu" and answers with engineTakesKeys, so the activity's own key handling runs only
 * when that flag is false. ShadowZRenderer.start() clears the log and resets the flag before each
 * test, so a test that wants the engine to keep keys must set the flag before pressing.
 */
package com.zaldelix.ctr;

import static com.zaldelix.zframework.ShadowZRenderer.taken;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.zaldelix.zframework.ShadowZRenderer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** What CtrApp hands on from the host: keys to the engine, permission results to their callback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowZRenderer.class, ShadowZRenderer.OfCtrRenderer.class })
public class CtrAppEventsTest {
	private CtrApp app;

	@Before
	public void startGame() {
		app = ShadowZRenderer.start().get();
	}

	// Returns what dispatchKeyEvent reports for a menu key-down, so true means the key was
	// handled.
	private boolean menu() {
		return app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
	}

	@Test
	public void backAndMenuReachTheEngineWhichKeepsThem() {
		ShadowZRenderer.engineTakesKeys = true;
		app.onBackPressed();
		assertTrue(menu());
		assertEquals(asList("back", "menu"), taken());
		// The engine kept back, so the activity's default back handling never ran and the activity
		// stays open.
		assertFalse(app.isFinishing());
	}

	@Test
	public void keysTheEngineLeavesGetTheActivityDefault() {
		app.onBackPressed();
		assertFalse(menu());
		assertEquals(asList("back", "menu"), taken());
		// The engine answered false, so back fell through to the activity default, which finishes
		// it.
		assertTrue(app.isFinishing());
	}

	@Test
	public void aPermissionResultReachesOnlyTheCallbackOfItsRequestCode() {
		List<String> heard = new ArrayList<String>();
		app.addPermissionsResultCallback(1, (code, permissions, results) -> heard.add("first " + code));
		app.addPermissionsResultCallback(2, (code, permissions, results) -> heard.add("second " + code + " " + permissions[0] + " " + results[0]));
		app.onRequestPermissionsResult(2, new String[] { "android.permission.POST_NOTIFICATIONS" }, new int[] { 0 });
		// No callback is registered for code 3, so this result reaches no listener and the list
		// keeps its single entry.
		app.onRequestPermissionsResult(3, new String[0], new int[0]);
		assertEquals(asList("second 2 android.permission.POST_NOTIFICATIONS 0"), heard);
	}
}
