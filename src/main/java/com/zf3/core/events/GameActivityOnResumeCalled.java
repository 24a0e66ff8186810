/*
 * Empty marker that CtrApp posts at the end of onResume, after the renderer's resume has been
 * queued.
 */
package com.zf3.core.events;

public class GameActivityOnResumeCalled {
}
