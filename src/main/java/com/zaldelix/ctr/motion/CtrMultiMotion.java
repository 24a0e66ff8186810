/*
 * Passes each call straight to the MotionEvent's own multi-pointer methods.
 */
package com.zaldelix.ctr.motion;

import android.view.MotionEvent;

/**
 * Multi-touch: each pointer of the event by its index.
 */
public class CtrMultiMotion implements CtrMotion {

	public int getAction(MotionEvent event) {
		// Masked, so the pointer index bits are removed; for example, a second finger down gives
		// ACTION_POINTER_DOWN.
		return event.getActionMasked();
	}

	public float getX(MotionEvent event, int pointerIndex) {
		return event.getX(pointerIndex);
	}

	public float getY(MotionEvent event, int pointerIndex) {
		return event.getY(pointerIndex);
	}

	public int getActionIndex(MotionEvent event) {
		// For POINTER_DOWN and POINTER_UP, the index of the pointer that went down or up.
		return event.getActionIndex();
	}

	public int getPointerCount(MotionEvent event) {
		return event.getPointerCount();
	}

	public int getPointerId(MotionEvent event, int pointerIndex) {
		// Ids stay the same for the whole gesture, while indices can shift as fingers are added or
		// lifted.
		return event.getPointerId(pointerIndex);
	}
}
