package com.zaldelix.ctr;

import com.zaldelix.zframework.ZJNIManager;
import com.zaldelix.zframework.ZRenderer;
import com.zaldelix.zframework.ZVideoPlayer;

/**
 * The game's renderer, with the objects native code finds at init.
 */
public class CtrRenderer extends ZRenderer {
	public CtrRenderer(CtrView view) {
		super(view);
		jniManager = new ZJNIManager();
		jniManager.put("videoPlayer", new ZVideoPlayer());
	}
}
