/*
 * Hosts a web page in a WebView and exposes a JavaScript bridge through which the page can play
 * and query video, open a modal browser or an MRAID container, change the requested screen
 * orientation and close the hosting overlay. Most bridge calls post their work onto the
 * main-thread handler, and each result reaches the page as a script built by fireEvent, which is
 * run only after onPageFinished has marked the page loaded. Two video paths exist side by side. A
 * VideoViewPane opened by dispatchAction reports progress through MediaPlayer listeners and a
 * background polling thread. A RewardsVideoView opened by playVideo reports progress through its
 * IVideoEvents callbacks. Every native view is added to mContentParent, which is either the
 * activity's decor view or the hosting overlay's layout, and destroyInner releases the view's
 * video pane, cache listener and that parent.
 */
package com.rentavik.lib.component.networkcomponent.rentavik.html.rewards;

import java.util.List;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.a;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.rentavik.lib.component.networkcomponent.rentavik.OverlayContainer;
import com.rentavik.lib.component.networkcomponent.rentavik.html.CloseableContainer;
import com.rentavik.lib.component.networkcomponent.rentavik.html.ICloseControl;
import com.rentavik.lib.component.networkcomponent.rentavik.html.IDestroyableActivityLifecycleAware;
import com.rentavik.lib.component.networkcomponent.rentavik.html.IJsBridge;
import com.rentavik.lib.component.networkcomponent.rentavik.html.LoadingAwareWebView;
import com.rentavik.lib.component.networkcomponent.rentavik.html.VideoViewPane;
import com.rentavik.lib.component.networkcomponent.rentavik.html.mraid.MraidView;
import com.rentavik.lib.component.networkcomponent.rentavik.video.VideoCache;
import com.rentavik.lib.constants.Constants;
import com.rentavik.lib.util.LoggerExt;
import com.rentavik.lib.util.SafeRunnable;
import com.rentavik.lib.util.Utils;

/**
 * View that represents Rewards html content view supporting re-positioning
 * and closing.
 * 
 * This class actually hosts the API calls to the html content. It parses the
 * result of each API call and generates the response.
 */
@SuppressLint("DefaultLocale")
public class RewardsView extends LoadingAwareWebView implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, View.OnClickListener,
        IDestroyableActivityLifecycleAware, IJsBridge, RewardsVideoView.IVideoEvents, VideoCache.IVideoCacheListener {

    /**
     * Returned by url() when no RewardsVideoView exists, so the page receives a string rather than
     * null.
     */
    private static final String NO_VIDEO_URL = "none";

    /**
     * Prefix that dispatchAction matches to recognise a play request for the pane-based player.
     */
    private static final String PLAY = "pVideo";

    /**
     * Script published once by publishBridgeLoaded; it calls window.rentavikBridgeLoaded only if
     * the page defines it.
     */
    static final String BRIDGE_LOADED =
        "console.log(\"firing window.rentavikBridgeLoaded if defined\"); if (window.rentavikBridgeLoaded != null) window.rentavikBridgeLoaded();";

    static final LoggerExt LOG = LoggerExt.getInstance();

    static final String TAG = RewardsView.class.getSimpleName();

    public static final String VERSION = "2";

    /**
     * Separator between an action name and its quoted parameter, e.g. pVideo="url".
     */
    private static final String SPLITTER = "=\"";

    /** Handler which will be used for dispatching event into UI handler. */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());

    /**
     * Set in onPageFinished and gates every script sent through fireEvent; events fired before the
     * page loads are dropped. It is volatile because the progress thread and the bridge methods
     * may run off the main thread.
     */
    volatile boolean mPageLoaded;

    /**
     * Ensures BRIDGE_LOADED runs at most once per view, even though attach and visibility changes
     * can call publishBridgeLoaded repeatedly.
     */
    volatile boolean mPublishedBridgeLoaded;

    /** The close button control. */
    ICloseControl mCloseButtonControl;
    /** The modal browser view */
    ModalBrowserView          mModalView;
    /** The mraid view */
    CloseableContainer        mMraidViewContainer;
    /** Container for video view that also contains close button */
    CloseableContainer        mVideoViewContainer;
    /** The video view with media controls */
    RewardsVideoView          mVideoView;
    /** The video view wrapping it to the pane */
    VideoViewPane             mVideoLayout;
    /** The container with close button and video pane */
    private CloseableContainer mVideoViewPaneContainer;
    /** The parent view */
    ViewGroup                 mContentParent;
    /** Indicator is to define of we are already stopped the video */
    volatile boolean          mStopped;
    /** Indicator what is the video duration */
    volatile int              mDuration;
    /**
     * Set by precacheVideo to the shared VideoCache instance; destroyInner detaches this view as
     * its listener so the cache stops calling back.
     */
    private VideoCache mVideoCache;
    /**
     * When set, modal-browser closing falls through to this view, and MRAID views are bound to it
     * instead of to this view.
     */
    private RewardsView mParentRewardsView;

    /**
     * Last state reported to the page. Because it starts as LOADING, the first DEFAULT or HIDDEN
     * state sent after the page loads always differs and is always fired.
     */
    private RewardsBridgeState mState = RewardsBridgeState.LOADING;

    /**
     * Requires an Activity context, because the decor view used as the default parent is taken
     * from the activity's window.
     */
    public RewardsView(Context context) {
        super(context);

        // Exposes this object to page scripts under the name rentavikBridge; the bridge methods
        // below are what the page can call.
        addJavascriptInterface(this, "rentavikBridge");
        // The calls route through the overridden setters further down, so even these default
        // clients end up wrapped in the proxies that track page load and filter alerts.
        setWebViewClient(new WebViewClient());
        setWebChromeClient(new WebChromeClient());
        setScrollContainer(false);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        // Default parent for every native view this class adds; setHostingOverlay later replaces
        // it when the view is hosted in an overlay.
        mContentParent = (ViewGroup) ((Activity)context).getWindow().getDecorView();
    }
    
    /**
     * Runs only once thanks to the wasDestroyed guard. It tells the page the bridge is hidden
     * before tearing anything down, because fireEvent still needs a live page to send the event.
     */
    private void destroyInner() {
        if (!wasDestroyed()) {
            fireBridgeStateEvent(RewardsBridgeState.HIDDEN, true);
            destroyVideoView();
            stopLoading();
            if (mVideoCache != null) {
                // The cache comes from getInstance and can outlive this view, so the listener must
                // be cleared.
                mVideoCache.setCacheListener(null);
                mVideoCache = null;
            }
            // After this, hideVideoView and onClick's MRAID branch skip work that needs a parent.
            mContentParent = null;
        }
    }
    
    /**
     * Builds a guarded call into rentavikRewardsBridge and runs it as a javascript: URL. For
     * example, fireVideoEvent("timeUpdate", 5000) produces if (typeof rentavikRewardsBridge !=
     * "undefined")rentavikRewardsBridge.fireVideoEvent('timeUpdate','5000');. When quited is
     * false, arguments are inserted raw, which lets a caller pass a JavaScript object literal.
     */
    private void fireEvent(String eventPrefix, String eventType, boolean quited, boolean fromOtherThread,
        Object ... args) {
        // Nothing is queued. A call made before onPageFinished is discarded.
        if (mPageLoaded) {
            // The typeof guard keeps the script from throwing on a page that never defined the
            // bridge object.
            StringBuilder builder = new StringBuilder("if (typeof rentavikRewardsBridge != \"undefined\")");
            builder.append(eventPrefix);
            builder.append(eventType);
            builder.append('\'');
            if (args != null && args.length > 0) {
                // add arguments
                for (Object o : args) {
                    builder.append(',');
                    // Every argument is wrapped in single quotes, so numbers arrive in the page as
                    // strings.
                    if (quited) builder.append('\'');
                    builder.append(o);
                    if (quited) builder.append('\'');
                }
            }
            // complete the string
            builder.append(");");
            // execute JS
            if (fromOtherThread) {
                // Direct loadUrl call, used when the fromOtherThread flag is set; otherwise the
                // script goes through executeScriptUnSafe.
                super.loadUrl("javascript:" + builder.toString());
            } else {
                executeScriptUnSafe(builder.toString());
            }
        }
    }

    /**
     * Maps visibility to the bridge state: shown gives DEFAULT, otherwise HIDDEN.
     */
    static RewardsBridgeState getState(boolean visible) {
        return visible ? RewardsBridgeState.DEFAULT : RewardsBridgeState.HIDDEN;
    }

    private String getVideoUrl(String js) {
       String[] action = js.split(SPLITTER);
       try {
           // When there is no separator, the split yields one element, so action[1] throws and the
           // catch returns null; dispatchAction then does nothing.
           String res = action.length >= 2 && action[1].length() == 0 ? null : action[1].substring(0, action[1].length() - 1);
           return res;
       } catch (Exception e) {
            return null;
       }
    }

    /**
    * The function resolves if native handler for internal URL exists.
    * 
    * @param context
    *            The context to work with
    * @param url
    *            The internal URL which should be checked
    * @return boolean True if URL was resolved and false otherwise.
    */
    private static boolean isIntentAvailable(Context context, String url) {
       // A null URL counts as unresolvable.
       if (url != null) {
           final PackageManager packageManager = context.getPackageManager();
           Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
           // MATCH_DEFAULT_ONLY limits the check to activities that can receive an implicit
           // ACTION_VIEW intent, which is how openUrlExternal starts them.
           List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                                              PackageManager.MATCH_DEFAULT_ONLY);
           if (list.size() > 0) return true;
       }
       return false;
    }

    /**
     * Requires mVideoViewPaneContainer to be already built by dispatchAction. The pane fills the
     * parent and is centred.
     */
    private void showVideoView() {
        final int value = Utils.getFillparentValue();
        mContentParent.addView(mVideoViewPaneContainer, new FrameLayout.LayoutParams(
            value, value, Gravity.CENTER));
    }

    /**
     * Paces the progress thread in onPrepared to one update per second; an interrupt simply ends
     * the current wait early.
     */
    static void sleep() {
        // sleep one second
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            // ignore
        }
    }

    /**
     * Reverse portrait and reverse landscape orientation values exist only from API level 9, so
     * setOrientations falls back to the plain ones below it.
     */
    private static boolean supportReverseLayout() {
        // reverse layout implemented in API level 9
        return Build.VERSION.SDK_INT >= 9; // Android 2.3
    }

    /**
     * Answers synchronously on the calling thread, without posting to the UI handler.
     */
    @a
    public boolean canOpenUrl(String url) {
        LOG.logDebug(TAG, "Executing 'canOpenUrl' {0}", url);
        return isIntentAvailable(getContext(), url);
    }

    @Override
    public void closeActivity() {
        closeWindow();
    }

    /**
     * Posted to the main thread because it removes views from the view hierarchy.
     */
    @a
    public void closeModalBrowser() {
        mUiHandler.post(new SafeRunnable(this) {
            @Override
            public void doRun() {
                LOG.logDebug(TAG, "Executing 'closeModalBrowser'");
                doCloseModalBrowser();
            }
        });
    }

    @a
    public void closeMraid() {
        mUiHandler.post(new SafeRunnable(this) {
            @Override
            public void doRun() {
                LOG.logDebug(TAG, "Executing 'closeMraid'");
                doCloseMraidContainer();
            }
        });
    }

    public void closePlayer() {
        mUiHandler.post(new SafeRunnable(this) {
            @Override
            public void doRun() {
                LOG.logDebug(TAG, "Executing 'closePlayer'");
                doCloseVideoPlayer();
            }
        });
    }

    /**
     * The overlay is looked up on the calling thread. Without one, nothing is posted and only a
     * debug message is logged.
     */
    @a
    public void closeWindow() {
        final OverlayContainer interstitial = getHostingOverlay();
        // Null means the view is not hosted by an OverlayContainer, so there is nothing to close.
        if (interstitial == null) {
            LOG.logDebug(TAG, "Failed to execute 'Close Window' due the view is not opened as an interstitial");
        } else {
            mUiHandler.post(new SafeRunnable(this) {
                @Override
                public void doRun() {
                    LOG.logDebug(TAG, "Executing 'closeWindow'");
                    interstitial.close();
                }
            });
        }
    }

    /**
     * Reports the RewardsVideoView position in milliseconds, or -1 when no player exists; the
     * pane-based player is not consulted.
     */
    @a
    public int currentTime() {
        LOG.logDebug(TAG, "Executing 'currentTime'");
        return mVideoView == null ? -1 : mVideoView.getVideoView().getCurrentPosition();
    }

    @Override
    public void destroy() {
        destroyInner();
        super.destroy();
    }

    /**
     * Tears down only the pane-based player. Setting mStopped first makes the progress thread from
     * onPrepared leave its loops.
     */
    public void destroyVideoView() {
        // Must come before the views are released, so the polling thread stops posting time
        // updates for a pane that is going away.
        mStopped = true;
        // hide video player view from parent
        hideVideoView();
        // destroy video view itself
        if (mVideoLayout != null) mVideoLayout.destroy();
        mVideoLayout = null;
        mVideoViewPaneContainer = null;
    }
    
    /**
     * <p>Dispatches the action from the JavaScript code. The action can have
     * parameters delimited with a special symbol:</p>
     * 
     * <p>ActionImpl=action{parameters}</p> 
     * 
     * @param action the action from JavaScript. The following actions are expected:
     *      - pVideo
     */
    void dispatchAction(String action) {
        // if this is "pVideo" action
        if (action.startsWith(PLAY)) {
            // lets play the video
            final String url = getVideoUrl(action);
            
            // A null URL from getVideoUrl means a malformed action, and then no views are created.
            if (url != null) {
                // initialize the contained and video view
                mVideoViewPaneContainer = new CloseableContainer(getContext());
                mVideoLayout = new VideoViewPane(getContext());
                // add the video layout to the container
                mVideoViewPaneContainer.putIntoContainer(mVideoLayout);
                // setup close capabilities (on click)
                mVideoViewPaneContainer.setCloseClickListener(this);
                // The close button on the pane appears after 3000 ms. A click on it reaches
                // onClick, which calls destroyVideoView.
                mVideoViewPaneContainer.setShowCloseButtonDelay(3000);
                // setup listeners
                mVideoLayout.setListeners(this, this, this);
                // activate the video player
                showVideoView();
                // request to play video
                mVideoLayout.playVideo(url);
            }
        }
    }

    /**
     * Closes, in order of preference, this view's own modal browser, then the parent's via
     * delegation, and otherwise tells the page nothing was open.
     */
    void doCloseModalBrowser() {
        if (mModalView != null) {
            mContentParent.removeView(mModalView);
            mModalView.setCloseListener(null);
            try {
                mModalView.destroy();
            } catch (Exception e) {
                LOG.logDebug(TAG, "Problem with destroy modal view.");
            }
            // Cleared before the event fires, so a later openUrlModal or onClick sees no modal
            // browser.
            mModalView = null;
            fireCommonEvent("browserClosed");
        } else if (mParentRewardsView != null) {
            mParentRewardsView.doCloseModalBrowser();
        } else {
            fireCommonEvent("browserWasNotOpened");
        }
    }

    /**
     * Sends mraidContainerClosed or mraidContainerWasNotOpened as a common event, depending on
     * whether a container is open.
     */
    void doCloseMraidContainer() {
        if (mMraidViewContainer != null) {
            final MraidView view = (MraidView)mMraidViewContainer.getContainedView();
            // The contained view is cast to MraidView, since openMraid is the only code shown that
            // fills this container. Its onDestroy receives null for the activity.
            view.onDestroy(null);
            mContentParent.removeView(mMraidViewContainer);
            mMraidViewContainer = null;
            fireCommonEvent("mraidContainerClosed");
        } else {
            fireCommonEvent("mraidContainerWasNotOpened");
        }
    }

    /**
     * When no player is open, the page receives videoNotLoaded as a video event rather than a
     * common event.
     */
    void doCloseVideoPlayer() {
        if (mVideoViewContainer != null) {
            mContentParent.removeView(mVideoViewContainer);
            mVideoViewContainer = null;
            mVideoView.destroy();
            mVideoView = null;
            fireCommonEvent("videoClosed");
        } else fireVideoEvent("videoNotLoaded");
    }

    /**
     * VideoCache callback; the page learns the outcome as a precachedFailed video event.
     */
    @Override
    public void downloadFailed(String url) {
        LOG.logDebug(TAG, "Failed to cache {0}.", url);
        fireVideoEvent("precachedFailed");
    }

    @Override
    public void downloadFinished(String url) {
        LOG.logDebug(TAG, "Finished caching of {0}.", url);
        fireVideoEvent("precached");
    }

    @Override
    public void downloadStarted(String url) {
        LOG.logDebug(TAG, "Started caching of {0}...", url);
    }

    @a
    public int duration() {
        LOG.logDebug(TAG, "Executing 'duration'");
        return mVideoView == null ? -1 : mVideoView.getVideoView().getDuration();
    }

    @Override
    public void ended() {
        fireVideoEvent("ended");
    }

    @Override
    public void error() {
        fireVideoEvent("couldNotPlayVideo");
    }

    /**
     * Runs an arbitrary script in the page without the page-loaded check that fireEvent applies.
     */
    void executeScriptUnSafe(String script) {
        loadUrl("javascript:" + script);
    }

    /**
     * Fires stateChanged only after the page has loaded and only when the state actually changes,
     * so repeated visibility callbacks with the same value send nothing.
     */
    void fireBridgeStateEvent(RewardsBridgeState bridgeState, boolean fromOtherThread) {
        // mState is updated only inside this check, so a change that happens before page load is
        // not remembered. onPageFinished re-sends the current state instead.
        if (mPageLoaded && mState != bridgeState) {
            mState = bridgeState;
            // The argument is passed unquoted as an object literal, e.g. {bridgeState: "default"},
            // built from the enum name in lower case.
            fireEvent("rentavikRewardsBridge.fireCommonEvent('", "stateChanged",
                false, false, "{bridgeState: \"" + mState.name().toLowerCase() + "\"}");
        }
    }

    /**
     * Common events go to rentavikRewardsBridge.fireCommonEvent with quoted arguments.
     */
    void fireCommonEvent(String event, Object ... args) {
        fireEvent("rentavikRewardsBridge.fireCommonEvent('", event, true, false, args);
    }

    /**
     * Video events go to rentavikRewardsBridge.fireVideoEvent with quoted arguments.
     */
    void fireVideoEvent(String event, Object ... args) {
        fireEvent("rentavikRewardsBridge.fireVideoEvent('", event, true, false, args);
    }

    public RewardsView getParentRewardsView() {
        return mParentRewardsView;
    }

    /**
     * Runs even before the page is loaded, unlike fireEvent. It calls window.rentavikSdkVersion
     * only if the page defines that function.
     */
    @Override
    public void getSdkVersion() {
        executeScriptUnSafe("if (window.rentavikSdkVersion != null) window.rentavikSdkVersion('"
            + Constants.SDK_VERSION + "')");
    }

    /**
     * mCloseButtonControl is read into a final local, so the posted task acts on the control set
     * at call time even if setCloseButtonControl replaces it before the task runs.
     */
    @a
    public void hideNativeControls() {
        final ICloseControl closeControl = mCloseButtonControl;
        if (closeControl != null) {
            mUiHandler.post(new SafeRunnable(this) {
                @Override
                public void doRun() {
                    LOG.logDebug(TAG, "Executing 'hideNativeControls'");
                    closeControl.hide();
                }
            });
        } else LOG.logWarning(TAG, "Can not send 'hide native control' event. Native control listener is null");
    }

    @a
    public void hideVideoControls() {
        final RewardsVideoView video = mVideoView;
        if (video != null) {
            mUiHandler.post(new SafeRunnable(this) {
                @Override
                public void doRun() {
                    LOG.logDebug(TAG, "Executing 'hideVideoControls'");
                    video.showController(false);
                }
            });
        }
    }

    /**
     * Safe to call repeatedly; it does nothing once the parent has been released or no pane
     * exists.
     */
    void hideVideoView() {
        if (mContentParent != null && mVideoViewPaneContainer != null) {
           mContentParent.removeView(mVideoViewPaneContainer);
        }
    }

    /**
     * Checks only the pane-based player, not the RewardsVideoView.
     */
    @a
    public boolean isPlaying() {
        return mVideoLayout != null && mVideoLayout.getVideoView().isPlaying();
    }

    /**
     * Attaching can be the first moment the view is both loaded and shown, so the one-time bridge
     * notice and the current state are sent here.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        publishBridgeLoaded();
        fireBridgeStateEvent(getState(isShown()), false);
    }

    /**
     * Shared close handler for the close buttons of the modal browser, the video pane, the video
     * player and the MRAID container. The modal browser is matched by identity; for the others the
     * first open one in the order pane, player, MRAID is closed, so one click closes at most one
     * view.
     */
    @Override
    public void onClick(View v) {
        // dispatch depending on current views
        if (mModalView == v) doCloseModalBrowser();
        else if (mVideoViewPaneContainer != null) destroyVideoView();
        else if (mVideoViewContainer != null) doCloseVideoPlayer();
        else if (mMraidViewContainer != null && mContentParent != null) doCloseMraidContainer();
    }

    /**
     * Pushes a final data object where currentTime equals duration, then dispatches the page's
     * timeupdate and ended handlers before tearing down the pane.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // If the polling thread never stored a duration, 1000 is used so the final update still
        // reports a finished clip, as 1000/1000.
        final int dur = mDuration == 0 ? 1000 : mDuration;
        updateDataObject(dur, dur);
        // The order matters: rentavik_videoDummy must hold the final values before the page's
        // timeupdate handler reads them, and ended follows last.
        loadUrl("javascript:rentavik_dispatchTimeupdate();");
        loadUrl("javascript:rentavik_dispatchEnded();");
        // Stops the polling thread from onPrepared before the pane is destroyed.
        mStopped = true;
        destroyVideoView();
    }

    @Override
    public void onDestroy(Activity activity) {
        destroyInner();
        super.onDestroy(activity);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        fireBridgeStateEvent(RewardsBridgeState.HIDDEN, false);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public boolean onKey(Activity activity, int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Pauses the WebView and any modal browser's view, suspends both kinds of video, and tells the
     * page it was backgrounded. onResume reverses each step.
     */
    @TargetApi(11)
    @Override
    public void onPause(Activity activity) {
        // WebView onPause is public from API 11
        if (Build.VERSION.SDK_INT > 10) {
            onPause();
            if (mModalView != null) mModalView.getRewardsView().onPause();
        }

        // VideoView.suspend and resume exist only from API level 8.
        if (Build.VERSION.SDK_INT >= 8) {
            if (mVideoView != null) mVideoView.getVideoView().suspend();
            if (mVideoLayout != null) mVideoLayout.getVideoView().suspend();
        }
        // Sent on every API level, even when the version checks skip the pause calls.
        fireCommonEvent("backgrounded");
    }

    /**
     * Hides the pane's progress indicator and starts a background thread that feeds the page one
     * time update per second until mStopped is set.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        mVideoLayout.hideProgress();
        // Cleared here so the new polling thread runs. destroyVideoView and onCompletion set it
        // again to end the thread.
        mStopped = false;
        final VideoViewPane layout = mVideoLayout;
        // The layout is captured in a local so the thread keeps using this pane even after
        // mVideoLayout is reassigned or nulled.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each outer pass re-reads the duration and stores it in mDuration, which
                // onCompletion later uses.
                while (!mStopped) {
                    LOG.logDebug(RewardsView.TAG, "Duration is " + layout.getVideoView().getDuration());
                    final int dur = mDuration = layout.getVideoView().getDuration();
                    // Steps in 1000 ms, matching the one-second sleep. For a 3500 ms clip it posts
                    // times 0, 1000, 2000 and 3000, then the outer loop starts again from 0 if
                    // playback has not stopped.
                    for (int i = 0; i < dur && !mStopped; i += 1000) {
                        final int time = i;
                        mUiHandler.post(new SafeRunnable(RewardsView.this) {
                            @Override
                            public void doRun() {
                                updateDataObject(dur, time);
                                loadUrl("javascript:rentavik_dispatchTimeupdate();");
                            }
                        });
                        // Sleeps on the polling thread, never on the UI thread; the updates
                        // themselves are posted to mUiHandler.
                        sleep();
                    }
                }
            }
        }).start();
    }

    /**
     * Mirror of onPause: resumes the WebView, any modal browser's view and both video players,
     * then sends foregrounded.
     */
    @TargetApi(11)
    @Override
    public void onResume(Activity activity) {
        // WebView onResume is public from API 11
        if (Build.VERSION.SDK_INT > 10) {
            onResume();
            if (mModalView != null) mModalView.getRewardsView().onResume();
        }

        if (Build.VERSION.SDK_INT >= 8) {
            if (mVideoView != null) mVideoView.getVideoView().resume();
            if (mVideoLayout != null) mVideoLayout.getVideoView().resume();
        }
        fireCommonEvent("foregrounded");
    }

    /**
     * A visibility change can make the view shown for the first time after load, so the one-time
     * bridge notice is retried here and the matching state is fired.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        publishBridgeLoaded();
        fireBridgeStateEvent(getState(visibility == View.VISIBLE), false);
    }

    @Override
    public void openExternalURL(String url) {
        openUrlExternal(url);
    }

    /**
     * Builds an MRAID view, wraps it in a closable container whose button appears after 3000 ms,
     * and adds it full-size to the content parent. The page is then told mraidContainerCreated.
     */
    @a
    public void openMraid(final String mraid) {
        mUiHandler.post(new SafeRunnable(this) {
            @Override
            public void doRun() {
                LOG.logDebug(TAG, "Executing 'openMraid' : {0}", mraid);
                // The MRAID view is bound to the parent RewardsView when one is set, otherwise to
                // this view.
                MraidView view = new MraidView(getContext(), null, mParentRewardsView == null ? RewardsView.this : mParentRewardsView);
                view.showContent(mraid);
                mMraidViewContainer = new CloseableContainer(getContext());
                mMraidViewContainer.putIntoContainer(view);
                mMraidViewContainer.setCloseClickListener(RewardsView.this);
                mMraidViewContainer.setShowCloseButtonDelay(3000);

                mContentParent.addView(mMraidViewContainer, new FrameLayout.LayoutParams(
                    Utils.getFillparentValue(), Utils.getFillparentValue(), Gravity.CENTER));
                fireCommonEvent("mraidContainerCreated");
            }
        });
    }

    @a
    public void openUrlExternal(final String stringUrl) {
        mUiHandler.post(new SafeRunnable(this) {
            @Override
            public void doRun() {
                // parse the string into URL
                LOG.logDebug(TAG, "Executing 'openUrlExternal'");
                try {
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(stringUrl)));
                } catch (ActivityNotFoundException e) {
                    LOG.logError(TAG, e, "Can not start activity for {0}", stringUrl);
                } catch (Throwable e) {
                    LOG.logError(TAG, e, "Unexpected error during 'openUrlExternal' for {0}", stringUrl);
                }
            }
        });
    }

    /**
     * The displayControls argument is not read. The modal browser is always created the same way.
     */
    @a
    public void openUrlModal(final String url, boolean displayControls) {
        mUiHandler.post(new SafeRunnable(this) {
            @Override
            public void doRun() {
                LOG.logDebug(TAG, "Executing 'openUrlModal'");
                // Closes any existing modal browser first, so only one is open at a time, and the
                // page receives browserClosed for the old one.
                if (mModalView != null) doCloseModalBrowser();
                
                mModalView = new ModalBrowserView(getContext());
                mModalView.setRewardsView(RewardsView.this);
                // Registering this view as close listener lets onClick recognise the modal browser
                // by identity and close it.
                mModalView.setCloseListener(RewardsView.this);
                
                mModalView.loadUrl(url);
                mContentParent.addView(mModalView, new FrameLayout.LayoutParams(
                    Utils.getFillparentValue(), Utils.getFillparentValue(), Gravity.CENTER));
            }
        });
    }

    /**
     * Works as a toggle. A stopped player starts and reports started (at position 0) or unpaused,
     * while a playing one pauses and reports paused.
     */
    @a
    public void pause() {
        mUiHandler.post(new VideoRunnable(this) {
            @Override
            void doVideoRun() {
                LOG.logDebug(TAG, "Executing 'pause'");
                final VideoView view = mVideoView.getVideoView();
                // Position 0 is taken to mean playback has never begun, which decides between the
                // started and unpaused events.
                if (!view.isPlaying()) {
                    if (view.getCurrentPosition() == 0) fireVideoEvent("started");
                    else fireVideoEvent("unpaused");
                    view.start();
                } else {
                    fireVideoEvent("paused");
                    view.pause();
                }
            }
        });
    }

    @Override
    public void paused() {
        fireVideoEvent("paused");
    }

    /**
     * Starts playback, sending started only when the position is 0. Resuming mid-clip sends no
     * event from here.
     */
    @a
    public void play() {
        mUiHandler.post(new VideoRunnable(this) {
            @Override
            void doVideoRun() {
                LOG.logDebug(TAG, "Executing 'play'");
                final VideoView view = mVideoView.getVideoView();
                if (view.getCurrentPosition() == 0) {
                    fireVideoEvent("started");
                }
                view.start();
            }
        });
    }

    /**
     * Creates the RewardsVideoView path. The page receives videoPlayerCreated before loading
     * starts, and later events come back through the IVideoEvents callbacks below.
     */
    @a
    public void playVideo(final String url) {
        mUiHandler.post(new SafeRunnable(this) {
            @Override
            public void doRun() {
                LOG.logDebug(TAG, "Executing 'playVideo' {0}", url);
                mVideoView = new RewardsVideoView(getContext(), RewardsView.this);
                mVideoView.setVideoListener(RewardsView.this);
                
                mVideoViewContainer = new CloseableContainer(getContext());
                mVideoViewContainer.putIntoContainer(mVideoView);
                mVideoViewContainer.setCloseClickListener(RewardsView.this);
                mVideoViewContainer.setShowCloseButtonDelay(3000);
                
                mContentParent.addView(mVideoViewContainer, new FrameLayout.LayoutParams(
                    Utils.getFillparentValue(), Utils.getFillparentValue(), Gravity.CENTER));
                fireCommonEvent("videoPlayerCreated");
                // The video is requested only after the container is attached, so the player has a
                // place in the hierarchy while it prepares.
                mVideoView.showVideo(url);
            }
        });
    }

    /**
     * Runs on the calling thread and points the shared cache's listener at this view. The
     * downloadStarted, downloadFinished and downloadFailed callbacks then report the outcome.
     */
    @a
    public void precacheVideo(String url) {
        LOG.logDebug(TAG, "Executing 'precacheVideo' {0}", url);
        mVideoCache = VideoCache.getInstance(getContext());
        mVideoCache.setCacheListener(this);
        mVideoCache.cacheVideo(url);
    }

    /**
     * Publishes BRIDGE_LOADED once, and only when the page is loaded and the view is actually
     * shown. Otherwise it waits for a later attach or visibility change.
     */
    void publishBridgeLoaded() {
        if (mPageLoaded && !mPublishedBridgeLoaded && isShown()) {
            // call rentavikBridgeLoaded
            executeScriptUnSafe(BRIDGE_LOADED);
            mPublishedBridgeLoaded = true;
        }
    }

    /**
     * Overload for string colours. A colour that Utils cannot parse leaves the background
     * unchanged and logs a warning.
     */
    @a
    public void setBackgroundColor(String hexColor) {
        Integer color= Utils.getColorFromHex(hexColor);
        if (color != null) {
            LOG.logDebug(TAG, "Setting {0} background color to Rewards view", hexColor);
            this.setBackgroundColor(color.intValue());
        } else LOG.logWarning(TAG, "Can not parse {0} background color", hexColor);
    }

    /**
     * Sets the controller that will handle 'hide native controls' event.
     * 
     * @param listener
     *            controller to handle native control events
     */
    public void setCloseButtonControl(ICloseControl listener) {
        mCloseButtonControl = listener;
    }

    /**
     * Seeks only within 0 to duration inclusive. For a 30000 ms clip, 45000 or -1 both produce
     * couldNotSetTime, and 12000 seeks and reports timeUpdate with 12000.
     */
    @a
    public void setCurrentTime(final int time) {
        mUiHandler.post(new VideoRunnable(this) {
            @Override
            void doVideoRun() {
                LOG.logDebug(TAG, "Executing 'setCurrentTime' {0}", time);
                final VideoView view = mVideoView.getVideoView();
                // Checked against the player's own duration at run time, not against mDuration
                // from the pane path.
                if (time >= 0 && time <= view.getDuration()) {
                    // only if time is not negative and not bigger than video
                    // duration
                    view.seekTo(time);
                    fireVideoEvent("timeUpdate", time);
                } else fireVideoEvent("couldNotSetTime");
            }
        });
    }

    /**
     * Redirects every later addView to the overlay's layout while hosted, and back to the
     * activity's decor view when the overlay is cleared. Views already added stay where they are.
     */
    @Override
    public void setHostingOverlay(OverlayContainer value) {
        super.setHostingOverlay(value);
        if (value != null) {
            // it is interstitial container. Now we have it's initialized and have layout at hand.
            // we will add all our views into it
            mContentParent = value.getContainerLayout();
        } else {
            mContentParent = (ViewGroup) ((Activity)getContext()).getWindow().getDecorView();
        }
    }

    /**
     * Maps the page's codes 1, 2, 4 and 8 to Android's requested-orientation values: portrait 1,
     * landscape 0, reverse landscape 8 and reverse portrait 9. For example, code 2 gives 8 on API
     * 9 and above and 0 below it, while a combined or unknown code such as 3 changes nothing.
     */
    @TargetApi(9)
    @a
    public void setOrientations(final int orientations) {
        LOG.logDebug(TAG, "Executing 'setOrientations' {0}", orientations);
        int o = 1;
        switch (orientations) {
            case 1: // PORTRAIT
                o = 1;
                break;
            case 2: // LANDSCAPE_REVERSE
                o = supportReverseLayout() ? 8 : 0;
                break;
            case 4: // PORTRAIT_REVERSE
                o = supportReverseLayout() ? 9 : 1;
                break;
            case 8: // LANDSCAPE
                o = 0;
                break;
            default:
                LOG.logDebug(TAG, "Unsupported orientation: {0}", orientations);
                o = -1;
        }
        // -1 marks an unsupported code, and then no task is posted.
        if (o != -1) {
            final int orientation = o;
            mUiHandler.post(new SafeRunnable(this) {
                @Override
                public void doRun() {
                    if (getContext() instanceof Activity) ((Activity) getContext()).setRequestedOrientation(orientation);
                }
            });
        }
    }

    public void setParentRewardsView(RewardsView value) {
        mParentRewardsView = value;
    }

    /**
     * Wraps any supplied chrome client so that alerts beginning with 00 or PM are handled here,
     * and all others go to the wrapped client.
     */
    @Override
    public void setWebChromeClient(WebChromeClient client) {
        super.setWebChromeClient(new WebChromeClientProxy(client) {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                if (message == null) return super.onJsAlert(view, url, message, result);
                // handle only based on the prefix without any delimiters
                boolean handled = false;
                // CHECKSTYLE_OFF: MagicNumber
                if (message.length() > 3) {
                    // The check needs more than three characters, so a message like "PM" alone is
                    // passed through. A message starting with 00 is swallowed silently.
                    if ("00".equals(message.substring(0, 2))) {
                        // This is internal service message. Just do nothing.
                        handled = true;
                    } else if ("PM".equals(message.substring(0, 2))) {
                        // This is a message that we can render as an alert
                        handled = true;
                        // The shown text skips the two-letter prefix and one separator character,
                        // so "PM:Hello" displays "Hello".
                        AlertDialog dialog = new AlertDialog.Builder(getContext()).setMessage(
                            message.substring(3)).setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (result != null) result.cancel();
                            }
                        }).create();
                        // Dismissing the dialog confirms the JsResult. Cancelling it through the
                        // back key or the OK button first cancels the result.
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (result != null) result.confirm();
                            }
                        });
                        dialog.show();
                    }
                }
                // CHECKSTYLE_ON: MagicNumber
                if (handled) {
                    // For a handled message the JavaScript alert is released at once, so the page
                    // does not wait for the dialog.
                    if (result != null) result.confirm();
                    return true;
                } else return super.onJsAlert(view, url, message, result);
            }
        });
    }

    /**
     * Wraps any supplied WebView client so that page completion is always recorded before the
     * wrapped client is told about it.
     */
    @Override
    public void setWebViewClient(WebViewClient client) {
        super.setWebViewClient(new WebViewClientProxy(client) {
            @Override
            public void onPageFinished(WebView view, String url) {
                // mark page as loaded
                mPageLoaded = true;
                // notify readiness
                getSdkVersion();
                // Fired after mPageLoaded is set, otherwise fireEvent would drop it. This is the
                // first state the page can receive.
                fireBridgeStateEvent(getState(isShown()), false);
                // notify controller
                super.onPageFinished(view, url);
            }
        });
    }

    @a
    public void showNativeControls() {
        final ICloseControl closeControl = mCloseButtonControl;
        if (closeControl != null) {
            mUiHandler.post(new SafeRunnable(this) {
                @Override
                public void doRun() {
                    LOG.logDebug(TAG, "Executing 'showNativeControls'");
                    closeControl.show();
                }
            });
        } else LOG.logWarning(TAG, "Can not send 'show native control' event. Native control listener is null");
    }

    @a
    public void showVideoControls() {
        final RewardsVideoView video = mVideoView;
        if (video != null) {
            mUiHandler.post(new SafeRunnable(this) {
                @Override
                public void doRun() {
                    LOG.logDebug(TAG, "Executing 'showVideoControls'");
                    video.showController();
                }
            });
        }
    }

    @Override
    public void started() {
        fireVideoEvent("started");
    }

    /**
     * Rewinds rather than stops. It sends unpaused and a zero timeUpdate, then asks the player to
     * restart from the beginning.
     */
    @a
    public void stop() {
        mUiHandler.post(new VideoRunnable(this) {
            @Override
            void doVideoRun() {
                LOG.logDebug(TAG, "Executing 'stop'");
                fireVideoEvent("unpaused");
                fireVideoEvent("timeUpdate", 0);
                mVideoView.restartVideo();
            }
        });
    }

    @Override
    public void timeUpdate(int time) {
        fireVideoEvent("timeUpdate", time);
    }

    @Override
    public void unpaused() {
        fireVideoEvent("unpaused");
    }

    /**
     * Defines a global rentavik_videoDummy that the page's rentavik_dispatch handlers read. For
     * example, dur 3500 and i 2000 give { "duration" : 3500, "currentTime" : 2000 }.
     */
    void updateDataObject(int dur, int i) {
        loadUrl("javascript:var rentavik_videoDummy = { \"duration\" : " + dur + ", \"currentTime\" : " + i + "};");
    }

    /**
     * Returns the RewardsVideoView's original URL, or "none" when no player exists.
     */
    @a
    public String url() {
        LOG.logDebug(TAG, "Executing 'url'");
        return mVideoView == null ? NO_VIDEO_URL : mVideoView.getOriginalVideoUrl();
    }
    
    /**
     * Special type of the {@link SafeRunnable} that requires video to be initialized
     * and prepared for displaying. 
     */
    abstract class VideoRunnable extends SafeRunnable {
        /**
         * Creates the video runnable instance.
         * 
         * @param controller the lifecycle aware owner
         */
        protected VideoRunnable(IDestroyableActivityLifecycleAware controller) {
            super(controller);
        }

        @Override
        public final void doRun() {
            // Both the null and the not-prepared case send videoNotLoaded to the page instead of
            // running the video action, which is what lets the subclasses call mVideoView without
            // checks.
            if (mVideoView == null || !mVideoView.isPrepared()) {
                fireVideoEvent("videoNotLoaded");
            } else {
                // delegate
                doVideoRun();
            }
        }

        /**
         * Template method. Implement what you want to do if the video is loaded
         * and present. Video can never be null at this time and video view can
         * never be null too and must be prepared.
         */
        abstract void doVideoRun();
    }
}
