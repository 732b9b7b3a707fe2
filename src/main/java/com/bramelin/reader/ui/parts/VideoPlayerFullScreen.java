package com.bramelin.reader.ui.parts;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video handed over by VideoPlayer full screen. Extras: "path_video", the video URI,
 * and "seek", the position in milliseconds to start from. The activity closes when the video
 * ends.
 */
public class VideoPlayerFullScreen extends Activity {

	static final String TAG = VideoPlayerFullScreen.class.getSimpleName();

	private VideoView videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(Color.BLACK);
		videoView = new VideoView(this);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		root.addView(videoView, lp);
		setContentView(root);

		String path = getIntent().getStringExtra("path_video");
		// After a rotation the position saved in onSaveInstanceState wins over the one passed in.
		int seek = savedInstanceState != null ? savedInstanceState.getInt("seek")
				: getIntent().getIntExtra("seek", 0);

		if (path == null) {
			Log.d(TAG, "No video path given");
			finish();
			return;
		}

		MediaController mediaController = new MediaController(this);
		mediaController.setAnchorView(videoView);
		videoView.setMediaController(mediaController);
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.d(TAG, "Error playing video: " + what + "/" + extra);
				// Returning false lets VideoView show its own error dialog, which closes playback.
				return false;
			}
		});
		videoView.setVideoURI(Uri.parse(path));
		videoView.seekTo(seek);
		videoView.start();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (videoView != null) {
			outState.putInt("seek", videoView.getCurrentPosition());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (videoView != null && videoView.isPlaying()) {
			videoView.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (videoView != null && !videoView.isPlaying()) {
			videoView.start();
		}
	}

	@Override
	protected void onDestroy() {
		if (videoView != null) {
			videoView.stopPlayback();
		}
		super.onDestroy();
	}
}
