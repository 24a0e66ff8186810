/*
 * Plays a video bundled in the app's raw resources full screen and closes as soon as it ends,
 * fails or is touched. The caller gets RESULT_OK when playback completes and RESULT_CANCELED on an
 * error or a touch. Key presses are swallowed, so these are the only ways out. On every destroy,
 * native code is told that playback finished.
 */
package com.zaldelix.ctr;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

import com.zaldelix.ctr.ads.R;
import com.zf.utils.ZLog;

public class OfflineAdsVideoActivity extends Activity implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		View.OnTouchListener {

	private VideoView m_videoView;

	@Override
	public void onCompletion(MediaPlayer mp) {
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window flags and requestWindowFeature must run before setContentView, or Android rejects
		// the feature request.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		View view = View.inflate(this, R.layout.ctr_video_view, null);

		m_videoView = view.findViewById(R.id.ctr_video_player);
		m_videoView.setOnCompletionListener(this);
		m_videoView.setOnTouchListener(this);
		m_videoView.setOnErrorListener(this);
		m_videoView.requestFocus();
		setContentView(view);

		String videoId = getIntent().getStringExtra("videoId");
		int dotPosition = videoId.lastIndexOf('.');
		String videoResourceName = videoId.substring(0, dotPosition);
		Uri uri = Uri.parse("android.resource://" + getPackageName()
				+ "/raw/" + videoResourceName);
		m_videoView.setVideoURI(uri);
		m_videoView.start();
	}

	@Override
	public void onDestroy() {
		final CtrApp app = CtrApp.getInstance();
		// The native call is posted to the app's UI thread, not run here. It fires on every
		// destroy, whatever caused the finish.
		app.runOnUiThread(new Runnable() {
			public void run() {
                nativePlaybackFinished();
            }
		});
		if (m_videoView != null) {
			m_videoView.stopPlayback();
		}
		super.onDestroy();
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		ZLog.i("OfflineAdsVideoActivity",
				"Video decoding error. Maybe codec not found. Code: " + what
						+ ", Extra: " + extra);
		setResult(RESULT_CANCELED);
		finish();
		// Returning true marks the error as handled, so the MediaPlayer does not go on to call
		// onCompletion and overwrite RESULT_CANCELED with RESULT_OK.
		return true;
	}

	@Override
	public void onPause() {
		if (m_videoView != null) {
			m_videoView.pause();
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		if (m_videoView != null) {
			m_videoView.start();
		}

		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming every key, Back included, keeps the player from being dismissed by the
		// keyboard or buttons.
		return true;
	}

	/**
	 * Any touch event, even the first ACTION_DOWN, cancels and closes the player.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		setResult(RESULT_CANCELED);
		finish();
		return true;
	}

	public static native void nativePlaybackFinished();
}
