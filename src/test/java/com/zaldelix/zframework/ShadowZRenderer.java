package com.zaldelix.zframework;

import com.zaldelix.ctr.CtrApp;
import com.zaldelix.ctr.CtrRenderer;
import com.zaldelix.ctr.CtrView;
import com.zf.ServiceLocator;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The engine's side of ZRenderer for tests: records each native call, answers back and menu. */
@Implements(ZRenderer.class)
public class ShadowZRenderer {
	private static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	public static boolean engineTakesKeys;

	/** Starts the game as the launcher does, with nothing seen by the engine yet. */
	public static ActivityController<CtrApp> start() {
		ActivityController<CtrApp> app = Robolectric.buildActivity(CtrApp.class).setup();
		onGlThread(() -> { });
		calls.clear();
		engineTakesKeys = false;
		return app;
	}

	public static CtrView view() {
		return (CtrView) ServiceLocator.instance().getGLSurfaceView();
	}

	/** Runs the work on the GL view's thread and waits until it (and all queued before) ran. */
	public static void onGlThread(Runnable work) {
		CountDownLatch done = new CountDownLatch(1);
		view().queueEvent(() -> { work.run(); done.countDown(); });
		try {
			if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("GL thread stuck");
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** The surface appears, as the host reports it to the view and the GL thread to the renderer. */
	public static void surface() {
		view().haveSurface = true;
		onGlThread(() -> view().getRenderer().onSurfaceCreated(null, null));
	}

	public static void frame() {
		onGlThread(() -> view().getRenderer().onDrawFrame(null));
	}

	/** What reached the engine since the last call, in order. */
	public static List<String> taken() {
		synchronized (calls) {
			List<String> taken = new ArrayList<String>(calls);
			calls.clear();
			return taken;
		}
	}

	public static int ticks() {
		return Collections.frequency(taken(), "tick");
	}

	/** CtrRenderer's own shadow, so that a renderer made under another test's shadows is not reused. */
	@Implements(CtrRenderer.class)
	public static class OfCtrRenderer extends ShadowZRenderer {
	}

	@Implementation protected static void nativeInit(ZJNIManager jniManager) { calls.add("init"); }
	@Implementation protected static void nativeDestroy() { calls.add("destroy"); }
	@Implementation protected static void nativeSurfaceCreated() { calls.add("surface"); }
	@Implementation protected static void nativeResume() { calls.add("resume"); }
	@Implementation protected static void nativePause() { calls.add("pause"); }
	@Implementation protected static void nativeResize(int width, int height) { calls.add("resize " + width + "x" + height); }
	@Implementation protected static void nativeTick(float deltaTime) { calls.add("tick"); }
	@Implementation protected static void nativeRender() { calls.add("render"); }
	@Implementation protected void nativeDrawFps(int fps) { calls.add("fps " + fps); }
	@Implementation protected void nativePlaybackFinished() { calls.add("playbackFinished"); }

	@Implementation protected boolean nativeBackPressed() {
		calls.add("back");
		return engineTakesKeys;
	}

	@Implementation protected boolean nativeMenuPressed() {
		calls.add("menu");
		return engineTakesKeys;
	}

	@Implementation protected void nativePassTouch(float x, float y, int fingerId, int action) {
		calls.add("touch " + fingerId + " " + ZRenderer.TouchSequence.TouchType.values()[action] + " " + (int) x + "," + (int) y);
	}
}
