/*
 * Checks that the started game window sets all six immersive full-screen flags in FULL_SCREEN. It
 * also checks that after the bars come back (visibility 0) the decor view gets exactly those flags
 * again.
 */
package com.zaldelix.zframework;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.zaldelix.ctr.CtrApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZActivitiesTest {
	/**
	 * At start the check masks with & so only these bits count; after the change the whole value
	 * must equal the mask.
	 */
	private static final int FULL_SCREEN = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

	@Test
	public void theGameIsFullScreenAndStaysSoWhenTheBarsComeBack() {
		View decor = Robolectric.buildActivity(CtrApp.class).setup().get().getWindow().getDecorView();
		assertEquals(FULL_SCREEN, decor.getSystemUiVisibility() & FULL_SCREEN);
		// Clearing the flags and dispatching the change mimics the system showing the bars again,
		// and the game must set them back.
		decor.setSystemUiVisibility(0);
		decor.dispatchSystemUiVisibilityChanged(0);
		assertEquals(FULL_SCREEN, decor.getSystemUiVisibility());
	}
}
