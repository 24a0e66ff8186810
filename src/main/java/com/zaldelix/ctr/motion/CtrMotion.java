/*
 * Reads the action, pointer count, ids and coordinates of a MotionEvent, each pointer addressed by
 * its index in the event.
 */
package com.zaldelix.ctr.motion;

import android.view.MotionEvent;

/**
 * Reads the pointers of a touch event.
 */
public interface CtrMotion {
	int getAction(MotionEvent event);

	float getX(MotionEvent event, int pointerIndex);

	float getY(MotionEvent event, int pointerIndex);

	int getActionIndex(MotionEvent event);

	int getPointerCount(MotionEvent event);

	int getPointerId(MotionEvent event, int pointerIndex);
}
