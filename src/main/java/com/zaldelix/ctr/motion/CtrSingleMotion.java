package com.zaldelix.ctr.motion;

import android.view.MotionEvent;

/**
 * Single-touch fallback: every event is reported as one pointer with index 0 and id 0, whatever
 * pointerIndex is passed.
 */
public class CtrSingleMotion implements CtrMotion {

	/**
	 * The raw action is returned unmasked.
	 */
	public int getAction(MotionEvent event) {
		return event.getAction();
	}

	public float getX(MotionEvent event, int pointerIndex) {
		// return the first pointer (single touch is being used)
		return event.getX();
	}

	public float getY(MotionEvent event, int pointerIndex) {
		// return the first pointer (single touch is being used)
		return event.getY();
	}

	public int getActionIndex(MotionEvent event) {
		// return the first pointer
		return 0;
	}

	public int getPointerCount(MotionEvent event) {
		// return just one touch of the first pointer
		return 1;
	}

	public int getPointerId(MotionEvent event, int pointerIndex) {
		return 0;
	}
}
