/*
 * Tests the renderer through the ShadowZRenderer helpers. start launches the activity, surface and
 * frame each run one surface creation or one frame on the GL thread, and taken yields the engine
 * calls logged since it was last read. ticks counts the ticks of the last frame. Each test moves
 * the shadowed system clock forward before a frame, so the fixed tick rate is checked against
 * simulated time and not against the host's real time.
 */
package com.zaldelix.zframework;

import static com.zaldelix.zframework.ShadowZRenderer.frame;
import static com.zaldelix.zframework.ShadowZRenderer.onGlThread;
import static com.zaldelix.zframework.ShadowZRenderer.surface;
import static com.zaldelix.zframework.ShadowZRenderer.taken;
import static com.zaldelix.zframework.ShadowZRenderer.ticks;
import static com.zaldelix.zframework.ShadowZRenderer.view;
import static android.view.MotionEvent.ACTION_CANCEL;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_POINTER_UP;
import static android.view.MotionEvent.ACTION_UP;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import com.zaldelix.ctr.CtrApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowZRenderer.class, ShadowZRenderer.OfCtrRenderer.class })
public class ZRendererTest {
	// One fifty-fifth of a second in nanoseconds: 1,000,000,000 / 55 = 18,181,818.18, truncated.
	// Frames spaced this far apart each earn exactly one tick.
	private static final long TICK = 18181818;
	// Replaced before each test, and again on each launch in the lifecycle test, so lifecycle
	// calls go to the current activity.
	private ActivityController<CtrApp> app;

	@Before
	public void startGame() {
		// A fresh launch before each test, so the log starts with no surface and no frame yet.
		app = ShadowZRenderer.start();
	}

	/** The engine started and ticking once a frame. */
	private static void running() {
		// One surface and four frames take the engine past init. The final taken then discards
		// that start-up log, so each test asserts only its own entries.
		surface();
		for (int i = 0; i < 4; i++) frameAfter(TICK);
		taken();
	}

	/** Holds the GL thread for 200 ms of real time. */
	private static void longFrame() {
		try {
			// This is a real sleep, not a clock advance. Queued on the GL thread, it keeps that
			// thread busy while the activity is being destroyed.
			Thread.sleep(200);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	private static void frameAfter(long nanos) {
		// The clock moves first, so the frame measures this interval as its elapsed time.
		ShadowSystemClock.advanceBy(Duration.ofNanos(nanos));
		frame();
	}

	@Test
	public void engineStartsOnTheFirstFrameAfterTheFirstSurfaceThenTicksRendersAndCountsFps() {
		// A frame before any surface exists starts nothing.
		frame();
		assertEquals(asList(), taken());
		surface();
		assertEquals(asList(), taken());
		// The first frame after the first surface runs init and two ticks before it renders. Only
		// the first four entries are checked.
		frameAfter(TICK);
		assertEquals(asList("init", "tick", "tick", "render"), taken().subList(0, 4));
		for (int i = 0; i < 10; i++) frameAfter(TICK);
		taken();
		frameAfter(TICK);
		// The twelfth frame since start also reports the frame rate, 55, after its own tick and
		// render.
		assertEquals(asList("tick", "render", "fps 55"), taken());

		// A size change made on the GL thread is logged as resize. The next surface creation is
		// logged as surface.
		onGlThread(() -> view().getRenderer().onSurfaceChanged(null, 320, 470));
		surface();
		assertEquals(asList("resize 320x470", "surface"), taken());
	}

	@Test
	public void ticksKeepFiftyFivePerSecondCatchingUpAtMostOneTickAFrame() {
		running();
		// Frames exactly one TICK apart give one tick each.
		frameAfter(TICK);
		assertEquals(1, ticks());
		// two ticks late: one more tick to catch up
		frameAfter(2 * TICK);
		assertEquals(2, ticks());
		// a second's stall is not made up: the lag is capped and gone two frames on
		frameAfter(55 * TICK);
		assertEquals(2, ticks());
		List<Integer> next = new ArrayList<Integer>();
		for (int i = 0; i < 3; i++) {
			frameAfter(TICK);
			next.add(ticks());
		}
		// The stall frame and the frame after it each run two ticks, then steady frames return to
		// one.
		assertEquals(asList(2, 1, 1), next);
		// faster frames earn no extra ticks
		frameAfter(TICK / 2);
		assertEquals(1, ticks());
	}

	@Test
	public void pauseSuspendResumeAndDestroyReachTheEngineOnce() {
		running();
		app.pause();
		onGlThread(() -> view().getRenderer().onPause()); // a second pause is ignored
		frameAfter(TICK);
		// The two pause calls reach the engine as a single pause, and a frame while paused logs no
		// tick or render.
		assertEquals(asList("pause"), taken());

		app.resume();
		// After resume, a frame without a surface logs nothing, not even the resume.
		view().haveSurface = false;
		frameAfter(TICK);
		assertEquals(asList(), taken());
		view().haveSurface = true;
		frameAfter(TICK);
		frameAfter(TICK);
		assertEquals(asList("resume", "render", "tick"), taken().subList(0, 3));

		// While suspended, a frame renders but does not tick. A pause and resume then logs resume
		// before rendering again.
		onGlThread(() -> view().getRenderer().onSuspend());
		frameAfter(TICK);
		assertEquals(asList("render"), taken());
		app.pause().resume();
		frameAfter(TICK);
		assertEquals(asList("resume", "render"), taken());

		// destroyed at once after stop: the engine is destroyed before the GL thread goes, once
		app.pause().stop().destroy();
		// Calling onDestroy again after the activity's destroy adds no second destroy entry.
		view().getRenderer().onDestroy();
		assertEquals(asList("pause", "destroy"), taken());

		// each new launch in the same process starts the engine again and destroys it, even when the
		// GL thread is still busy with a long frame as the window goes
		for (int launch = 0; launch < 5; launch++) {
			app = ShadowZRenderer.start();
			surface();
			frameAfter(TICK);
			assertEquals("init", taken().get(0));
			view().queueEvent(ZRendererTest::longFrame);
			app.pause().stop().destroy();
			assertEquals(asList("pause", "destroy"), taken());
		}
	}

	/** The host hands the view a touch: pointer ids, each with its x (= y). */
	private static void send(int action, int index, float... idsAndXs) {
		// The arguments alternate pointer id and coordinate, so half their length is the pointer
		// count. Ids are cast from float.
		int count = idsAndXs.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = (int) idsAndXs[2 * i];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = coords[i].y = idsAndXs[2 * i + 1];
		}
		// The pointer index is shifted into the action's pointer-index bits, as MotionEvent
		// encodes POINTER_DOWN and POINTER_UP. For example, index 2 with ids 0, 1, 5 names the
		// finger with id 5.
		view().dispatchTouchEvent(MotionEvent.obtain(0, 0, action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void touchesReachTheEngineOncePerFramePerFingerInOrderMergedAndDeduplicated() {
		running();
		send(ACTION_DOWN, 0, 0, 10);
		send(ACTION_POINTER_DOWN, 1, 0, 10, 1, 20);
		send(ACTION_MOVE, 0, 0, 11, 1, 21);
		send(ACTION_MOVE, 0, 0, 12, 1, 22);
		send(ACTION_POINTER_DOWN, 2, 0, 12, 1, 22, 5, 50);
		send(ACTION_POINTER_UP, 1, 0, 12, 1, 22, 5, 50);
		send(ACTION_POINTER_DOWN, 0, 0, 12, 5, 50);
		frameAfter(TICK);
		// Each finger's entries come together, in id order, before the tick. Finger 0's moves to
		// 11 and 12 arrive as a single MOVE at 12, and finger 1's as one MOVE at 22.
		assertEquals(asList("touch 0 DOWN 10,10", "touch 0 MOVE 12,12",
				"touch 1 DOWN 20,20", "touch 1 MOVE 22,22", "touch 1 UP 22,22", "tick"), taken().subList(0, 6));

		send(ACTION_MOVE, 0, 0, 13, 5, 51);
		send(ACTION_CANCEL, 0, 0, 13, 5, 51);
		send(ACTION_UP, 0, 0, 13);
		send(ACTION_MOVE, 0, 0, 14);
		frameAfter(TICK);
		// In the next frame, finger 0's move comes first and then its cancel.
		assertEquals(asList("touch 0 MOVE 13,13", "touch 0 CANCEL 13,13"), taken().subList(0, 2));
	}

	@Test
	public void clearTouchQueueCancelsOnlyTheFingersThatAreDown() {
		running();
		send(ACTION_DOWN, 0, 0, 10);
		send(ACTION_POINTER_DOWN, 1, 0, 10, 1, 20);
		send(ACTION_POINTER_UP, 1, 0, 10, 1, 20);
		frameAfter(TICK);
		taken();
		// Only finger 0 is still down, so only it gets a CANCEL, placed at -1000000 on both axes.
		// Finger 1 is already up and gets none.
		view().getRenderer().clearTouchQueue();
		frameAfter(TICK);
		assertEquals(asList("touch 0 CANCEL -1000000,-1000000", "tick"), taken().subList(0, 2));
		// With no finger down, a second clear adds no touch, so the frame starts with its tick.
		view().getRenderer().clearTouchQueue();
		frameAfter(TICK);
		assertEquals("tick", taken().get(0));
	}
}
