/*
 * Drives a native engine from a GLSurfaceView renderer through a small state machine. It moves
 * UNKNOWN to UNINITIALIZED on the first surface, to RUNNING on the first draw, and between PAUSED,
 * NEED_RESUME and NEED_PAUSE from lifecycle and video playback callbacks. onDrawFrame reads that
 * state to decide whether to initialize, resume, tick and render, render only, or clear to black.
 * Touch events pass through onTouchEvent into static per-pointer TouchSequence queues, which are
 * drained to native before each running tick. Ticks use a fixed 0.016 step while playedTicks
 * follows a nominal 55 FPS clock, allowing one catch-up tick per frame.
 */
package com.zaldelix.zframework;

import android.annotation.SuppressLint;
import android.opengl.GLSurfaceView;
import android.provider.Settings;
import android.view.MotionEvent;

import androidx.core.view.MotionEventCompat;

import com.zaldelix.ctr.CtrApp;
import com.zaldelix.ctr.CtrView;
import com.zaldelix.ctr.motion.CtrMotion;
import com.zaldelix.ctr.motion.CtrMultiMotion;
import com.zaldelix.ctr.motion.CtrSingleMotion;
import com.zf.utils.ZLog;

import java.util.LinkedList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ZRenderer implements GLSurfaceView.Renderer {
	private static final String TAG = "Renderer[java]";
	protected static final int MAX_TOUCHES = 5;
	public ZJNIManager jniManager;
	/**
	 * 1e9 / 55 rounded down; playedTicks advances by this much per tick, not by real elapsed time.
	 */
	private static long DELTA_NANOS = 18181818; // between ticks at 55 FPS
	/**
	 * 35% of a tick, 6,363,636 ns: lag beyond this triggers a catch-up tick.
	 */
	private static long DELTA_NANOS_THRES = (long)(DELTA_NANOS * 0.35);
	private static final long NANOS_IN_SECOND = 1000000 * 1000;
	private boolean drawNothing = false;
	private static final float TICK_DELTA_FLOAT = 0.016f;
	private static final long NANOS_IN_MILLI = 1000000;
	private static final int UNKNOWN = 0;
	private static final int UNINITIALIZED = 1;
	private static final int RUNNING = 2;
	private static final int PAUSED = 3;
	private static final int NEED_RESUME = 4;
	private static final int NEED_PAUSE = 5;
	
	private int state = UNKNOWN;

	private long onResumeTimeStamp = 0;

	/**
	 * Simulated clock in System.nanoTime units; it starts at 0, so the first running frame always
	 * takes a catch-up tick and is then clamped.
	 */
	private long playedTicks = 0;

	private CtrView view;
	/**
	 * Starts at 0, so the first running frame records the whole nanoTime value as its delta,
	 * lowering the shown FPS until ten frames have passed.
	 */
	private long prevTick = 0;

	private boolean playback = false;

	private CtrMotion motion;

	/**
	 * Ring buffer of the last ten frame deltas; fpsDeltasPos is the next slot to overwrite.
	 */
	private long[] fpsDeltas = new long[10];
	private int fpsDeltasPos = 0;

	/**
	 * Per-pointer queue for one frame that keeps the order DOWN, MOVE*, UP or CANCEL by dropping
	 * any event that cannot follow the last known type.
	 */
	static class TouchSequence {
		LinkedList<TouchInfo> currentFrame = new LinkedList<TouchInfo>();
		/**
		 * Type of the last event drained in an earlier frame; starting at UP means the first event
		 * accepted must be DOWN.
		 */
		TouchType previousFrame = TouchType.UP;

		enum TouchType { DOWN, MOVE, UP, CANCEL };

		class TouchInfo {
		    public TouchInfo(TouchType type, float x, float y) {
		        this.type = type;
		        this.x = x;
		        this.y = y;
		    }
			public TouchType type;
			public float x;
			public float y;
	        void setXY(float newX, float newY) {
	            this.x = newX;
	            this.y = newY;
	        }
		}

		/**
		 * The last known type comes from the queue tail, or from previousFrame when the queue is
		 * empty. MOVE, UP and CANCEL are accepted only after DOWN or MOVE, and DOWN only after UP
		 * or CANCEL. Example: DOWN, MOVE(1,1), MOVE(2,2), DOWN queues DOWN then MOVE(2,2).
		 */
		public synchronized void addTouchInfo(TouchType type, float x, float y) {
			TouchType actualFrameType;
			if(currentFrame.isEmpty()) {
				actualFrameType = previousFrame;
			} else {
				actualFrameType = currentFrame.getLast().type;
			}

			switch(type) {
				case CANCEL:
					if( (actualFrameType == TouchType.DOWN) || (actualFrameType == TouchType.MOVE) ) {
						currentFrame.addLast(new TouchInfo(type, x, y));
					}
					break;

				case MOVE:
				    // merge consecutive moves within the frame
                    if( (actualFrameType == TouchType.MOVE) && !currentFrame.isEmpty())
                        currentFrame.getLast().setXY(x, y);
    				else
    					if( (actualFrameType == TouchType.DOWN) || (actualFrameType == TouchType.MOVE) ) {
    						currentFrame.addLast(new TouchInfo(type, x, y));
    					}
					break;

				case UP:
					if( (actualFrameType == TouchType.DOWN) || (actualFrameType == TouchType.MOVE) ) {
						currentFrame.addLast(new TouchInfo(type, x, y));
					}
					break;

				case DOWN:
					if( (actualFrameType == TouchType.UP) || (actualFrameType == TouchType.CANCEL) ) {
						currentFrame.addLast(new TouchInfo(type, x, y));
					}
					break;

			}
		}

		public synchronized void cancel() {
			// Far off-screen coordinates; recorded only while the pointer is down.
			addTouchInfo(TouchType.CANCEL, -1e6f, -1e6f);
		}

        @SuppressWarnings("unchecked")
        public synchronized List<TouchInfo> getTouchesAndClear() {
			// The queue must not be empty, because getLast would throw; processTouches checks
			// hasTouches first.
			List<TouchInfo> retVal = (List<TouchInfo>) currentFrame.clone();
			previousFrame = currentFrame.getLast().type;

			currentFrame.clear();

			return retVal;
		}

		public synchronized boolean hasTouches() {
			return !currentFrame.isEmpty();
		}

		@Override
		public synchronized String toString() {
			String str = previousFrame.toString() + ":";

			for(TouchInfo i : currentFrame) {
				str += i.type.toString() + "->";
			}

			return str;
		}
	}

	protected static TouchSequence[] touchSequences = new TouchSequence[MAX_TOUCHES];
	static {
		for(int i = 0; i < MAX_TOUCHES; i++) {
			touchSequences[i] = new TouchSequence();
		}
	}

	/**
	 * Probes multi-touch support by calling every CtrMultiMotion accessor on a synthetic cancel
	 * event; any Throwable falls back to CtrSingleMotion.
	 */
	public ZRenderer(CtrView ctrView) {
		view = ctrView;

		motion = new CtrSingleMotion();
        // Test if current device able to process multi-touch
        try {
            final MotionEvent testEvent =
                MotionEvent.obtain(1, 1, MotionEvent.ACTION_CANCEL, 0, 0, 1.f, 1.f, 0, 1.f, 1.f, 0, 0);
            motion = new CtrMultiMotion();
            motion.getAction(testEvent);
            motion.getActionIndex(testEvent);
            motion.getPointerCount(testEvent);
            motion.getPointerId(testEvent, 0);
            motion.getX(testEvent, 0);
            motion.getY(testEvent, 0);
        } catch (Throwable t) { 
            motion = new CtrSingleMotion();
        }
	}

	private void processTouches() {
		for(int t = 0; t < MAX_TOUCHES; t++) {
			if(touchSequences[t].hasTouches()) {
				for(final TouchSequence.TouchInfo ti : touchSequences[t].getTouchesAndClear()) {
					// The array index is the finger id; the enum ordinal is the action, so DOWN=0,
					// MOVE=1, UP=2, CANCEL=3.
					nativePassTouch(ti.x, ti.y, t, ti.type.ordinal());
				}
			}
		}
	}

	protected void addEventToTouchSequences(final int pidx, final MotionEvent event, TouchSequence.TouchType type) {
		// Keyed by pointer id rather than index, so a finger keeps its queue when others lift; ids
		// 5 and above are dropped.
		final int id = MotionEventCompat.getPointerId(event, pidx);
		if(id < MAX_TOUCHES) {
			touchSequences[id].addTouchInfo(type,
					MotionEventCompat.getX(event, pidx),
					MotionEventCompat.getY(event, pidx));
		}
	}
	public void clearTouchQueue() {
		// Appends CANCEL only for pointers still down and keeps already queued events.
		for(int i = 0; i < MAX_TOUCHES; i++)
			touchSequences[i].cancel();
	}
	public boolean isPlayback() {
		return playback;
	}
	public boolean onBackPressed() {
		return nativeBackPressed();
	}

	/**
	 * After this, the next frame drawn re-runs nativeInit.
	 */
	public void onDestroy() {
		if(state == UNINITIALIZED)
			return;

		nativeDestroy();
		state = UNINITIALIZED;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		boolean rendered = false;
		// Set by onPrePause and cleared only by onResume from PAUSED; until then every frame is
		// just cleared.
		if (drawNothing) {
			ZLog.i(TAG, "DrawNothing");
		} else {
			if(state != UNKNOWN) {

				// After init the same frame falls through to the RUNNING branch and ticks.
				if(state == UNINITIALIZED) {
					ZLog.i(TAG, "UNINITIALIZED");
					nativeInit(jniManager);

					state = RUNNING;
					// Read the "Don't keep activities" setting; the value is not used
					try {
						Settings.System
								.getInt(CtrApp.getInstance()
										.getContentResolver(),
										Settings.System.ALWAYS_FINISH_ACTIVITIES,
										0);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Resumes and renders one frame without ticking; without a surface the state stays
				// NEED_RESUME and the frame is cleared.
				if(state == NEED_RESUME) {
					if(view.haveSurface) {
						nativeResume();
						nativeRender();
						rendered = true;
						state = RUNNING;
					}
				} else
					if(state == RUNNING) { // RUNNING
						if(view.haveSurface) {
							long newNanos = System.nanoTime();
							long delta = newNanos - prevTick;
							prevTick = newNanos;
							// Keeps every buffered delta positive so the average below stays
							// meaningful.
							if(delta < 1) {
								delta = 1;
							}
							fpsDeltas[fpsDeltasPos++] = delta;
							if(fpsDeltasPos >= fpsDeltas.length)
								fpsDeltasPos = 0;

							long avrDelta = 0;
							for(int i=0; i<fpsDeltas.length;i++) {
								avrDelta += fpsDeltas[i];
							}
							if(avrDelta<1) {
								avrDelta = 1;
							}
							// Ten frames over their summed time: ten deltas of 16,666,666 ns sum
							// to 166,666,660, giving 60.
							int fps = (int) ((fpsDeltas.length * NANOS_IN_SECOND)/avrDelta);

							// Touches are drained before the tick so native sees them this frame.
							processTouches();

							nativeTick(TICK_DELTA_FLOAT);
							playedTicks += DELTA_NANOS;

							// check if need catch-up delta
							if((newNanos - playedTicks) < DELTA_NANOS_THRES) { // no need to catch-up
								if(playedTicks < newNanos)
									playedTicks = newNanos;
							} else if(this.state == RUNNING) {
								nativeTick(TICK_DELTA_FLOAT);
								// check if we still need catch-up delta
								if((newNanos - (playedTicks += DELTA_NANOS)) > DELTA_NANOS_THRES) {
									// If still behind after two ticks, the remaining backlog is
									// dropped except for one threshold's worth.
									playedTicks = newNanos - DELTA_NANOS_THRES;
								}
							}

							if(this.state == RUNNING) {
								nativeRender();
								nativeDrawFps(fps);
								rendered = true;
							}
							// Above 62 FPS the render thread sleeps 9 ms each frame.
							if (fps>62) { //Limit FPS
								try {
									Thread.sleep(9);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					} else {
						if(state == PAUSED) {
							if(view.haveSurface) {
								nativeRender();
								rendered = true;
							}
						}
					}
			}
		}
		// Any frame that rendered nothing, including NEED_PAUSE and UNKNOWN, is cleared to opaque
		// black, and GL errors are ignored.
		if (!rendered)
			try {
				gl.glClearColor(0, 0, 0, 1);
				gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
			} catch (Exception e) {
				// No need to do anything. 
			}

	}
	public boolean onMenuPressed() {
		return nativeMenuPressed();
	}

	public void onPause() {
		ZLog.i(TAG, "CtrRenderer::onPause, state == " + state);

		// Only RUNNING or NEED_PAUSE pause native code; repeated calls are no-ops.
		if(state != RUNNING && state != NEED_PAUSE)
			return;

		nativePause();
		state = PAUSED;	
	}
	public void onPlaybackFinished() {
        // Native code is notified and NEED_RESUME set only if jniManager holds a "videoPlayer";
        // playback is cleared either way.
        final ZVideoPlayer player = (ZVideoPlayer) jniManager.get("videoPlayer");
		if(player != null) {
			nativePlaybackFinished();
			state = NEED_RESUME;
		}

		playback = false;
	}

	public void onPlaybackStarted() {
        final ZVideoPlayer player = (ZVideoPlayer) jniManager.get("videoPlayer");
		if(player != null) {
			// NEED_PAUSE stops ticking and rendering (frames are cleared) until onPause or
			// onSuspend moves to PAUSED.
			state = NEED_PAUSE;
		}

		playback = true;
	}

	public void onPrePause()
	{
		drawNothing = true;
	}

	public void onResume() {
		ZLog.i(TAG, "CtrRenderer::onResume, state == " + state);
		// Only PAUSED is resumed; otherwise drawNothing stays as it was.
		if(state == PAUSED) {
			state = NEED_RESUME;
			onResumeTimeStamp = System.currentTimeMillis();
			drawNothing = false;
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		ZLog.i(TAG, "onSurfaceChanged");
		nativeResize(width, height);
	}

	@SuppressLint("NewApi")
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		ZLog.e(TAG, "onSurfaceCreated, state == " + state);
		// The first surface only marks the renderer for init on the next draw; later surfaces
		// notify native code directly.
		if(state == UNKNOWN) {
			state = UNINITIALIZED;
		} else {
			nativeSurfaceCreated();
		}
	}

	public void onSuspend() {
		ZLog.i(TAG, "CtrRenderer::onSuspend, state == " + state);

		// Same gate as onPause but without calling nativePause.
		if(state != RUNNING && state != NEED_PAUSE)
			return;

		state = PAUSED;
	}

	public boolean onTouchEvent (MotionEvent event)
	{
		// DOWN and UP use pointer index 0, the POINTER variants use the action index, and MOVE and
		// CANCEL cover every pointer; the event is always consumed.
		switch (MotionEventCompat.getActionMasked(event)) {
		case MotionEvent.ACTION_DOWN:
			addEventToTouchSequences(0, event, TouchSequence.TouchType.DOWN);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			addEventToTouchSequences(MotionEventCompat.getActionIndex(event), event, TouchSequence.TouchType.DOWN);
			break;
		case MotionEvent.ACTION_CANCEL:
		{
			int numEvents = MotionEventCompat.getPointerCount(event);
			for (int i = 0; i < numEvents; ++i) {
				addEventToTouchSequences(i, event, TouchSequence.TouchType.CANCEL);
			}
			break;
		}
		case MotionEvent.ACTION_MOVE:
		{
			int numEvents = MotionEventCompat.getPointerCount(event);
			for (int i = 0; i < numEvents; ++i) {
				addEventToTouchSequences(i, event, TouchSequence.TouchType.MOVE);
			}
			break;
		}
		case MotionEvent.ACTION_UP:
			addEventToTouchSequences(0, event, TouchSequence.TouchType.UP);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			addEventToTouchSequences(MotionEventCompat.getActionIndex(event), event, TouchSequence.TouchType.UP);
			break;
		}

		return true;
	}

	private static native void nativeInit(ZJNIManager jniManager);
	private static native void nativeDestroy();
	private static native void nativeSurfaceCreated();
	private static native void nativeResume();
	private static native void nativePause();
	private native boolean nativeBackPressed();
	private native boolean nativeMenuPressed();
	private static native void nativeResize(int width, int height);
	private static native void nativeTick(float deltaTime);
	private static native void nativeRender();
	private native void nativeDrawFps(int fps);
	private native void nativePlaybackFinished();
	private native void nativePassTouch(float x, float y, int fingerId, int action);

	public interface Callback {
		void call();
	}

}
