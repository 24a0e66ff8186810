/*
 * Builds the push manager; each call returns a new OneSignal-backed manager bound to the given
 * view.
 */
package com.zaldelix.ctr.pushes;

import android.opengl.GLSurfaceView;

import com.zaldelix.ctr.L;

public class PushManagerFactory {
	
	static public PushManagerInterface createManager(GLSurfaceView view) {
        L.d("PushManager","create One signal Manager");
		return new PushManagerOneSignal(view);
	}

}
