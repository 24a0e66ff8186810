/*
 * A GLSurfaceView using OpenGL ES 2 that draws through its CtrRenderer, records whether its
 * surface exists, and passes every touch event to the renderer.
 */
package com.zaldelix.ctr;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * The game's GL view: draws through the renderer and hands it every touch.
 */
public class CtrView extends GLSurfaceView {
	/**
	 * True between surfaceCreated and surfaceDestroyed; it is set before the superclass call in
	 * each case.
	 */
	public boolean haveSurface = false;
	private final CtrRenderer renderer;

	public CtrView(Context context) {
		super(context);
		// The client version must be set before setRenderer, which starts the GL thread.
		setEGLContextClientVersion(2);
		renderer = new CtrRenderer(this);
		setRenderer(renderer);
	}

	public CtrRenderer getRenderer() {
		return renderer;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		haveSurface = true;
		super.surfaceCreated(holder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		haveSurface = false;
		super.surfaceDestroyed(holder);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The renderer's return value decides whether the event counts as consumed.
		return renderer.onTouchEvent(event);
	}
}
