/*
 * Tests the video screen the engine opens. The game starts ZActivities.VIDEO_ACTIVITY, which must
 * resolve to OfflineAdsVideoActivity, and the game is paused under it. The video plays the raw
 * resource named by videoId without its extension, so "intro.mp4" plays raw/intro. It keeps back,
 * finishes with RESULT_OK on completion and RESULT_CANCELED on a touch or an error. The nested
 * shadow counts nativePlaybackFinished calls. Before each test the surface is created and one
 * frame drawn, then taken() empties the engine log and the counter is reset, so taken() in a test
 * shows only that test's engine calls in order.
 */
package com.zaldelix.ctr;

import static com.zaldelix.zframework.ShadowZRenderer.frame;
import static com.zaldelix.zframework.ShadowZRenderer.onGlThread;
import static com.zaldelix.zframework.ShadowZRenderer.surface;
import static com.zaldelix.zframework.ShadowZRenderer.taken;
import static com.zaldelix.zframework.ShadowZRenderer.view;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.VideoView;

import com.zaldelix.ctr.ads.R;
import com.zaldelix.zframework.ShadowZRenderer;
import com.zaldelix.zframework.ZActivities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowZRenderer.class, ShadowZRenderer.OfCtrRenderer.class, OfflineAdsVideoActivityTest.ShadowOfflineAdsVideoActivity.class })
public class OfflineAdsVideoActivityTest {
	@Implements(OfflineAdsVideoActivity.class)
	public static class ShadowOfflineAdsVideoActivity extends ShadowActivity {
		/**
		 * Counts nativePlaybackFinished calls; it is static, so startGameAndEngine resets it to 0
		 * before each test.
		 */
		static int finished;

		@Implementation
		protected static void nativePlaybackFinished() {
			finished++;
		}
	}

	private ActivityController<CtrApp> app;

	@Before
	public void startGameAndEngine() {
		app = ShadowZRenderer.start();
		surface();
		frame();
		// Called only to drop what the surface and the first frame sent to the engine.
		taken();
		ShadowOfflineAdsVideoActivity.finished = 0;
	}

	/** Starts the video the way the engine does; the game pauses under it. */
	private ActivityController<OfflineAdsVideoActivity> playVideo(String videoId) {
		// Robolectric does not launch the started activity itself, so the intent is taken back
		// from the shadow and the video activity is built from it by hand.
		app.get().startActivityForResult(new Intent(app.get(), ZActivities.VIDEO_ACTIVITY).putExtra("videoId", videoId), 7);
		Intent started = shadowOf(app.get()).getNextStartedActivity();
		assertEquals(OfflineAdsVideoActivity.class.getName(),
				app.get().getPackageManager().resolveActivity(started, 0).activityInfo.name);
		// Pausing the game mirrors the host covering it with the video, and this is what sends
		// "pause" to the engine.
		app.pause();
		return Robolectric.buildActivity(OfflineAdsVideoActivity.class, started).setup();
	}

	private static ShadowVideoView player(Activity video) {
		return shadowOf((VideoView) video.findViewById(R.id.ctr_video_player));
	}

	@Test
	public void videoPlaysItsRawResourceSwallowsKeysAndItsEndReachesTheEngineAndResumesTheGame() {
		// Puts the renderer into playback on the GL thread before the video opens, as the engine
		// would.
		onGlThread(() -> view().getRenderer().onPlaybackStarted());
		ActivityController<OfflineAdsVideoActivity> video = playVideo("intro.mp4");
		// An empty task waits until the GL thread has run everything the pause queued, so taken()
		// below sees it.
		onGlThread(() -> { });
		assertEquals(asList("pause"), taken());
		assertEquals("android.resource://com.zaldelix.ctr.ads/raw/intro", player(video.get()).getVideoURIString());
		assertEquals(ShadowVideoView.START, player(video.get()).getCurrentVideoState());

		// The video handles back and does not finish on it.
		assertTrue(video.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(video.get().isFinishing());

		// Firing the player's completion listener is how the end of the video is simulated.
		player(video.get()).getOnCompletionListener().onCompletion(null);
		assertTrue(video.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(video.get()).getResultCode());
		// the game comes back before the video is destroyed, then the engine hears of the end
		video.pause();
		app.resume();
		video.stop().destroy();
		// By the time the video is destroyed, its end has been reported exactly once.
		assertEquals(1, ShadowOfflineAdsVideoActivity.finished);
		// The renderer hears of the end on the GL thread, and the next frame gives the engine
		// playbackFinished, resume and render in that order.
		onGlThread(() -> view().getRenderer().onPlaybackFinished());
		frame();
		assertEquals(asList("playbackFinished", "resume", "render"), taken());
		assertFalse(view().getRenderer().isPlayback());
	}

	@Test
	public void aTouchOrAnErrorCancelsTheVideo() {
		// A single ACTION_DOWN at (1,1) on the player view is enough to cancel.
		ActivityController<OfflineAdsVideoActivity> touched = playVideo("intro.mp4");
		touched.get().findViewById(R.id.ctr_video_player).dispatchTouchEvent(
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertTrue(touched.get().isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(touched.get()).getResultCode());

		ActivityController<OfflineAdsVideoActivity> failed = playVideo("broken.mp4");
		// The error listener returns true, marking the error as handled, and the video finishes as
		// cancelled.
		assertTrue(player(failed.get()).getOnErrorListener().onError(null, 1, 0));
		assertTrue(failed.get().isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(failed.get()).getResultCode());
	}

	@Test
	public void withoutAVideoPlayerTheGameKeepsRunningThroughPlayback() {
		// Removing the "videoPlayer" entry from the renderer's JNI manager leaves no player, so
		// playback must not stop the game loop.
		view().getRenderer().jniManager.put("videoPlayer", null);
		onGlThread(() -> view().getRenderer().onPlaybackStarted());
		frame();
		assertTrue(view().getRenderer().isPlayback());
		onGlThread(() -> view().getRenderer().onPlaybackFinished());
		assertFalse(view().getRenderer().isPlayback());
		// The frame drawn during playback still reached the engine, and its first call was a tick.
		assertEquals("tick", taken().get(0));
	}
}
