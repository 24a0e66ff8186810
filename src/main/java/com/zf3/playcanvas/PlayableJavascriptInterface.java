package com.zf3.playcanvas;

import android.webkit.JavascriptInterface;

/**
 * The playable page's zfInterface: hands each message the page posts to its AndroidPlayable.
 */
public class PlayableJavascriptInterface
{
    private final AndroidPlayable playable;

    public PlayableJavascriptInterface(AndroidPlayable playable)
    {
        this.playable = playable;
    }

    @JavascriptInterface
    public void postMessage(String message)
    {
        playable.onJavascriptMessage(message);
    }
}
