package com.zaldelix.zframework;

/**
 * The video player that native code finds in ZJNIManager under "videoPlayer".
 */
public class ZVideoPlayer {
}
