/*
 * Tests PlayoneManager's icon ad. The nested shadow replaces the two native callbacks and queues
 * one line per call, holding the delegate and the thread the call came on. The tests poll that
 * queue with a timeout because the calls arrive from other threads. Each test starts CtrApp and
 * then makes a manager with delegate 7, so "started 7" and "closed 7" are the expected lines, both
 * on the game thread.
 */
package com.zaldelix.ctr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import n6.j0_2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

/** The audio ad the engine shows through PlayoneManager, on the PlayOn kit's stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayoneManagerTest.ShadowPlayoneManager.class)
public class PlayoneManagerTest {
	@Implements(PlayoneManager.class)
	public static class ShadowPlayoneManager {
		/**
		 * Static and shared between tests, so startAndCreate clears it. It is blocking so the test
		 * can wait for calls made on another thread.
		 */
		static final BlockingQueue<String> engine = new LinkedBlockingQueue<String>();

		@Implementation
		protected void onAdStartedNative(long delegate) {
			engine.add("started " + delegate + onWhichThread());
		}

		@Implementation
		protected void onAdClosedNative(long delegate) {
			engine.add("closed " + delegate + onWhichThread());
		}
	}

	/**
	 * GLSurfaceView threads have names starting with "GLThread", so any of them reads as the game
	 * thread. Other threads are named in full.
	 */
	static String onWhichThread() {
		String name = Thread.currentThread().getName();
		return name.startsWith("GLThread") ? " on the game thread" : " on " + name;
	}

	private PlayoneManager manager;

	@Before
	public void startAndCreate() {
		// The running game supplies the GL thread on which both engine calls are expected.
		Robolectric.buildActivity(CtrApp.class).setup();
		ShadowPlayoneManager.engine.clear();
		manager = new PlayoneManager();
		manager.setDelegate(7);
	}

	private static String engineCall() throws InterruptedException {
		// Returns null if nothing arrives within 5 seconds, which fails the equality checks below.
		return ShadowPlayoneManager.engine.poll(5, TimeUnit.SECONDS);
	}

	@Test
	public void showsTheAdAndTellsTheEngineItStartedAndClosed() throws InterruptedException {
		assertTrue(j0_2.l().isInitialized());
		manager.onGamePause();
		assertTrue(j0_2.l().isPaused());
		manager.onGameResume();
		assertFalse(j0_2.l().isPaused());

		manager.showIconAd();
		// Advancing the main looper's clock by 500 ms lets the pending readiness check run, after
		// which the start reaches the engine.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals("started 7 on the game thread", engineCall());
		manager.killAd();
		assertEquals("closed 7 on the game thread", engineCall());
	}

	@Test
	public void showIconAdPollsUntilTheUnitIsReadyAndRefusesASecondCallWhileShowing() throws InterruptedException {
		manager.showIconAd();
		// No start arrives within 1.3 s of real waiting, because the main looper has not been
		// advanced yet.
		assertNull(ShadowPlayoneManager.engine.poll(1300, TimeUnit.MILLISECONDS));
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals("started 7 on the game thread", engineCall());

		// Refused: the unit up is still the one killAd closes.
		manager.showIconAd();
		manager.killAd();
		assertEquals("closed 7 on the game thread", engineCall());
	}
}
